/*
 * Static helpers that keep the app's settings in private SharedPreferences, one file per group,
 * each named by a constant. The groups are on/off flags in the settings file, the customer URI,
 * per-MAC device URIs, device aliases keyed by URI, per-device connect counts and last connect
 * times, and the activation key and state. Each setter opens its file, writes one value and calls
 * apply, so the in-memory value changes at once and the disk write runs in the background. Some
 * constants serve as both a file name and a key inside that file, such as CUSTOMER_URI. It also
 * turns a string into a lowercase hex MD5 digest.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds no state; every method takes a Context and reopens the preferences file it needs.
 */
public class SettingsAttributesManager {

    private static final String SETTINGS = "settings";
    public static final String DEVICE_URI = "device_uri";
    public static final String CUSTOMER_URI = "customer_uri";
    public static final String DEVICE_ALIAS = "device_alias";
    public static final String CONNECT_COUNT = "connect_count";
    public static final String LAST_CONNECT_TIME = "last_connect_time";
    public static final String FILTER_ENABLE = "filter_enable";
    public static final String ARC_ENABLE = "arc_enable";
    public static final String DEBUG_ENABLE = "debug_enable";
    public static final String ACTIVATION = "activation";
    public static final String LIMIT = "limit";
    public static final String ACTIVE_STATE = "active_state";
    public static final String APP_KEY = "app_key";
    public static final String KEEP_CONNECTION_ENABLE = "keep_connection_enable";
    public static final String SNACK_BAR_ENABLE = "snack_bar_enable";
    public static final String ENABLE_PHOTO = "enable_photo";

    /**
     * Returns true for a key that has never been written. The same key read through this getter
     * and through getEnableDefaultFalse gives different answers until it is first set.
     */
    public static boolean getEnable(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(tag, true);
    }

    public static boolean getEnableDefaultFalse(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(tag, false);
    }


    /**
     * One writer serves both getters; apply returns without waiting for the disk, and a later read
     * in the same process already sees the new value.
     */
    public static void setEnable(Context context, String itemName, boolean enable) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(itemName, enable);
        editor.apply();
    }

    /**
     * Reads its own file, not the settings file; an unset URI comes back as the empty string.
     */
    public static String getCustomerUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CUSTOMER_URI, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CUSTOMER_URI, "");
    }


    public static void setCustomerUri(Context context, String uri) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CUSTOMER_URI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CUSTOMER_URI, uri);
        editor.apply();
    }

    /**
     * Aliases are keyed by device URI, one alias per URI; an unknown URI gives the empty string.
     */
    public static String getDeviceAlias(Context context, String uri) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_ALIAS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(uri, "");
    }

    public static void setDeviceAlias(Context context, String uri, String deviceAlias) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_ALIAS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(uri, deviceAlias);
        editor.apply();
    }

    public static String getDeviceUri(Context context, String macAddress) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_URI, Context.MODE_PRIVATE);
        return sharedPreferences.getString(macAddress, "");
    }

    public static void setDeviceUri(Context context, String macAddress, String uri) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_URI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(macAddress, uri);
        editor.apply();
    }

    /**
     * Clears the whole device file, dropping every MAC-to-URI mapping at once, not a single entry.
     */
    public static void clearDeviceUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_URI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public static void clearCustomerUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CUSTOMER_URI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public static int getDeviceCount(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONNECT_COUNT, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(tag, 0);
    }

    /**
     * Read-modify-write increment: a missing count reads as 0, so the first call for a tag stores
     * 1 and the second stores 2.
     */
    public static void setDeviceCount(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CONNECT_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(tag, getDeviceCount(context, tag) + 1);
        editor.apply();
    }

    public static long getLastConnectTime(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LAST_CONNECT_TIME, Context.MODE_PRIVATE);
        // A result of -1 means no time has been stored for this tag.
        return sharedPreferences.getLong(tag, -1);
    }

    public static void setLastConnectTime(Context context, String tag, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LAST_CONNECT_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(tag, time);
        editor.apply();
    }

    /**
     * Records one connection by first increasing the tag's count and then storing the given time;
     * both use the same tag as key, each in its own file.
     */
    public static void setConnectOnceData(Context context, String tag, long time) {

        setDeviceCount(context, tag);
        setLastConnectTime(context, tag, time);
    }

    /**
     * The key and the active state share the activation file but are separate values; storing a
     * key leaves the state unchanged.
     */
    public static String getAppKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTIVATION, Context.MODE_PRIVATE);
        return sharedPreferences.getString(APP_KEY, "");
    }

    public static void setAppKey(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTIVATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_KEY, key);
        editor.apply();
    }

    /**
     * Defaults to false, so the app reads as not active until setActiveState(true) has been
     * called.
     */
    public static boolean getActiveState(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTIVATION, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ACTIVE_STATE, false);
    }

    public static void setActiveState(Context context, boolean state) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTIVATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ACTIVE_STATE, state);
        editor.apply();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, two per digest byte, or the empty string if MD5 is unavailable.
     */
    public static String getMD5ForString(String string) {

        String md5;
        try {
            //创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            //计算后获得字节数组
            byte[] bytes = md.digest(string.getBytes());

            //把数组每一字节（一个字节占八位）换成16进制连成md5字符串
            StringBuilder builder = new StringBuilder();

            for (byte aByte : bytes) {
                //把byte数据转换为正数
                int i = aByte;
                // Example: byte -1 becomes 255 and appends ff.
                if (i < 0) {
                    i += 256;
                }

                // Pads small values so every byte takes two characters: 10 appends 0 and then a,
                // giving 0a.
                if (i < 16) {
                    builder.append("0");
                }
                //通过toHexString方法转换为16进制
                builder.append(Integer.toHexString(i));

            }
            md5 = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = "";
        }
        return md5;

    }

}
