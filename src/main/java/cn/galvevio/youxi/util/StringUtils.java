/*
 * Treats null, empty and whitespace-only strings as blank.
 */
package cn.galvevio.youxi.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
