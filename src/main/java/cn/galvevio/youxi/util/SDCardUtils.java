/*
 * True only when external storage is mounted read-write; read-only or absent storage gives false.
 */
package cn.galvevio.youxi.util;

import android.os.Environment;

public class SDCardUtils {
    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
