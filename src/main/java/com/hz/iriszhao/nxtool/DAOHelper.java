/*
 * Saves and reads integer lists per device and per day in the SQLite table testTable, keyed by mac
 * and date. Each list is stored in the val column as the JSON text {"YESTERDAY_POWER":[...]} and
 * comes back as a JSONArray. A write first checks whether the row exists, then updates or inserts
 * it inside one transaction.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAOHelper {
    private final static String TAG = "DAOHelper";
    public final static String YESTERDAY_POWER = "YESTERDAY_POWER";
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Every method reuses this field and overwrites it, so it holds only the last SQL text.
     */
    String query = "";

    public DAOHelper(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    public  void insertIntList(String mac, String date, List<Integer> intList) {
        Log.d(TAG,"insert data into sqlite DB.");
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        JSONObject jsonObject = new JSONObject();

        try {
            // If wrapping the list fails, the exception is printed and "{}" is still stored.
            jsonObject.put(YESTERDAY_POWER,new JSONArray(intList));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        String listString = jsonObject.toString();

        // Because (mac, date) is the primary key, at most one row matches, and an existing row is
        // overwritten instead of duplicated.
        if (idExist(mac,date)) {
            Log.d(TAG,"ID Exist");
            query = "update testTable set val=? where mac=? and date=?";
            db.execSQL(query, new Object[]{listString,mac,date});
        } else {
            Log.d(TAG,"ID NOT Exist");
            query = "insert into testTable(mac, date, val) " +
                    "values (?, ?, ?)";
            db.execSQL(query, new Object[]{mac,date, listString});
        }
        // Marking success before endTransaction commits the statement. The database is then
        // closed, so the next call must reopen it through dbHelper.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public  JSONArray readPowerData(String date) {
        db = dbHelper.getReadableDatabase();
        JSONArray jsonArray = new JSONArray();
        String sqliteData = "";
        String mac;
        // When there is no device address, or it is the sample address, a fixed sample mac is
        // queried instead.
        if (MonitorActivity.deviceAddress == null || MonitorActivity.deviceAddress.equals(SampleData.Sample_DEVICE_ADDRESS)) {
            mac = "24:84:09:80:16:00";
        } else {
            mac = MonitorActivity.deviceAddress;
        }
        query = "select val from testTable where mac=? and date=?";
        Cursor cursor = db.rawQuery(query,new String[]{ mac,date });
        // If several rows matched, the last one's value is kept; if none matched, sqliteData stays
        // "" and an empty array is returned.
        while (cursor.moveToNext()) {
            sqliteData = cursor.getString(0);
        }

        if (sqliteData.equals("")) {
            cursor.close();
            return jsonArray;
        }
        try {
            JSONObject jsonObject = new JSONObject(sqliteData);
            // optJSONArray yields null when the key is missing or its value is not an array, so
            // the result can be null. Text that cannot be parsed returns the empty array instead.
            jsonArray = jsonObject.optJSONArray(YESTERDAY_POWER);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cursor.close();
        return jsonArray;
    }

    public void showAll() {
        db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from testTable",null);
        Log.d(TAG,"show all, cursor:"+ cursor.getCount());
        // Logs every column of every row as name:value.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                Log.d(TAG, "sqlite: " + cursor.getColumnName(j)+ ":" + cursor.getString(j));
            }
        }
        cursor.close();
        db.close();
    }

    private  boolean idExist(String id, String date) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        query = "select * from testTable where mac=? and date=?";
        Cursor cursor = readableDatabase.rawQuery(query,new String[]{id,date});

        int count = cursor.getCount();
        cursor.close();

        // Counts the rows for this mac and date; with the composite primary key the count is 0 or
        // 1.
        return count > 0;
    }
}
