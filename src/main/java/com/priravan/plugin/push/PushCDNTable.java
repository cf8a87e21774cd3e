/*
 * Maps CDNItem objects to and from rows of table t_cdn through AbstractTable. The class declares
 * the column layout, reads a cursor row into a new CDNItem and turns an item back into
 * ContentValues. getInstance gives one shared instance backed by an AppUpdatePushDB helper, while
 * subclasses reuse the columns and mapping and override only the table name and creation version.
 * onUpgrade does nothing, so a version change leaves the stored rows as they are.
 */
package com.priravan.plugin.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.common.persist.dao.AbstractDBHelper;
import com.priravan.common.persist.dao.AbstractTable;
import com.priravan.common.persist.dao.Column;

public class PushCDNTable extends AbstractTable<CDNItem> {

    /**
     * _id is declared as a column, but getData never reads it and toContentValues never writes it,
     * so the item carries no row id.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_EXPIRE = "expire";
    public static final String FIELD_HEADER_LAST_MODIFY = "header_modified";
    public static final String FIELD_HEADER_NONE_MATCH = "header_none_match";
    public static final String FIELD_LAST_TIMESTAMP = "last_timestamp";
    public static final String FIELD_RANDOM_MAX = "rand_max";
    public static final String FIELD_RANDOM_MIN = "rand_min";
    public static final String FIELD_API_URL = "api_url";
    public static final String FIELD_SUBMIT_REPORT_URL = "submit_report_url";

    public static final String TABLE_NAME = "t_cdn";
    
    private static PushCDNTable sInstance;

    /**
     * Public so subclasses can call it; any caller can also build a further instance over another
     * helper, outside getInstance.
     */
    public PushCDNTable(AbstractDBHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Synchronized so only one instance is made; the context matters only on the first call.
     */
    public static synchronized PushCDNTable getInstance(Context context) {
        if (sInstance == null) {
            AbstractDBHelper dbHelper = new AppUpdatePushDB(context);
            sInstance = new PushCDNTable(dbHelper);
        }

        return sInstance;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Column[] getColumns() {
        // expire, last_timestamp, rand_max and rand_min are integer columns; version, data and the
        // two header fields are text.
        Column[] columns = new Column[] {
                Column.integerColumn(FIELD_ID, true),
                Column.textColumn(FIELD_VERSION),
                Column.textColumn(FIELD_DATA),
                Column.integerColumn(FIELD_EXPIRE),
                Column.textColumn(FIELD_HEADER_LAST_MODIFY),
                Column.textColumn(FIELD_HEADER_NONE_MATCH),
                Column.integerColumn(FIELD_LAST_TIMESTAMP),
                Column.integerColumn(FIELD_RANDOM_MAX),
                Column.integerColumn(FIELD_RANDOM_MIN),
                Column.textColumn(FIELD_API_URL),
                Column.textColumn(FIELD_SUBMIT_REPORT_URL),
        };

        return columns;
    }

    @Override
    protected int getCreateVersion() {
        return 1;
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public CDNItem getData(Cursor c) {
        CDNItem bean = new CDNItem();
        // Only the columns set here fill the item. The api_url and submit_report_url columns are
        // neither read here nor written in toContentValues.
        bean.setVersion(c.getString(c.getColumnIndex(FIELD_VERSION)));
        bean.setData(c.getString(c.getColumnIndex(FIELD_DATA)));
        bean.setExpire(c.getInt(c.getColumnIndex(FIELD_EXPIRE)));
        bean.setLastModify(c.getString(c.getColumnIndex(FIELD_HEADER_LAST_MODIFY)));
        bean.setNoneMatch(c.getString(c.getColumnIndex(FIELD_HEADER_NONE_MATCH)));
        // Read as long, unlike expire and the rand fields, which are read as int.
        bean.setLastTimestamp(c.getLong(c.getColumnIndex(FIELD_LAST_TIMESTAMP)));
        bean.setRandMax(c.getInt(c.getColumnIndex(FIELD_RANDOM_MAX)));
        bean.setRandMin(c.getInt(c.getColumnIndex(FIELD_RANDOM_MIN)));
        
        return bean;
    }

    @Override
    protected ContentValues toContentValues(CDNItem data) {
        ContentValues cv = new ContentValues();
        // A null String put here is stored as SQL NULL in that column.
        cv.put(FIELD_VERSION, data.getVersion());
        cv.put(FIELD_DATA, data.getData());
        cv.put(FIELD_EXPIRE, data.getExpire());
        cv.put(FIELD_HEADER_LAST_MODIFY, data.getLastModify());
        cv.put(FIELD_HEADER_NONE_MATCH, data.getNoneMatch());
        cv.put(FIELD_LAST_TIMESTAMP, data.getLastTimestamp());
        cv.put(FIELD_RANDOM_MAX, data.getRandMax());
        cv.put(FIELD_RANDOM_MIN, data.getRandMin());

        return cv;
    }
}
