/*
 * Maps one SQLite table to row objects of type T. A subclass supplies the table name, the column
 * definitions and the two conversions between a Cursor and T. This base class builds the CREATE
 * TABLE and CREATE INDEX statements and runs queries, inserts, updates and deletes through the
 * shared database helper. createTable issues the table statement, then createIndexes, then the
 * onTableCreated hook, and must have run on a new database before any data call. The write methods
 * catch every Throwable, log it and return -2, while queries return null on failure, so an error
 * can be told apart from SQLite's own results such as -1 from insert.
 */
package com.priravan.common.persist.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTable<T> {
	/**
	 * Source of readable and writable database handles; every query and write asks it for a handle
	 * on each call instead of keeping one.
	 */
	private AbstractDBHelper dbHelper;

	public AbstractTable(AbstractDBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	protected void createTable(SQLiteDatabase db) {
		StringBuilder sqlBuffer = new StringBuilder();
		// 得到表结构数组
		Column[] columns = getColumns();
		// SQL语句开头
		sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append(getTableName())
				.append(" (");
		// 拼接SQL语句
		if (null != columns) {
			for (Column column : columns) {
				sqlBuffer.append(column.getDefinition() + ", ");
			}
			// Drops the comma of the last ", " pair, e.g. two columns give "id INTEGER, name TEXT,
			// " which becomes "id INTEGER, name TEXT " before the closing parenthesis.
			sqlBuffer.deleteCharAt(sqlBuffer.length() - 2);
		}
		// SQL语句结尾
		sqlBuffer.append(")");
		// 建表
		db.execSQL(sqlBuffer.toString());
		// 建立索引
		createIndexes(db);
		// 表创建完毕回调
		onTableCreated(db);
	}

	protected void createIndexes(SQLiteDatabase db) {
		Column[] columns = getColumns();
		if (null != columns) {
			for (Column column : columns) {
				if (column.isIndexed()) {
					StringBuilder sqlBuffer = new StringBuilder();
					// The index name is table_column_index, e.g. table cdn with column version
					// gives "CREATE INDEX IF NOT EXISTS cdn_version_index ON cdn(version)"; IF NOT
					// EXISTS lets this run again without failing.
					sqlBuffer.append("CREATE INDEX IF NOT EXISTS ")
							.append(getTableName()).append('_')
							.append(column.getName()).append("_index");
					sqlBuffer.append(" ON ").append(getTableName()).append("(")
							.append(column.getName()).append(")");
					db.execSQL(sqlBuffer.toString());
				}
			}
		}
	}

	protected void onTableCreated(SQLiteDatabase db) {
	}

	protected abstract String getTableName();

	protected abstract Column[] getColumns();

	protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

	protected abstract int getCreateVersion();

	public List<T> query(String selection,
			 String groupBy, String having,
			String orderBy) {
		// A null column array selects every column, and no selection arguments are passed, so
		// values must be written into selection itself.
		return queryInternal(null, selection, groupBy, having, orderBy, null, null);
	}

	public T queryFirst(String selection) {
		// Passes limit "1" so at most one row is read; the result is null both when no row matches
		// and when the query failed.
		List<T> list = queryInternal(null, selection, null, null, null, "1",
				null);
		return null != list && list.size() > 0 ? list.get(0) : null;
	}

	private List<T> queryInternal(String[] columns, String selection,
			String groupBy, String having, String orderBy, String limit,
			String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = db.query(false, getTableName(), columns, selection,
					selectionArgs, groupBy, having, orderBy, limit);
			if (null != cursor) {
				// Reads exactly getCount() rows, converting each with the subclass's getData while
				// the cursor sits on that row; moveToFirst is needed because a new cursor starts
				// before the first row.
				final int size = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < size; i++) {
					T obj = getData(cursor);
					list.add(obj);
					cursor.moveToNext();
				}
			}
		} catch (Throwable e) {
			// Any error, including one thrown by getData, discards the rows read so far and gives
			// null rather than a partial list; the finally block still closes the cursor.
			list = null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return list;
	}

	public long insert(T t) {
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			ContentValues contentValues = toContentValues(t);
			// Returns the new row id, -1 when SQLite rejects the row, or -2 when the conversion or
			// opening the database threw.
			return db.insert(getTableName(), null, contentValues);
		} catch (Throwable e) {
			LogUtils.e(e);
			return -2;
		}
	}

	public int update(T t, String where) {
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			ContentValues contentValues = toContentValues(t);
			// The where clause has no arguments, so every matching row receives all values from
			// toContentValues; a null where updates every row.
			return db.update(getTableName(), contentValues, where, null);
		} catch (Throwable e) {
			LogUtils.e(e);
			return -2;
		}
	}

	public int updateIntField(String columnName, int val,String where) {
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(columnName, val);
			return db.update(getTableName(), values, where, null);
		} catch (Throwable e) {
			LogUtils.e(e);
			return -2;
		}
	}

	public int updateLongField(String columnName, long val,String where) {
		return updateLongFieldWithArgs(columnName,val,where,null);
	}

	public int updateLongFieldWithArgs(String columnName, long val,String where,String[] args) {
		try {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(columnName, val);
			return db.update(getTableName(), values, where, args);
		} catch (Throwable e) {
			LogUtils.e(e);
			return -2;
		}
	}


	public int delete(String where) {
		try {
			// A null where deletes every row, which is how deleteAll works; the result is the
			// number of rows removed, or -2 on error.
			return this.dbHelper.getReadableDatabase().delete(getTableName(),
					where, null);
		} catch (Throwable e) {
			LogUtils.e(e);
			return -2;
		}
	}

	public int deleteAll(){
		return delete(null);
	}


	/**
	 * 由Cursor得到T对象
	 */
	public abstract T getData(Cursor cursor);

	/**
	 * 由T对象，得到ContentValues
	 */
	protected abstract ContentValues toContentValues(T t);
}
