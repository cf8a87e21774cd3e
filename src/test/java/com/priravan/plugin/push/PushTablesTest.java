/*
 * Checks the push tables and their databases under Robolectric. Rows go in through the table
 * classes and are read back either through them or straight from push.db with SQLiteDatabase. This
 * shows the stored form, query clauses, return counts, the version upgrade and the serial store.
 */
package com.priravan.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ColumnDef;
import unnamed.DatabaseTable;

@RunWith(RobolectricTestRunner.class)
public class PushTablesTest {
	/**
	 * 24 characters, the key length DESede takes; rows written by the push tables decrypt with it.
	 */
	private static final String KEY = "DES3_KEY_PLACEHOLDER_24B";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startHost(app);
	}

	private static APIItem item(int pid, String data) {
		APIItem item = new APIItem();
		item.setPid(pid);
		item.setData(data);
		item.setPlatform(1);
		return item;
	}

	/**
	 * Opens push.db directly, bypassing the tables, to see what is actually on disk.
	 */
	private SQLiteDatabase pushDb() {
		return SQLiteDatabase.openDatabase(app.getDatabasePath("push.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	@Test
	public void pushDataIsStoredEncryptedAndReadBackPlain() {
		PushAPITable table = PushAPITable.getInstance(app);
		table.insert(item(101, "{\"title\":\"Notes\"}"));

		Cursor cursor = pushDb().rawQuery("select data from t_api where pid=?", new String[] { "101" });
		cursor.moveToFirst();
		String stored = cursor.getString(0);
		cursor.close();
		// The column holds cipher text rather than the JSON, yet queryFirst returns the plain
		// text.
		assertFalse(stored.contains("Notes"));
		assertEquals("{\"title\":\"Notes\"}", Des3Util.decrypt(stored, KEY));
		assertEquals("{\"title\":\"Notes\"}", table.queryFirst("pid=101").getData());
		// A wrong key gives null rather than an exception, and different plain texts give
		// different cipher texts.
		assertNull(Des3Util.decrypt(stored, "ANOTHER_KEY_OF_24_BYTES!"));
		assertNotEquals(Des3Util.encrypt("a", KEY), Des3Util.encrypt("b", KEY));
	}

	@Test
	public void textComesBackWholeInTheCharsetItWasEncryptedIn() {
		Des3Util des3 = new Des3Util();
		// The charset converts text to bytes on the way in and back on the way out. ü and ß both
		// exist in ISO-8859-1, so the text returns whole.
		String encrypted = des3.encrypt("Grüße", KEY, "ISO-8859-1");

		assertEquals("Grüße", des3.decrypt(KEY, encrypted, "ISO-8859-1"));
	}

	/** A table of one number a row on the other version's table base, in push.db. */
	private static class NumberTable extends DatabaseTable {
		/**
		 * Built on AppUpdatePushDB directly, so the test creates the table itself before use.
		 */
		NumberTable(AppUpdatePushDB helper) {
			super(helper);
		}

		public int getVersion() {
			return 1;
		}

		protected String getTableName() {
			return "t_number";
		}

		/**
		 * Each row maps to a plain Integer taken from column n.
		 */
		public Object cursorToEntity(Cursor cursor) {
			return cursor.getInt(cursor.getColumnIndex("n"));
		}

		protected ContentValues toContentValues(Object data) {
			ContentValues values = new ContentValues();
			values.put("n", (Integer) data);
			return values;
		}

		protected ColumnDef[] getColumns() {
			return new ColumnDef[] { ColumnDef.primaryKeyColumn("_id", true), ColumnDef.intColumn("n") };
		}
	}

	@Test
	public void theOtherVersionsTableSortsItsQueriesAndStoresTheValueGiven() {
		AppUpdatePushDB helper = new AppUpdatePushDB(app);
		NumberTable table = new NumberTable(helper);
		// Made here on the helper's writable database before any insert.
		table.createTable(helper.getWritableDatabase());
		for (int n : new int[] { 3, 1, 2 }) {
			table.insert(n);
		}

		// Rows went in as 3, 1, 2; ordering by n gives 1, 2, 3.
		assertEquals(Arrays.asList(1, 2, 3), table.query(null, null, null, "n"));
		// updateIntColumn returns the number of rows changed. Only the row with 3 becomes 7, which
		// is then the only row above 2.
		assertEquals(1, table.updateIntColumn("n", 7, "n=3"));
		assertEquals(Arrays.asList(7), table.query("n>2", null, null, null));
	}

	@Test
	public void rowsAreUpdatedAndDeletedByTheirWhereClause() {
		PushAPITable table = PushAPITable.getInstance(app);
		table.insert(item(101, "a"));
		table.insert(item(102, "b"));
		// A second row for pid 101 is refused with -1, so pid stays unique.
		assertEquals(-1, table.insert(item(101, "again")));

		assertEquals(1, table.updateIntField("del_state", 1, "pid=101"));
		// A null where clause updates every row, two here. last_timestamp is read back through
		// getLastModifyTime.
		assertEquals(2, table.updateLongField("last_timestamp", 42L, null));
		List<APIItem> spent = table.query("del_state=1", null, null, null);
		assertEquals(1, spent.size());
		assertEquals(101, spent.get(0).getPid());
		assertEquals(42L, spent.get(0).getLastModifyTime());
		// delState is 0 for a row never updated.
		assertEquals(0, table.queryFirst("pid=102").getDelState());

		// "not in (102)" removes only pid 101, and deleteAll then reports the one row left.
		assertEquals(1, table.delete("pid not in (102)"));
		assertEquals(1, table.deleteAll());
		assertTrue(table.query(null, null, null, null).isEmpty());
	}

	@Test
	public void upgradeFromVersionOneCreatesTheReqPushTableAndKeepsTheRows() {
		// Writes a version-1 push.db by hand, holding only t_cdn and one row, so opening it
		// through the tables runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("push.db"), null);
		old.execSQL("CREATE TABLE t_cdn (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, data TEXT,"
				+ " expire INTEGER, header_modified TEXT, header_none_match TEXT, last_timestamp INTEGER,"
				+ " rand_max INTEGER, rand_min INTEGER, api_url TEXT, submit_report_url TEXT)");
		old.execSQL("INSERT INTO t_cdn (version, data) VALUES ('7', '[]')");
		old.setVersion(1);
		old.close();

		assertEquals("7", PushCDNTable.getInstance(app).queryFirst(null).getVersion());
		CDNItem req = new CDNItem();
		req.setVersion("8");
		// After the upgrade the req-push table exists and takes rows, and the database reports
		// version 2.
		assertTrue(PushCDNMarketReqPushTable.getInstance(app).insert(req) > 0);
		assertEquals("8", PushCDNMarketReqPushTable.getInstance(app).queryFirst(null).getVersion());
		assertEquals(2, pushDb().getVersion());
	}

	@Test
	public void theSerialTableKeepsOneRow() throws Exception {
		PushDB db = PushDB.getInstance(app);
		// No serial gives null; each save replaces the last one, and null is refused with false.
		assertNull(db.getSn());
		assertTrue(db.saveSn("first"));
		assertTrue(db.saveSn("second"));
		assertFalse(db.saveSn(null));

		// Setting the host up again still finds the second serial, so it was saved to disk.
		TestSupport.startHost(app);
		assertEquals("second", PushDB.getInstance(app).getSn());
	}
}
