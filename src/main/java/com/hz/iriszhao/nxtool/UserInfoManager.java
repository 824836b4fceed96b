/*
 * Saves one UserInfo as a JSON string in a private SharedPreferences file and reads it back. Each
 * save replaces the single stored entry, and a read with nothing stored yields a freshly
 * constructed UserInfo.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

public class UserInfoManager {
    private static final String USER_INFO = "user info";
    private static final String USER_INFO_LIST = "user info list";
    private static final String TAG = UserInfoManager.class.getSimpleName();

    public static boolean setUserInfo(Context context, UserInfo userInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        // The null check runs first so equals is never called on null; a record with a null or
        // empty customer name is not written, and false is returned.
        if (userInfo.getCustomerName() == null || userInfo.getCustomerName().equals("")) return false;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String setInfo = gson.toJson(userInfo);
        editor.putString(USER_INFO_LIST, setInfo);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // true means the value was queued, not that it reached storage.
        editor.apply();
        Log.d(TAG, "UserInfo stored successful");
        return true;
    }

    public static UserInfo getUserInfo(Context context) {
        UserInfo userInfo = new UserInfo();
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        String getInfo = sharedPreferences.getString(USER_INFO_LIST, "");
        // The "" default stands for a missing key, giving a default UserInfo instead of parsing.
        if (getInfo.equals("")) return userInfo;
        else {
            Gson gson = new Gson();
            userInfo = gson.fromJson(getInfo, UserInfo.class);
            return userInfo;
        }
    }
}
