/*
 * Describes one table column as a name, an SQL type and a column-definition fragment, all set
 * together by static factories. Each factory picks one of three builders: plain name and type,
 * primary key with optional AUTOINCREMENT, or UNIQUE and NOT NULL constraints with an optional
 * default.
 */
package com.priravan.common.persist.dao;

/**
 * 描述数据库表中的某个字段的类
 */
public class Column {
	private String name;
	private String type;
	private String definition;
	private boolean indexed; // 是否添加到索引

	/**
	 * Private so that columns come only from the factories, which set name, type and definition
	 * together.
	 */
	private Column() {
	}

	public String getName() {
		return name;
	}

	public String getDefinition() {
		return definition;
	}

	public boolean isIndexed() {
		return indexed;
	}

	private static String buildDefinition(String name, String type) {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(' ').append(type);
		return sb.toString();
	}

	private static String buildPrimaryKeyDefinition(String name, String type, boolean autoIncrement) {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(' ').append(type);
		if (autoIncrement) {
			sb.append(" PRIMARY KEY AUTOINCREMENT");
		} else {
			sb.append(" PRIMARY KEY");
		}

		return sb.toString();
	}

	private static String buildColumnDefinition(String name, String type, boolean unique, boolean notNull,
			String defaultValue) {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(' ').append(type);
		if (unique) {
			sb.append(" UNIQUE");
		}

		// DEFAULT is appended only inside the NOT NULL branch, so a default given with notNull
		// false is dropped.
		if (notNull) {
			sb.append(" NOT NULL ");
			if (defaultValue != null) {
				sb.append(" DEFAULT ");
				sb.append(defaultValue);
			}
		}

		return sb.toString();
	}

	public static Column integerColumn(String name) {
		Column column = new Column();
		column.name = name;
		column.type = "INTEGER";
		column.definition = buildDefinition(name, "INTEGER");
		return column;
	}

	public static Column integerColumn(String name, boolean unique, boolean notNull, int defaultValue) {
		Column column = new Column();
		column.name = name;
		column.type = "INTEGER";
		// The int default becomes its decimal text: integerColumn("age", false, true, 0) gives
		// "age INTEGER NOT NULL  DEFAULT 0".
		column.definition = buildColumnDefinition(name, "INTEGER", unique, notNull, defaultValue + "");
		return column;
	}

	public static Column integerColumn(String name, boolean unique, boolean notNull) {
		Column column = new Column();
		column.name = name;
		column.type = "INTEGER";
		column.definition = buildColumnDefinition(name, "INTEGER", unique, notNull, null);
		return column;
	}

	/**
	 * Here the boolean chooses AUTOINCREMENT on an INTEGER primary key: ("_id", true) gives "_id
	 * INTEGER PRIMARY KEY AUTOINCREMENT".
	 */
	public static Column integerColumn(String name, boolean autoIncrement) {
		Column column = new Column();
		column.name = name;
		column.type = "INTEGER";
		column.definition = buildPrimaryKeyDefinition(name, "INTEGER", autoIncrement);
		return column;
	}

	public static Column textColumn(String name) {
		Column column = new Column();
		column.name = name;
		column.type = "TEXT";
		column.definition = buildDefinition(name, column.type);
		return column;
	}
}
