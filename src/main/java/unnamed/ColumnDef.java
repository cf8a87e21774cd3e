/*
 * Builds SQL column definition strings such as "title TEXT" for table creation. The factory
 * methods fill in the name, the type and the full definition text. The table class joins these
 * definitions into its CREATE TABLE statement and, for each column marked indexed, creates an
 * index.
 */
package unnamed;

public final class ColumnDef {
    public String name;

    public String type;

    public String definition;

    /**
     * Stays false from every factory here; only code in this package can set it, and the table
     * class reads it to decide which columns get an index.
     */
    boolean indexed;

    private static String joinDefinition(String name, String type) {
        StringBuilder buf = new StringBuilder();
        buf.append(name).append(' ').append(type);
        return buf.toString();
    }

    public static String buildColumnDefinition(String name, String type,
                                               boolean unique, boolean notNull, String defaultVal) {
        StringBuilder buf = new StringBuilder();
        buf.append(name).append(' ').append(type);

        if (unique) {
            buf.append(" UNIQUE");
        }
        // DEFAULT is only appended inside the NOT NULL branch, so ("age", "INTEGER", false, true,
        // "0") gives "age INTEGER NOT NULL  DEFAULT 0", while notNull false drops the default
        // entirely.
        if (notNull) {
            buf.append(" NOT NULL ");
            if (defaultVal != null) {
                buf.append(" DEFAULT ");
                buf.append(defaultVal);
            }
        }
        return buf.toString();
    }

    public static ColumnDef intColumn(String name) {
        ColumnDef col = new ColumnDef();
        col.name = name;
        col.type = "INTEGER"; //$NON-NLS-1$
        col.definition = joinDefinition(name, "INTEGER"); //$NON-NLS-1$
        return col;
    }

    /**
     * The definition has PRIMARY KEY appended, with AUTOINCREMENT when autoincrement is true.
     */
    public static ColumnDef primaryKeyColumn(String name, boolean autoincrement) {
        ColumnDef col = new ColumnDef();
        col.name = name;
        col.type = "INTEGER"; //$NON-NLS-1$
        StringBuilder buf = new StringBuilder();
        buf.append(name).append(' ').append("INTEGER"); //$NON-NLS-1$
        buf.append(autoincrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY"); //$NON-NLS-1$
        col.definition = buf.toString();
        return col;
    }

    public static ColumnDef textColumn(String name) {
        ColumnDef col = new ColumnDef();
        col.name = name;
        col.type = "TEXT"; //$NON-NLS-1$
        col.definition = joinDefinition(name, "TEXT"); //$NON-NLS-1$
        return col;
    }
}
