/*
 * Builds and migrates an SQLite schema from the table definitions a subclass returns from
 * getTables. On creation each table creates itself. On upgrade or downgrade, the subclass hooks
 * run around a pass over the tables that either migrates an existing table or creates one
 * introduced by a later version.
 */
package com.priravan.common.persist.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDBHelper extends SQLiteOpenHelper {
	private AbstractTable<?>[] tables;

	public AbstractDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		tables = getTables();
		if (tables != null) {
			for (AbstractTable<?> table : tables) {
				table.createTable(db);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		tables = getTables();
		if (tables != null) {
			// The hooks run only when getTables returns non-null.
			onBeforeUpgrade(db, oldVersion, newVersion);
			for (AbstractTable<?> table : tables) {
				int version = table.getCreateVersion();
				// On a real upgrade, a table whose create version is at most oldVersion already
				// exists and is migrated. One introduced later is created only if newVersion
				// reaches it: old 2, new 4, create version 3 creates the table.
				if (oldVersion < newVersion) {
					if (oldVersion >= version) {
						table.onUpgrade(db, oldVersion, newVersion);
					} else {
						if (newVersion >= version) {
							table.createTable(db);
						}
					}
				} else {
					// Downgrades and equal versions pass every table to its own onUpgrade.
					table.onUpgrade(db, oldVersion, newVersion);
				}
			}
			onAfterUpgrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * 获得数据库表定义
	 */
	public abstract AbstractTable<?>[] getTables();

	/**
	 * 数据库升级前的处理
	 */
	public abstract void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * 数据库升级后的处理
	 */
	public abstract void onAfterUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
