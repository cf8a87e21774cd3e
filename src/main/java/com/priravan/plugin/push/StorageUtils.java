/*
 * Chooses and maintains the folder tree that holds downloads, icons, screenshots, cache, logs and
 * skins, and falls back to the app's internal cache when external storage is not mounted.
 * getStoragePath reads the StorageManager volume list by reflection and splits it into a removable
 * path and a non-removable path. initExternalStorageDir uses those paths to pick a storage root
 * and derives the static FILE_DIR_MARKET* folder fields from it. Most getters call checkDir first;
 * it initializes lazily from the application context and, when the current folder is unusable,
 * switches between the azplay and azplay_backup folders through initExternalStorageBuckupDir.
 * saveIcon and saveScreenshot write a stream to a timestamped temporary file and rename it into
 * place only when its length matches the expected one.
 */
package com.priravan.plugin.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.priravan.common.util.Base64;
import com.priravan.common.util.FileUtils;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.ReflectUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.common.util.SystemUtils;
import com.priravan.common.util.VersionUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Static-only utility. The folder fields are shared process-wide and reassigned by
 * initExternalStorageDir, initExternalStorageBuckupDir and checkDir, so a path returned by a
 * getter can differ from one returned after later calls.
 */
public class StorageUtils
{

    /**
     * Picks the storage root and, only when that root differs from the stored one, rebuilds every
     * market folder path under it. The default is the platform's primary external storage root
     * with a trailing slash. A writable non-removable volume is preferred; on KitKat and later the
     * parent of the app's external cache directory is tried next.
     */
    @SuppressLint("NewApi")
    public static void initExternalStorageDir(Context context)
    {
        String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        // Below API 14 (the version behind VersionUtils.hasIceCremaSandwich()) there is no volume
        // list, so the default external storage root above is kept.
        if (VersionUtils.hasIceCremaSandwich())
        {
            // paths[0] is the removable volume and paths[1] the non-removable one. Read-only
            // volumes are already filtered out, so either entry can be null.
            final String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
            String tmpPath = null;
            // When only the removable volume exists, control still enters here and skips straight
            // to the KitKat branch, because paths[1] is null.
            if (paths[0] != null || paths[1] != null)
            {
                // checkDirState creates azplay/download as a side effect, so this probe leaves
                // that folder on the volume even if a later step rejects it.
                if (paths[1] != null && FileUtils.isWriteable(paths[1])
                        && checkDirState(paths[1] + "azplay" + "/" + "download" + "/"))
                {
                    // /storage/emulated/0
                    tmpPath = paths[1];
                }
                else
                {
                    if (VersionUtils.hasKitKat())
                    {
                        try
                        {
                            // getExternalCacheDir returns the app-specific cache folder, or null
                            // when shared storage is unavailable; a null result leaves tmpPath
                            // null and keeps the default root.
                            File exFile = context.getExternalCacheDir();
                            if (exFile != null)
                            {
                                exFile.mkdirs();
                                // Uses the parent of the cache folder, so for
                                // ".../Android/data/<package>/cache" the root becomes
                                // ".../Android/data/<package>/".
                                tmpPath = exFile.getParent() + "/";
                                if (!checkDirState(tmpPath + "azplay" + "/" + "download" + "/"))
                                {
                                    // Cache 分区无写权限
                                    tmpPath = null;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure while probing the app-specific folder is logged and
                            // ignored, which leaves tmpPath null and the default root in place.
                            LogUtils.e(e);
                        }
                    }
                }
            }

            // 优先使用内部存储分区放置客户端目录
            if (tmpPath != null)
            {
                File newPathFile = new File(tmpPath + "azplay" + "/");
                if (newPathFile.exists())
                {
                    // A plain file named azplay blocks the folder, so it is deleted and newPath
                    // stays on the default root for this call; a later call can then create the
                    // folder here.
                    if (!newPathFile.isDirectory())
                    {
                        // 删除旧的同名文件
                        boolean rt = newPathFile.delete();
                        LogUtils.e(tmpPath + " as file exist, delete it! " + rt);
                    }
                    else
                    {
                        newPath = tmpPath;
                    }
                }
                else
                {
                    // newPath only moves to tmpPath once the azplay folder really exists; if
                    // mkdirs fails, the default root set above is kept.
                    if (newPathFile.mkdirs())
                    {
                        newPath = tmpPath;
                    }
                    else
                    {
                        // 优先分区目录无写权限
                        LogUtils.e(tmpPath + " mkdirs false, user system default " + newPath);
                    }
                }
            }
        }

        // Comparing with the stored root makes repeated calls cheap. It also means that, while the
        // root is unchanged, a switch to azplay_backup made earlier by checkDir is not undone
        // here.
        if (!newPath.equals(sExternalStoragePath))
        {
            // 路径变化则重新加载
            sExternalStoragePath = newPath;
            // getCurrMarketDir builds its candidates from sExternalStoragePath, so the root must
            // be assigned before this call. It returns azplay or azplay_backup only if that folder
            // exists and its download subfolder exists or can be created.
            FILE_DIR_MARKET = getCurrMarketDir();
            if (FILE_DIR_MARKET == null)
            {
                FILE_DIR_MARKET = sExternalStoragePath + "azplay" + "/";
            }
            // Every subfolder path is FILE_DIR_MARKET plus a name and a trailing slash. For
            // FILE_DIR_MARKET "/storage/emulated/0/azplay/", the download path is
            // "/storage/emulated/0/azplay/download/".
            FILE_DIR_MARKET_MANAGE = FILE_DIR_MARKET + ".manage" + "/";
            FILE_DIR_MARKET_SCREEN = FILE_DIR_MARKET + ".screen" + "/";
            FILE_DIR_MARKET_DOWNLOAD = FILE_DIR_MARKET + "download" + "/";
            FILE_DIR_MARKET_CACHE = FILE_DIR_MARKET + ".cache" + "/";
            FILE_DIR_MARKET_LOG = FILE_DIR_MARKET + ".log" + "/";
            FILE_DIR_MARKET_SKIN = FILE_DIR_MARKET + ".skin" + "/";
        }
    }

    /**
     * 切换到新目录，并将旧目录中的文件移动过去
     */
    public static void initExternalStorageBuckupDir(String oldDirPath, String newDirPath)
    {

        // The fields are reassigned before any disk work, so the getters point at the new root
        // even if creating or moving folders below fails.
        FILE_DIR_MARKET = newDirPath;
        FILE_DIR_MARKET_MANAGE = FILE_DIR_MARKET + ".manage" + "/";
        FILE_DIR_MARKET_SCREEN = FILE_DIR_MARKET + ".screen" + "/";
        FILE_DIR_MARKET_DOWNLOAD = FILE_DIR_MARKET + "download" + "/";
        FILE_DIR_MARKET_CACHE = FILE_DIR_MARKET + ".cache" + "/";
        FILE_DIR_MARKET_LOG = FILE_DIR_MARKET + ".log" + "/";
        FILE_DIR_MARKET_SKIN = FILE_DIR_MARKET + ".skin" + "/";

        // With no old root to migrate from, a fresh layout is created. The subfolders are only
        // attempted when the root itself was created or already existed.
        if (StringUtils.isEmpty(oldDirPath) || !(new File(oldDirPath).exists()))
        {
            if (FileUtils.createDirs(FILE_DIR_MARKET))
            {
                FileUtils.createDirs(FILE_DIR_MARKET_DOWNLOAD);
                FileUtils.createDirs(FILE_DIR_MARKET_MANAGE);
                FileUtils.createDirs(FILE_DIR_MARKET_SCREEN);
                FileUtils.createDirs(FILE_DIR_MARKET_CACHE);
                FileUtils.createDirs(FILE_DIR_MARKET_LOG);
                FileUtils.createDirs(FILE_DIR_MARKET_SKIN);
            }

            return;
        }

        // From here on, the old root exists. oldDirPath must end with a separator, because the
        // subfolder names are appended to it directly: "/sdcard/azplay/" + ".manage".
        boolean status = FileUtils.createDirs(FILE_DIR_MARKET);
        if (status)
        {
            // moved stays true only while every attempted rename succeeds. Empty or missing
            // subfolders are skipped and do not count as failures.
            boolean moved = true;
            File manageDir = new File(oldDirPath + ".manage");
            File[] manageFiles = null;
            // Each of the four folders .manage, .screen, .cache and .log is moved by renaming the
            // whole directory, and only when listFiles shows it has at least one entry.
            if (manageDir != null && manageDir.exists())
            {
                manageFiles = manageDir.listFiles();
                if (manageFiles != null && manageFiles.length > 0)
                {
                    moved &= renameDir((oldDirPath + ".manage"), (FILE_DIR_MARKET + ".manage"));
                }
            }

            File screenDir = new File(oldDirPath + ".screen");
            File[] screenFiles = null;
            if (screenDir != null && screenDir.exists())
            {
                screenFiles = screenDir.listFiles();
                if (screenFiles != null && screenFiles.length > 0)
                {
                    moved &= renameDir((oldDirPath + ".screen"), (FILE_DIR_MARKET + ".screen"));
                }
            }

            File cacheDir = new File(oldDirPath + ".cache");
            File[] cacheFiles = null;
            if (cacheDir != null && cacheDir.exists())
            {
                cacheFiles = cacheDir.listFiles();
                if (cacheFiles != null && cacheFiles.length > 0)
                {
                    moved &= renameDir((oldDirPath + ".cache"), (FILE_DIR_MARKET + ".cache"));
                }
            }

            File logDir = new File(oldDirPath + ".log");
            File[] logFiles = null;
            if (logDir != null && logDir.exists())
            {
                logFiles = logDir.listFiles();
                if (logFiles != null && logFiles.length > 0)
                {
                    moved &= renameDir((oldDirPath + ".log"), (FILE_DIR_MARKET + ".log"));
                }
            }

            // download and .skin are not carried over; only the download folder is recreated,
            // empty, under the new root.
            FileUtils.createDirs(FILE_DIR_MARKET_DOWNLOAD);

            // The old root is deleted recursively only when every rename succeeded, so a failed
            // rename leaves its files in the old root.
            if (moved)
            {
                // saveDir false removes the old root itself along with everything left in it,
                // including its download and .skin folders and any empty subfolders that were
                // skipped.
                delDir(new File(oldDirPath), false);
            }
        }
    }

    /**
     * 递归删除文件夹
     */
    public static boolean delDir(File _dir, boolean saveDir)
    {
        // Deletes depth-first, because File.delete fails on a directory that still has children. A
        // null argument or a path that does not exist yields true.
        boolean _state = true;
        if (_dir != null)
        {
            if (_dir.isDirectory())
            {
                File[] _files = _dir.listFiles();
                if (_files != null)
                {
                    for (File _file : _files)
                    {
                        // With saveDir true every directory is kept, only files are removed, and
                        // the result is the AND of all child results.
                        _state &= delDir(_file, saveDir);
                    }
                }
                if (!saveDir)
                {
                    // With saveDir false the result is replaced by this final delete of the
                    // directory, which fails if any child could not be removed.
                    _state = _dir.delete();
                }
            }
            else
            {
                _state = true;
                if (_dir.exists())
                {
                    _state = _dir.delete();
                }
            }
        }
        return _state;
    }

    /**
     * Moves oldPath to newPath with a single File.renameTo. It returns false when external storage
     * is not mounted or oldPath is missing.
     */
    private static boolean renameDir(String oldPath, String newPath)
    {
        boolean b = false;

        if (isSDCardAvailable())
        {
            File oldDir = new File(oldPath);
            File newDir = new File(newPath);

            if (oldDir.exists())
            {
                // An existing target is first moved aside by appending "_old", so
                // ".../azplay_backup/.manage" becomes ".../azplay_backup/.manage_old". If that
                // step fails, the source is not touched.
                if (newDir.exists())
                {
                    File renameOld = new File(newDir.getAbsolutePath() + "_old");
                    b = newDir.renameTo(renameOld);
                }
                else
                {
                    b = true;
                }
                if (b)
                {
                    b = oldDir.renameTo(newDir);
                }

                LogUtils.i("----------------------rename gomarket file " + b + "," + oldPath);
                LogUtils.i("----------------------rename gomarket file from " + oldPath + " to " + newPath);
            }
        }

        return b;
    }

    public static boolean isSDCardAvailable()
    {
        return SystemUtils.isExternalStorageMounted();
    }

    public static long getExternalSpace()
    {
        return SystemUtils.getExternalAvailableBytes();
    }

    /**
     * Reports the space on the non-removable volume, the one initExternalStorageDir prefers;
     * paths[1] is null when no writable non-removable volume is found.
     */
    public static long getInternalSpace(Context context)
    {

        final String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
        return SystemUtils.getAvailableSpace(paths[1]);
    }

    /**
     * Returns the azplay/download folder on internal storage, creating it if needed. The mkdirs
     * result is not checked, so the path is returned even if creation failed. File.getAbsolutePath
     * drops the trailing slash, unlike the FILE_DIR_MARKET* getters.
     */
    public static String getInternalDownloadDirectory(Context context)
    {
        final String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
        // Below API 14, or with no writable non-removable volume, the SD card stands in for
        // internal storage; with neither there is no directory.
        if (!isICSOrAbove() || paths[1] == null)
        {
            // Below API 14 getStoragePath only ever fills paths[0], so the removable entry is used
            // here in that case.
            paths[1] = paths[0];
        }
        if (paths[1] == null)
        {
            return null;
        }
        File f = new File(paths[1] + "azplay" + "/" + "download" + "/");
        if (!f.exists())
        {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    /**
     * Same fallback rules as getInternalDownloadDirectory, but returns the azplay folder itself,
     * without a trailing slash.
     */
    public static String getInternalMarketDirectory(Context context)
    {
        final String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));

        // Below API 14 getStoragePath only fills paths[0], so the SD card stands in for internal
        // storage, as it does when no non-removable volume is writable; with neither there is no
        // directory.
        if (!isICSOrAbove() || paths[1] == null)
        {
            paths[1] = paths[0];
        }
        if (paths[1] == null)
        {
            return null;
        }

        File f = new File(paths[1] + "azplay" + "/");
        if (!f.exists())
        {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    /**
     * Returns the app's internal cache folder with a trailing slash so callers can append file
     * names. It returns null for a null context or a null cache directory.
     */
    public static String getCachePath(Context context)
    {
        if (context == null)
        {
            return null;
        }

        File f = context.getCacheDir();
        if (f == null)
        {
            return null;
        }
        return f.getAbsolutePath() + "/";
    }

    /**
     * Free bytes are the available block count times the block size; 1000 blocks of 4096 bytes
     * give 4,096,000 bytes. Any exception yields -1, which callers can tell apart from a full disk
     * (0).
     */
    public static long getCacheSpace(Context context)
    {
        try
        {
            String internalStoragePath = getCachePath(context);
            StatFs sStatFs = new StatFs(internalStoragePath);
            // 获得可用的block数目
            long availableBlocks = sStatFs.getAvailableBlocks();
            // 每格所占的大小
            long blockSize = sStatFs.getBlockSize();
            // 计算当前可用空间
            return availableBlocks * blockSize;
        }
        catch (Exception e)
        {
            LogUtils.e(e);
        }
        return -1;
    }

    /**
     * 获得外部存储路径
     * 
     * @return 存储路径
     */
    public static String getExternalStorageDirectory()
    {
        // Only reads the stored root: it is null until initExternalStorageDir has run, and unlike
        // the folder getters it does not call checkDir.
        return sExternalStoragePath;
    }

    public static String getExternalMarketDirectory()
    {
        // checkDir is called for its side effects of lazy init and folder switching; its return
        // value is ignored, so the path is returned even when checkDir reports false.
        checkDir();
        return FILE_DIR_MARKET;
    }

    public static String getDownloadDirectory(Context context)
    {
        String path = null;
        // When external storage is unmounted, the shared internal cache folder stands in, so
        // callers cannot tell downloads apart from other cached files by folder.
        if (isSDCardAvailable())
        {
            checkDir();
            path = FILE_DIR_MARKET_DOWNLOAD;
        }
        else
        {
            LogUtils.w("[getDownloadDirectory] " + "SDCard is not available or writable, switch to cache dir");
            path = StorageUtils.getCachePath(context);
        }
        return path;
    }

    public static String getExternalDownloadDirectory()
    {
        checkDir();
        return FILE_DIR_MARKET_DOWNLOAD;
    }

    public static String getManageDirectory(Context context)
    {
        String path = null;
        if (isSDCardAvailable())
        {
            checkDir();
            path = FILE_DIR_MARKET_MANAGE;
        }
        else
        {
            LogUtils.w("[getManageDirectory] " + "SDCard is not available or writable, switch to cache dir");
            path = StorageUtils.getCachePath(context);
        }
        return path;
    }

    public static String getExternalScreenDirectory()
    {
        checkDir();
        return FILE_DIR_MARKET_SCREEN;
    }

    @SuppressLint("NewApi")
    public static String getWritableExternalScreenDirectory(Context context)
    {
        // On KitKat and later the screen folder moves to the app-specific folder on the removable
        // volume when internal storage is missing, not writable, or has less than 5 * 1024 * 1024
        // = 5,242,880 bytes free.
        if (VersionUtils.hasKitKat())
        {
            String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
            if (paths[1] == null || !FileUtils.isWriteable(paths[1])
                    || SystemUtils.getAvailableSpace(paths[1]) < (5 * 1024 * 1024))
            {
                // 内部存储低于5M或无写权限，使用外部存储的私有目录存储截屏
                String externalCache = null;
                if (paths[0] != null && FileUtils.isWriteable(paths[0]))
                {
                    externalCache = paths[0];
                    File exFile = context.getExternalCacheDir();
                    if (exFile != null)
                    {
                        exFile.mkdirs();
                    }
                    // For paths[0] "/storage/sdcard1/" this gives
                    // "/storage/sdcard1/Android/data/<package>/azplay/.screen/".
                    externalCache += "Android/data/" + context.getPackageName() + "/azplay" + "/.screen" + "/";
                    File f = new File(externalCache);
                    f.mkdirs();
                    if (f.canWrite())
                    {
                        return externalCache;
                    }
                }
            }
        }
        // This runs when the app-specific folder was not chosen or could not be written. It
        // returns null rather than a path that cannot be written.
        checkDir();
        if (FileUtils.isWriteable(FILE_DIR_MARKET_SCREEN))
        {
            return FILE_DIR_MARKET_SCREEN;
        }
        return null;
    }

    /**
     * Looks in the same two places that getWritableExternalScreenDirectory writes to, app-specific
     * folder first, so a file saved through either branch is found. It returns null when neither
     * copy exists.
     */
    @SuppressLint("NewApi")
    public static File getFileFromExternalScreenDirectory(Context context, final String fileName)
    {
        File f = null;
        if (VersionUtils.hasKitKat())
        {
            // The default getStoragePath overload drops read-only volumes, so a read-only
            // removable volume is not searched here even though only reading is needed.
            String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
            if (paths[0] != null && FileUtils.isReadable(paths[0]))
            {
                String externalCache = paths[0];
                externalCache += "Android/data/" + context.getPackageName() + "/azplay" + "/.screen" + "/";

                if (FileUtils.isReadable(externalCache))
                {
                    // KitKat 后，应用可读可写自身私有目录
                    f = new File(externalCache + fileName);
                    if (f.exists())
                    {
                        return f;
                    }
                }
            }
        }
        checkDir();
        f = new File(FILE_DIR_MARKET_SCREEN + fileName);
        if (f.exists())
        {
            return f;
        }
        return null;
    }

    public static String getCacheDirectory(Context context)
    {
        String path = null;
        if (isSDCardAvailable())
        {
            checkDir();
            path = FILE_DIR_MARKET_CACHE;
        }
        else
        {
            LogUtils.w("[getCacheDirectory] SDCard is not available or writable, switch to cache dir :" + getCachePath(context));
            path = StorageUtils.getCachePath(context);
        }
        return path;
    }

    public static String getExternalCacheDirectory()
    {
        checkDir();
        return FILE_DIR_MARKET_CACHE;
    }

    public static String getExternalLogDirectory()
    {
        checkDir();
        return FILE_DIR_MARKET_LOG;
    }

    /**
     * Same fallback as getDownloadDirectory, but without a warning log.
     */
    public static String getSkinDirectory(Context context)
    {
        String path = null;
        if (isSDCardAvailable())
        {
            checkDir();
            path = FILE_DIR_MARKET_SKIN;
        }
        else
        {
            path = StorageUtils.getCachePath(context);
        }
        return path;
    }

    public static String getExternalSkinDirectory()
    {
        checkDir();
        return FILE_DIR_MARKET_SKIN;
    }

    /**
     * Uses the internal files folder rather than the cache folder, with a trailing slash; returns
     * null for a null context or files directory.
     */
    public static String getInternalLogDirectory(Context context)
    {
        return (context == null || context.getFilesDir() == null) ? null : context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Plain string prefix test against the app's internal cache folder, which has no trailing
     * slash; returns false when either argument or the cache directory is null.
     */
    public static boolean isCachePath(Context context, String path)
    {
        if (context == null || path == null)
        {
            return false;
        }

        if (context.getCacheDir() == null)
        {
            return false;
        }

        return path.startsWith(context.getCacheDir().getAbsolutePath());
    }

    /**
     * Compares with the platform's primary external root, not with the root chosen by
     * initExternalStorageDir.
     */
    public static boolean isExternalPath(String path)
    {
        return path == null ? false : path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * True when path begins with the removable or the non-removable volume path, both of which end
     * in a slash; read-only volumes are excluded from the comparison.
     */
    public static boolean isStoragePath(Context context, String path)
    {
        boolean isStoragePath = false;
        if (path != null)
        {
            String[] paths = StorageUtils.getStoragePath(context.getSystemService(Context.STORAGE_SERVICE));
            if ((paths[0] != null && path.startsWith(paths[0])) || (paths[1] != null && path.startsWith(paths[1])))
            {
                isStoragePath = true;
            }
        }
        return isStoragePath;
    }

    public static String getExternalAnimationPath(Context context)
    {
        String path = null;
        if (isSDCardAvailable())
        {
            checkDir();
            // Builds the path from the storage root, not from FILE_DIR_MARKET: root
            // "/storage/emulated/0/" gives "/storage/emulated/0/download/".
            path = getExternalStorageDirectory() + "download" + "/";
        }
        else
        {
            path = getCachePath(context);
        }

        return path;
    }

    /**
     * On external storage the raw key is the file name under .manage; in the cache fallback the
     * key is first passed through Base64.encodeToString.
     */
    public static String getIconPath(Context context, String key)
    {
        String path = null;
        // checkDir returns false even after it has switched folders successfully, so that call
        // falls back to the cache path; later calls use the external path.
        if (!isSDCardAvailable() || !checkDir())
        {
            LogUtils.w("[getIconPath] SDCard is not available or writable, switch to cache dir");
            path = getIconCachePath(context, key);
        }
        else
        {
            path = FILE_DIR_MARKET_MANAGE + key;
        }
        return path;
    }

    /**
     * 获得Icon路径，优先判断Cache目录中是否已存在，否则返回SDCard路径。
     */
    public static String getIconCacheOrSDCardPath(Context context, String key)
    {
        // An existing cache copy wins, so an icon saved while external storage was unmounted is
        // still found after storage returns.
        String path = getIconCachePath(context, key);
        if (!StringUtils.isEmpty(path))
        {
            File file = new File(path);
            if (file.exists())
            {
                return path;
            }
        }
        path = getIconPath(context, key);

        return path;
    }

    public static String getIconCachePath(Context context, String key)
    {
        String cachePath = getCachePath(context);
        return cachePath == null ? null : (cachePath + Base64.encodeToString(key));
    }

    public static String getScreenshotPath(Context context, String key)
    {
        String path = null;
        if (!isSDCardAvailable() || !checkDir())
        {
            LogUtils.w("[getScreenshotPath] SDCard is not available or writable, switch to cache dir");
            path = getScreenShotCachePath(context, key);
        }
        else
        {
            path = FILE_DIR_MARKET_SCREEN + key;
        }
        return path;
    }

    public static String getScreenShotCachePath(Context context, String key)
    {
        String cachePath = getCachePath(context);
        return cachePath == null ? null : (cachePath + Base64.encodeToString(key));
    }

    /**
     * Wraps the stream with a null length. A null length never satisfies the external branch in
     * the overload below, so this variant always saves into the internal cache and always rewrites
     * the file.
     */
    public static String saveIcon(Context context, String key, InputStream in)
    {
        return saveIcon(context, key, new Object[]
            { in, null });
    }

    /**
     * Saves the stream from result[0] and returns the final path, or null on any failure. The
     * external .manage folder is used only when storage is mounted, the length is known and free
     * space is at least that length; otherwise the internal cache is used.
     */
    public static String saveIcon(Context context, String key, Object[] result)
    {
        String path = null;
        // result must be {InputStream, Integer length or null}. Any other length returns null
        // without reading.
        if (result == null || result.length != 2)
        {
            return path;
        }

        InputStream in = (InputStream) result[0];
        Integer len = null;
        if (result[1] instanceof Integer)
        {
            len = (Integer) result[1];
        }

        // With len 20480 and 10000 bytes free the check fails and the file goes to the cache; with
        // 30000 bytes free it goes to .manage.
        if (isSDCardAvailable() && len != null && getExternalSpace() >= len)
        {
            boolean autoCreated = false;

            // createDirs is still called after checkDir because checkDir can return false after
            // re-pointing the fields at a folder it has not created.
            checkDir();
            autoCreated = FileUtils.createDirs(FILE_DIR_MARKET);
            if (!autoCreated)
            {
                return null;
            }

            autoCreated = FileUtils.createDirs(FILE_DIR_MARKET_MANAGE);

            if (!autoCreated)
            {
                return null;
            }

            path = FILE_DIR_MARKET_MANAGE + key;
        }
        else
        {
            if (context != null && context.getCacheDir() != null)
            {
                String cacheDir = context.getCacheDir().getAbsolutePath();

                boolean autoCreated = FileUtils.createDirs(cacheDir);

                if (autoCreated)
                {
                    path = cacheDir + "/" + Base64.encodeToString(key);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        try
        {
            // An existing file of exactly len bytes is taken as already saved and the stream is
            // not read. With len null there is nothing to compare, so the file is always
            // rewritten.
            if (len == null || !FileUtils.exists(path) || FileUtils.getSize(path) != len)
            {
                // Writing to a timestamped sibling first keeps a partly written file from ever
                // appearing under the final path.
                String tmp = getTmpPath(path);
                boolean saveFileStatus = FileUtils.writeFile(in, tmp, true);
                if (!saveFileStatus)
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception e)
                        {
                            LogUtils.w(e);
                        }
                    }
                    // On a failed write the stream is closed here and cleared from the caller's
                    // array, so the caller must not reuse it.
                    result[0] = null;
                    path = null;
                }
                else
                {
                    // rename deletes the temporary file and returns false when its length differs
                    // from len.
                    boolean renameFile = rename(new File(tmp), new File(path), len);
                    if (!renameFile)
                    {
                        LogUtils.e("[saveIcon] downloadImage rename fail：len " + len + " path.length:"
                                + (new File(path).exists() ? new File(path).length() : 0) + " success:"
                                + (len != null && new File(path).exists() && new File(path).length() == len));
                        // A failed rename is still treated as success when a file of the expected
                        // size is already at path.
                        if (len == null || !FileUtils.exists(path) || FileUtils.getSize(path) != len)
                        {
                            path = null;
                        }
                        else
                        {
                            LogUtils.w("[saveIcon] downloadImage exists：renameFile");
                        }
                    }
                }
            }
            else
            {
                LogUtils.w("[saveIcon] downloadImage exists path：" + path);
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e);
            return null;
        }
        return path;
    }

    /**
     * Same flow as saveIcon, targeting the .screen folder on external storage or a Base64-named
     * file in the internal cache.
     */
    public static String saveScreenshot(Context context, String key, Object[] result)
    {
        String path = null;

        if (result == null || result.length != 2)
        {
            return path;
        }

        InputStream in = (InputStream) result[0];
        Integer len = null;
        if (result[1] instanceof Integer)
        {
            len = (Integer) result[1];
        }

        if (isSDCardAvailable() && len != null && getExternalSpace() >= len)
        {
            boolean autoCreated = false;

            checkDir();
            autoCreated = FileUtils.createDirs(FILE_DIR_MARKET);
            if (!autoCreated)
            {
                return null;
            }

            autoCreated = FileUtils.createDirs(FILE_DIR_MARKET_SCREEN);

            if (!autoCreated)
            {
                return null;
            }

            path = FILE_DIR_MARKET_SCREEN + key;
        }
        else
        {
            LogUtils.w("[saveScreenshot] SDCard is not available or writable, switch to cache dir");
            String cacheDir = context.getCacheDir().getAbsolutePath();

            boolean autoCreated = FileUtils.createDirs(cacheDir);

            if (autoCreated)
            {
                path = cacheDir + "/" + Base64.encodeToString(key);
            }
            else
            {
                return null;
            }
        }

        try
        {
            if (len == null || !FileUtils.exists(path) || FileUtils.getSize(path) != len)
            {
                String tmp = getTmpPath(path);
                boolean saveFileStatus = FileUtils.writeFile(in, tmp, true);
                if (!saveFileStatus)
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception e)
                        {
                            LogUtils.w(e);
                        }
                    }
                    result[0] = null;
                    path = null;
                }
                else
                {
                    boolean renameFile = rename(new File(tmp), new File(path), len);
                    if (!renameFile)
                    {
                        if (len == null || !FileUtils.exists(path) || FileUtils.getSize(path) != len)
                        {
                            path = null;
                        }
                        else
                        {
                        	// Returning here gives the same result as falling through, since path
                        	// is already the final path.
                        	return path;
                        }
                    }
                }
            }
            else
            {
                LogUtils.w("[saveScreenshot] downloadImage exists path：" + path);
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e);
            return null;
        }
        return path;
    }

    /**
     * Appends the millisecond clock to the final path, so ".../.manage/a.png" becomes
     * ".../.manage/a.png" followed by a run of digits. Two saves of the same key in the same
     * millisecond would share one temporary file.
     */
    private static String getTmpPath(String path)
    {
        return path + System.currentTimeMillis();
    }

    /**
     * With len 2048 and a source of 2048 bytes, any existing dest is deleted and the source
     * renamed over it. With a source of 2000 bytes the source is deleted and false returned; a
     * null len skips the size check.
     */
    private static boolean rename(File src, File dest, Integer len)
    {
        if (len == null || src.length() == len)
        {
            if (dest.exists())
            {
                dest.delete();
            }
            return src.renameTo(dest);
        }
        else
        {
            src.delete();
            return false;
        }
    }

    /**
     * 检查外部存储目录是否可用，目录不存在时尝试创建或切换到备用目录
     */
    public static boolean checkDir()
    {
        // Lazy initialization needs the application context from InvokeHolder. If that is not a
        // Context, this returns false and leaves every path field unchanged, possibly null.
        if (sExternalStoragePath == null)
        {
            final Object appContext = InvokeHolder.getInstance().getApplicationCotext();
            if (!(appContext instanceof Context))
            {

                return false;
            }
            StorageUtils.initExternalStorageDir((Context) appContext);
        }

        String gomarket = sExternalStoragePath + "azplay" + "/";
        String gomarketBackup = sExternalStoragePath + "azplay_backup" + "/";

        File newCacheFile = new File(FILE_DIR_MARKET);
        if (LogUtils.isDebugable())
        {
            LogUtils.i("current external storage dir = " + FILE_DIR_MARKET);
        }
        // Returns true only when the current root exists and its download subfolder exists or can
        // be created; every other path ends by returning false.
        if (newCacheFile.exists())
        {
            if (checkDirState(FILE_DIR_MARKET_DOWNLOAD))
            {
                return true;
            }

            // The current root exists but its download folder cannot be created, so the layout
            // moves to the other of azplay and azplay_backup, carrying its contents along.
            createMarketBackupDir(FILE_DIR_MARKET);
        }
        else
        {
            // The current root is gone. The fields are re-pointed at azplay, or else
            // azplay_backup, using whichever can be created, without migrating anything.
            if (checkDirState(gomarket))
            {
                initExternalStorageBuckupDir("", gomarket);
            }
            else if (checkDirState(gomarketBackup))
            {
                initExternalStorageBuckupDir("", gomarketBackup);
            }
        }
        return false;
    }

    /**
     * Toggles between azplay and azplay_backup under the current root and moves the contents
     * across. A path matching neither leaves everything as it is.
     */
    private static void createMarketBackupDir(String path)
    {
        String gomarket = sExternalStoragePath + "azplay" + "/";
        String gomarketBackup = sExternalStoragePath + "azplay_backup" + "/";

        if (gomarket.equals(path))
        {
            LogUtils.w("create azplay_backup dir");
            initExternalStorageBuckupDir(path, gomarketBackup);
        }
        else if (gomarketBackup.equals(path))
        {
            LogUtils.w("create gomarket dir");
            initExternalStorageBuckupDir(path, gomarket);
        }
    }

    /**
     * True when something already exists at path, even a plain file; otherwise it tries mkdirs and
     * returns that result.
     */
    private static boolean checkDirState(String path)
    {
        File file = new File(path);
        return file.exists() ? true : file.mkdirs();
    }

    /**
     * Prefers azplay over azplay_backup and returns null when neither qualifies. Checking a
     * candidate creates its download subfolder as a side effect.
     */
    public static String getCurrMarketDir()
    {

        String gomarket = sExternalStoragePath + "azplay" + "/";
        String gomarketBackup = sExternalStoragePath + "azplay_backup" + "/";

        File newCache = new File(gomarket);
        String currPath = null;
        File gomarketBack = new File(gomarketBackup);

        if (newCache.exists() && checkDirState(gomarket + "download" + "/"))
        {
            currPath = gomarket;
        }
        else if (gomarketBack.exists() && checkDirState(gomarketBackup + "download" + "/"))
        {
            currPath = gomarketBackup;
        }
        return currPath;
    }

    /**
     * 默认返回
     * 
     * @return String[], 0 sdcard, 1 internal sdcard
     */
    public static String[] getStoragePath(Object storageManager)
    {
        // Uses the defaults: paths end in "/" and read-only volumes are dropped.
        return getStoragePath(storageManager, true);
    }

    /**
     * @return String[], 0 sdcard, 1 internal sdcard
     */
    public static String[] getStoragePath(Object storageManager, boolean separator)
    {
        return getStoragePath(storageManager, separator, true);
    }

    /**
     * Returns a two-element array: [0] is a removable volume, [1] a non-removable one, and either
     * may be null. On API 14 and later the volume list and each volume's getPath and isRemovable
     * are read by reflection. When several volumes share a kind, the last one in the list wins.
     */
    public static String[] getStoragePath(Object storageManager, boolean separator, boolean isNeedWritePath)
    {
        /*
         * 使用StorageManager获取存储路径
         */
        String sdcard = null;
        String internalSdcard = null;

        if (isICSOrAbove())
        {
            if (storageManager != null)
            {
                Object[] svArray = ReflectUtils.invokeMethod(Object[].class, storageManager.getClass(), "getVolumeList", null, storageManager, null);
                if (svArray != null)
                {
                    for (int i = 0; i < svArray.length; i++)
                    {
                        String path = ReflectUtils.invokeMethod(String.class, svArray[i].getClass(), "getPath", null, svArray[i], null);
                        
                        //redmi note1s 有 /storage/sdcard1 [ExternalStorage] 但是只读
                        if (isNeedWritePath && !FileUtils.isWriteable(path))
                        {
                            LogUtils.w("path read only:"+path);
                        }
                        else{
                            LogUtils.i("path:"+path);
                            Boolean isRemovable = ReflectUtils.invokeMethod(boolean.class, svArray[i].getClass(), "isRemovable", null,svArray[i],null);
                            if (isRemovable)
                            {
                                sdcard =path+ (separator == true ? "/" : "");
                            }
                            else
                            {
                                internalSdcard = path+ (separator == true ? "/" : "");
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Below API 14 only the primary external root is considered, and it is dropped if it
            // is not writable or SystemUtils.getAvailableSpace reports less than 1024; the
            // internal slot stays null.
            if (SystemUtils.isExternalStorageMounted())
            {
                sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + (separator == true ? "/" : "");
                if (!StringUtils.isEmpty(sdcard) && (!FileUtils.isWriteable(sdcard) || SystemUtils.getAvailableSpace(sdcard) < 1024))
                {
                    sdcard = null;
                }
            }
        }

        LogUtils.i("sdcardPath:"+sdcard);
        LogUtils.i("internalPath:"+internalSdcard);

        return new String[]
        { sdcard, internalSdcard };
    }

    /**
     * Any exception while reading the SDK level leaves the result false.
     */
    public final static boolean isICSOrAbove()
    {
        boolean ret = false;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                ret = true;
            }
        }
        catch (Exception e)
        {

        }
        return ret;
    }

    /**
     * On API 11 and later the platform answers; on API 7 and below the result is always true; API
     * levels 8 to 10 fall through both branches and get false.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageEmulated()
    {
        boolean emulated = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            /*
             * 优先判断是虚拟的还是真实的
             */
            emulated = Environment.isExternalStorageEmulated();
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
        {
            /*
             * 2.1 及以下版本视为虚拟外存
             */
            emulated = true;
        }
        return emulated;
    }

    /**
     * Storage root chosen by initExternalStorageDir, with a trailing slash. It stays null until
     * that method runs, and every FILE_DIR_MARKET* path is built under it.
     */
    private static String sExternalStoragePath = null;

    // 市场下载缓存路径
    public static final String MARKET_FOLDER_NAME = "/azplay/";
    public static final String OLD_MARKET_FOLDER_NAME = "/gomarket/";

    // 下载路径
    private static String FILE_DIR_MARKET_DOWNLOAD = null;
    // 截屏路径
    private static String FILE_DIR_MARKET_SCREEN = null;
    // 缓存路径
    private static String FILE_DIR_MARKET_CACHE = null;
    // 管理路径
    private static String FILE_DIR_MARKET_MANAGE = null;
    // 日志目录
    private static String FILE_DIR_MARKET_LOG = null;
    // 目录根
    private static String FILE_DIR_MARKET = null;
    // 皮肤下载路径
    private static String FILE_DIR_MARKET_SKIN = null;

}
