/*
 * Guesses root access from the file system.
 */
package cn.galvevio.youxi.util;

import java.io.File;

public class RootUtils {
    /** A phone is rooted when it holds a su binary. */
    public static boolean isRootSystem() {
        // Stops at the first of the three directories that holds su; if none does, the result is
        // false.
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
