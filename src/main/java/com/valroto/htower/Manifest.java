/*
 * Declares permission name constants as string fields, grouped in a nested class so code can refer
 * to them as Manifest.permission fields instead of repeating the literals.
 */
package com.valroto.htower;

public final class Manifest { 
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="cn.galvevio.youxi.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="cn.galvevio.youxi.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="cn.galvevio.youxi.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
