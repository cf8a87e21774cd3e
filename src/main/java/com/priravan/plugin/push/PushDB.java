/*
 * Keeps one push database on external storage, or on a secondary storage path when external
 * storage is not mounted, and stores an sn string in its t_sn table. saveSn and getSn each call
 * openDatabase, which reuses, creates, upgrades or rebuilds the database file as needed. The open
 * handle and the last sn value are held in fields and shared by all callers through the singleton.
 * When opening throws, the database and its companion files are deleted and opening is retried
 * once.
 */
package com.priravan.plugin.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.priravan.common.util.FileUtils;
import com.priravan.common.util.SystemUtils;
import com.priravan.plugin.util.LogPluginUtils;

import java.io.File;
import java.io.FileFilter;

public class PushDB {
    /**
     * Created lazily; only the Context from the first getInstance call is kept, and later contexts
     * are ignored.
     */
    private static PushDB instance = null;
    private Context context;
    /**
     * Cached sn; once set by a save or a read, getSn returns it without querying again.
     */
    private String sn;
    /**
     * Handle reused across calls while its file still exists; it is closed whenever the storage
     * directory changes or disappears.
     */
    private SQLiteDatabase db;

    private PushDB(Context context) {
        this.context = context;
    }

    public static synchronized PushDB getInstance(Context context) {
        if (null == instance) {
            instance = new PushDB(context);
        }
        return instance;
    }

