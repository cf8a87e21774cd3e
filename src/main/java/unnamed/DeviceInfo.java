/*
 * Reads device facts: the supported CPU ABIs as a bit mask, the SIM serial, the external storage
 * state, the free bytes at a path, the screen size and a ROM version string. Hidden system
 * properties are read by reflection through getSystemProperty, which returns null on any failure;
 * callers fall back or treat null as absent. Most methods log and swallow exceptions, returning a
 * neutral value such as 0, -1, null or an empty string.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class DeviceInfo
{

    /**
     * Shared across calls of getAvailableBytes: created on the first call and pointed at the new
     * path with restat afterward.
     */
    private static StatFs statFs = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getCpuAbiFlags() {
        boolean isLollipopOrBetter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        int flags = 0;

        if (isLollipopOrBetter) {
            String[] abis = Build.SUPPORTED_ABIS;

            if (abis != null) {
                for (String abi : abis) {
                    flags |= abiToFlag(abi);
                }
            }

            // A zero mask, as when no entry in the supported-ABI list is known, falls through to
            // the older property lookup. Example: {"arm64-v8a", "armeabi-v7a", "armeabi"} gives 16
            // | 2 | 1 = 19 and returns here.
            if (flags > 0) {
                return flags;
            }
        }

        String abi = getSystemProperty("ro.product.cpu.abi");
        String abi2 = getSystemProperty("ro.product.cpu.abi2");

        flags |= abiToFlag(abi) | abiToFlag(abi2);

        return flags;
    }

    /**
     * Maps each known ABI name to one distinct bit; null, empty or unknown names give 0 and so add
     * nothing to the mask.
     */
    private static int abiToFlag(String abi) {
        int flag = 0;
        if (!TextUtils.isEmpty(abi)) {
            if ("armeabi".equals(abi)) {
                flag = 1;
            } else if ("armeabi-v7a".equals(abi)) {
                flag = 2;
            } else if ("arm64-v8a".equals(abi)) {
                flag = 16;
            } else if ("x86".equals(abi)) {
                flag = 4;
            } else if ("x86_64".equals(abi)) {
                flag = 32;
            } else if ("mips".equals(abi)) {
                flag = 8;
            } else if ("mips64".equals(abi)) {
                flag = 64;
            }
        }
        return flag;
    }

    private static String getSystemProperty(String key) {
        String value = null;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", new Class[]{String.class});
            // The method is static, so the receiver is null; any failure in the lookup or the
            // invoke leaves value null.
            value = getMethod.invoke(null, new Object[]{key}).toString();
        } catch (ClassNotFoundException e) {
            AnzhiLog.exception(e);
        } catch (SecurityException e) {
            AnzhiLog.exception(e);
        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
        }
        return value;
    }

    public static String getSimSerial(Context ctx) {
        try {
            if (ctx != null) {
                TelephonyManager telephonyManager = ((TelephonyManager) ctx
                        .getSystemService(Context.TELEPHONY_SERVICE));
                return telephonyManager.getSimSerialNumber();
            }
        } catch (Exception e) {
            AnzhiLog.exception(e);
        }
        return null;
    }


    /**
     * 外部存储器是否准备好
     */
    public static boolean isSdCardMounted() {
        boolean ret = false;
        try {
            // Only the fully mounted state counts; read-only or absent storage gives false.
            ret = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes(String path) {
        long size = -1;
        if (path != null) {
            try {
                if (statFs == null) {
                    statFs = new StatFs(path);
                } else {
                    statFs.restat(path);
                }
                long availableBlocks = statFs.getAvailableBlocks();
                long blockSize = statFs.getBlockSize();
                // Example: 1000 available blocks of 4096 bytes give 4096000. The result stays -1
                // when path is null or the stat fails.
                size = availableBlocks * blockSize;
            } catch (Exception e) {
                AnzhiLog.exception(e);
            }
        }
        return size;
    }

    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Index 0 holds the width and index 1 the height; both remain 0 if reading the display
        // fails.
        int[] size = new int[2];
        try {
            size[0] = wm.getDefaultDisplay().getWidth();
            size[1] = wm.getDefaultDisplay().getHeight();
        } catch (Exception ex) {

        }
        return size;
    }

    // modversion=ro.modversion
    // display.id=ro.build.display.id
    public static String getRomVersion() {
        String result = "";
        try {
            String modVersion = getSystemProperty("ro.modversion");
            String displayId = getSystemProperty("ro.build.display.id");
            if (modVersion != null && !modVersion.equals("")) {
                result = modVersion;
            }

            // Checked after modVersion, so a non-empty display id wins; with neither set the
            // result is "".
            if (displayId != null && !displayId.equals("")) {
                result = displayId;
            }

        } catch (Throwable tr) {
            AnzhiLog.exception(tr);
        }
        return result;
    }

}
