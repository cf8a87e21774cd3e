/*
 * Base for one SQLite table: subclasses supply the table name, the column definitions and the
 * mapping between rows and objects. This class turns them into CREATE TABLE and CREATE INDEX
 * statements and into query, insert, update and delete calls on the helper's database. Every data
 * method catches any Throwable, logs it and reports failure instead of throwing: null for queries,
 * -2 for writes. Where clauses are passed as raw SQL with no bound arguments, so any values must
 * already be in the string.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.common.persist.dao.AbstractDBHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseTable {
    private AbstractDBHelper dbHelper = null;

    public DatabaseTable(AbstractDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public abstract int getVersion();

    protected abstract String getTableName();

    /**
     * Called once per row with the cursor already on that row; the query loop advances the cursor
     * itself, so implementations should only read the current row.
     */
    public abstract Object cursorToEntity(Cursor cursor);

    protected abstract ContentValues toContentValues(Object data);

    protected abstract ColumnDef[] getColumns();

    public final void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        ColumnDef[] columns = getColumns();

        sb.append("CREATE TABLE IF NOT EXISTS ").append(
                getTableName()); //$NON-NLS-1$
        sb.append(" ("); //$NON-NLS-1$

        if (columns != null) {
            for (ColumnDef col : columns) {
                sb.append(col.definition + ", "); //$NON-NLS-1$
            }
            // Removes the comma of the trailing ", " and leaves a space before the closing
            // parenthesis. Example: columns "_id INTEGER PRIMARY KEY" and "title TEXT" on table
            // "notes" give "CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY, title TEXT
            // )".
            sb.deleteCharAt(sb.length() - 2);
        }

        sb.append(")"); //$NON-NLS-1$
        db.execSQL(sb.toString());

        // Runs after the table exists because each index statement names it; for column "title" on
        // "notes" the index is named "notes_title_index".
        createIndexes(db);
    }

    private void createIndexes(SQLiteDatabase db) {
        ColumnDef[] columns = getColumns();
        if (columns != null) {
            for (ColumnDef col : columns) {
                if (col.indexed) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("CREATE INDEX IF NOT EXISTS "); //$NON-NLS-1$
                    sql.append(getTableName()).append('_').append(col.name)
                            .append("_index"); //$NON-NLS-1$
                    sql.append(" ON ").append(getTableName()).append("(") //$NON-NLS-1$ //$NON-NLS-2$
                            .append(col.name).append(")"); //$NON-NLS-1$
                    db.execSQL(sql.toString());
                }
            }
        }
    }

    public final List query(String selection, String groupBy, String having,
                            String orderBy) {
        return queryList(null, selection, groupBy, having, orderBy, null, null);
    }

    public final Object findFirst(String whereClause) {
        // Limit "1" makes the database return at most one row, so only that row is mapped.
        List list = queryList(null, whereClause, null, null, null, "1", null);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    private List queryList(String[] columns, String selection,
                           String groupBy, String having, String orderBy,
                           String limit, String[] selectionArgs) {
        Cursor cursor = null;
        List retList = new ArrayList();
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = database.query(false, getTableName(), null, selection,
                    null, groupBy, having, orderBy, limit);
            if (cursor != null) {
                final int count = cursor.getCount();

                // Rows are read by count rather than by checking the result of moveToNext. An
                // empty cursor gives count 0 and an empty list, which callers can tell apart from
                // the null returned on failure.
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    Object obj = cursorToEntity(cursor);
                    retList.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            return null;
        } finally {
            // Closing in finally releases the cursor on both the normal and the failure path,
            // including the early return of null.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return retList;
    }

    public final long insert(Object data) {
        long ret;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv = toContentValues(data);
            // The insert call's own result is the new row id, or -1 when the database rejects the
            // row; -2 marks a thrown exception.
            ret = database.insert(getTableName(), null, cv);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            ret = -2;
        }
        return ret;
    }

    public final int update(Object item, String whereClause) {
        int updated;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv = toContentValues(item);
            // Returns the number of rows changed; a null whereClause updates every row.
            updated = database.update(getTableName(), cv, whereClause, null);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            updated = -2;
        }
        return updated;
    }

    public final int updateIntColumn(String columnName, int value,
                                     String whereClause) {
        int updated;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(columnName, value);
            updated = database.update(getTableName(), cv, whereClause, null);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            updated = -2;
        }
        return updated;
    }

    public final int updateLongColumn(String columnName, long value,
                                      String whereClause) {
        return updateLongColumnImpl(columnName, value, whereClause, null);
    }

    private int updateLongColumnImpl(String columnName, long value,
                                     String whereClause, String[] whereArgs) {
        int updated;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(columnName, value);
            updated = database.update(getTableName(), cv, whereClause, null);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            updated = -2;
        }
        return updated;
    }

    public final int delete(String whereClause) {
        int deleted = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            // Returns the number of rows deleted; a null whereClause deletes every row.
            deleted = database.delete(getTableName(), whereClause, null);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
            deleted = -2;
        }
        return deleted;
    }

}