    /**
     * Returns false when the database cannot be opened, sn is null, or the query or write throws.
     */
    public synchronized boolean saveSn(String sn) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        if (sn != null) {
            Cursor cursor = null;
            try {
                cursor = db.query("t_sn", null, null, null, null, null, null);
                // Update with a null where clause rewrites every row, so t_sn keeps whatever rows
                // it has; insert runs only when the table is empty, giving a single row.
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("sn", sn);
                    db.update("t_sn", cv, null, null);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("sn", sn);
                    db.insert("t_sn", null, cv);
                }
                // The cache is set only after the write completes without throwing.
                this.sn = sn;
                result = true;
            } catch (Throwable e) {
                LogPluginUtils.logErrorException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public synchronized String getSn() {
        if (this.sn != null) {
            return sn;
        }
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("t_sn", null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read, which matches the single row saveSn maintains.
                this.sn = cursor.getString(cursor.getColumnIndex("sn"));
                return this.sn;
            }
        } catch (Throwable e) {
            LogPluginUtils.logErrorException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private SQLiteDatabase openDatabase() {
        return openDatabaseImpl(true);
    }

    /**
     * The public path passes true; the recursive call in the catch passes false, so a failed open
     * is retried at most once.
     */
    private synchronized SQLiteDatabase openDatabaseImpl(boolean retry) {
        SQLiteDatabase db;
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/usercenter");
        if (!SystemUtils.isExternalStorageMounted()) {
            // The cached handle may point at the unmounted location, so it is dropped before
            // switching directories.
            if (this.db != null) {
                this.db.close();
                this.db = null;
            }
            String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
            // At least two paths are needed; the second is used as the fallback root.
            if (null == paths || paths.length < 2 || paths[1] == null) {
                return null;
            }
            // paths[1] is joined to "usercenter" with no separator, so it must already end with
            // one.
            dir = new File(paths[1] + "usercenter");
        }
        if (!dir.exists()) {
            if (this.db != null) {
                this.db.close();
                this.db = null;
            }
            dir.mkdirs();
        }
        if (FileUtils.isWriteable(dir.getPath()) && FileUtils.isReadable(dir.getPath())
                && dir.isDirectory()) {
            File database = new File(dir.getPath() + "/anzhi_push");
            // An open handle is reused only while its file still exists; otherwise it is closed
            // and the file is reopened or recreated below.
            if (this.db != null && this.db.isOpen()) {
                if (database.exists() && database.isFile()) {
                    return this.db;
                } else {
                    this.db.close();
                }
            }
            try {
                // A brand-new file gets all three tables and is stamped with the current version,
                // so no upgrade step runs for it.
                if (!database.exists() && database.createNewFile()) {
                    this.db = SQLiteDatabase.openOrCreateDatabase(database.getAbsolutePath(),
                            null);
                    createTables();
                    this.db.setVersion(getDbVersion());
                    LogPluginUtils.logDebug("push db ver: " + this.db.getVersion());
                    return this.db;
                }
                // An existing file that cannot be used is deleted and null is returned, with no
                // retry.
                if (!database.canRead() || !database.canWrite() || !database.isFile()) {
                    LogPluginUtils.logWarn(database.getPath() + " is can not readable!");
                    database.delete();
                    return null;
                }
                this.db = SQLiteDatabase.openDatabase(database.getPath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                int oldVersion = this.db.getVersion();
                // For example, a file at version 1 gets t_sn added by upgradeTables and is then
                // stamped as version 2.
                if (oldVersion < getDbVersion()) {
                    upgradeTables(oldVersion, getDbVersion());
                    this.db.setVersion(getDbVersion());
                }
                // With the current version 2 this only logs, because the column check runs only
                // for version 1.
                verifyTables(getDbVersion());
            } catch (Throwable e) {
                LogPluginUtils.logErrorException(e);
                try {
                    deleteDbFiles(database);
                } catch (Exception ignored) {
                }
                // After the second failure control falls through, and whatever this.db then holds
                // is returned.
                if (retry) {
                    return openDatabaseImpl(false);
                }
            }
            db = this.db;
        } else {
            LogPluginUtils.logWarn(dir.getPath() + " is can not readable!!");
            // File.delete only removes the directory if it is empty.
            dir.delete();
            db = null;
        }
        return db;
    }

    /**
     * Raising this value needs a matching branch in upgradeTables, because existing files are
     * upgraded from their stored version.
     */
    private int getDbVersion() {
        return 2;
    }

    private void createTables() throws Exception {
        String sql = "create table if not exists t_cdn(_id integer primary key AutoIncrement,version integer,data text,api_url text,rand_min integer, rand_max integer,expire integer,header_modified text,header_none_match text,submit_report_url text,last_timestamp integer)";
        LogPluginUtils.logDebug(sql);
        db.execSQL(sql);
        sql = "create table if not exists t_api(_id integer primary key AutoIncrement,pid integer unique,push_start_time integer,push_end_time integer,show_start_for_day integer,show_end_for_day integer,update_time integer,data text,is_repeat integer,last_timestamp integer,del_state integer not null default 0,platform integer)";
        LogPluginUtils.logDebug(sql);
        db.execSQL(sql);
        sql = "create table if not exists t_sn(sn text)";
        LogPluginUtils.logDebug(sql);
        db.execSQL(sql);
    }

    private void upgradeTables(int oldVersion, int newVersion) throws Exception {
        LogPluginUtils.logDebug("push db onUpgrade oldVersion= " + oldVersion + ", newVersion= "
                + newVersion);
        // Version 1 files lack t_sn; the statement is idempotent because of "if not exists".
        if (oldVersion < 2) {
            String sql;
            try {
                sql = "create table if not exists t_sn(sn text)";
                LogPluginUtils.logDebug(sql);
                db.execSQL(sql);
            } catch (Throwable ex) {
                // The error is swallowed, so the caller still stamps the new version even if the
                // table was not created.
                LogPluginUtils.logErrorException(ex);
            }
        }
    }

    private void verifyTables(int version) throws Exception {
        // Selecting each expected column throws if one is missing, which sends openDatabaseImpl
        // into its delete-and-retry path.
        if (version == 1) {
            db.query("t_cdn", new String[]{"version", "data", "api_url", "rand_min", "rand_max",
                    "expire", "header_modified", "header_none_match", "submit_report_url",
                    "last_timestamp"}, null, null, null, null, null).close();
            db.query("t_api", new String[]{"pid", "push_start_time", "push_end_time",
                    "show_start_for_day", "show_end_for_day", "update_time", "data", "is_repeat",
                    "last_timestamp", "del_state", "platform"}, null, null, null, null, null)
                    .close();
        }
        LogPluginUtils.logDebug("push db ver: " + db.getVersion());
    }

    /**
     * Deletes the database file, its -journal, -shm and -wal files, and any sibling whose name
     * starts with the file name plus "-mj"; returns true if at least one delete succeeded.
     */
    public boolean deleteDbFiles(File file) throws Exception {
        boolean result = false;
        if (file == null) {
            return result;
        }
        result |= file.delete();
        result |= new File(file.getPath() + "-journal").delete();
        result |= new File(file.getPath() + "-shm").delete();
        result |= new File(file.getPath() + "-wal").delete();
        File folder = file.getParentFile();
        if (folder != null) {
            final String prefix = file.getName() + "-mj";
            File[] mjFiles = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the folder cannot be listed, so that case skips the
            // loop.
            if (mjFiles != null) {
                for (File mjFile : mjFiles) {
                    result |= mjFile.delete();
                }
            }
        }
        return result;
    }
}
