/*
 * Lists nearby Bluetooth Low Energy devices and walks the user through connecting to one and
 * unlocking it with a code before MonitorActivity opens. A timed scan fills DeviceListAdapter from
 * the scan callback. Tapping a row binds BLEService, which connects and reports progress through
 * broadcasts; broadcastReceiver turns these into a choice of service and characteristics, a
 * serial-number request, a FirstLaunch request and finally the code prompt in verifyPWD.
 * Connection state lives in static fields (bleService, deviceAddress) and in halfSN, serialNumber
 * and openToReceive, so the steps select, bind, discover, read and verify must run in that order.
 * The screen also shows a clock, stores per-device aliases and avatar pictures, and checks the
 * app's store page for a newer version on a background thread.
 */
package com.hz.iriszhao.nxtool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is itself the click, touch and long-click listener for its views, so each handler
 * picks its branch from the view id or list position it receives.
 */
@SuppressLint("NewApi")
public class ScanActivity extends ListActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener {
    /**
     * Length of one scan window in milliseconds; scanForDevices schedules the stop this long after
     * each start.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final String CLICKED_ADDRESS = "clicked address";

    private static final String TAG = ScanActivity.class.getSimpleName();
    /**
     * Shares the value 1 with REQUEST_CODE_ACCESS_COARSE_LOCATION. verifyStoragePermissions passes
     * it as a permission request code, so those results arrive in the
     * REQUEST_CODE_ACCESS_COARSE_LOCATION case of onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    /**
     * Request code for the image picker; onActivityResult saves the chosen picture as the avatar
     * of clickedAddress.
     */
    private static final int REQUEST_CALL_ALUMB = 3;
    private static final int REQUEST_QR_CODE_SCAN = 10;

    //swipe refresh
    private SwipeRefreshLayout swipeRefreshLayout;
    //float button
    private FloatingActionButton floatButton, settingFab, testCaseFab, scanQRCodeFab;
    /**
     * True while the floating menu overlay is open; setFAB and a click on scan_layout both reset
     * it to false.
     */
    boolean floatButtonExpand = false;
    private CardView testCaseCardView, settingCardView, scanQRCodeCardView;
    //Buttons
    private Button settingButton, searchButton;
    //time text views
    private TextView timeTextView, dateTextView;
    private TextView amPmTextView;

    /**
     * Static handle to the live screen, assigned in onCreate so other classes can reach it.
     */
    public static ScanActivity scanActivity;
    /**
     * Address that serviceConnection passes to BLEService.connect once the bind completes, so it
     * must be set before bindService is called; bindServiceAndConnect keeps that order.
     */
    public static String deviceAddress;
    /**
     * Static, so one connection is shared across instances. onDestroy disconnects, closes and
     * nulls it, and onServiceDisconnected also nulls it.
     */
    private static BLEService bleService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a live binding and does so
     * once.
     */
    private Boolean serviceBinded = false;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Tracks a running scan so onListItemClick can stop it before connecting.
     */
    private boolean isScanning;
    private Handler handler;
    private InterceptLinearLayout scanLayout;
    private GuideDialog guideDialog;

    BluetoothGattService gattService;
    /**
     * Chosen during service discovery: replies arrive as notifications on this characteristic, and
     * sendMessage and sendLongMessage write to transCharacteristic.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic transCharacteristic;
    private String serialString = "";
    /**
     * Holds the previous reply packet. When a short packet ending in 0x03 arrives, it is appended
     * after this one to form the full serial-number reply.
     */
    private byte[] halfSN = new byte[]{};
    /**
     * Built from the joined reply packets; it becomes part of the device label passed to
     * MonitorActivity and the source of the unlock code.
     */
    public String serialNumber = "";      //full serial number
    private DAOHelper daoHelper;
    Dialog noServiceDialog, connectingDialog, updateDialog;
    /**
     * Refreshed from the "limit" setting on every onResume.
     */
    public static boolean limitMode = true;

    public static final String INTENT_SOURCE = "Intent Source";

    private static BluetoothDevice lastDevice;
    /**
     * The Message.what value checkLatestVersion sends and updateHandler checks for.
     */
    private static final int LATEST_VERSION = 20;

    /**
     * Runtime permissions that verifyStoragePermissions requests together in one batch when any of
     * them is missing.
     */
    private static String[] PERMISSIONS_NEEDED = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Views must be looked up before initButtons and setTimeTextView use them, and checkBluetooth
     * must set bluetoothAdapter before onResume calls isEnabled and starts a scan.
     * verifyStoragePermissions may also send the user to the location settings screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        handler = new Handler();
        initButtons();
        setTimeTextView();
        verifyStoragePermissions(this);
        checkBluetooth();
        scanActivity = this;
        getListView().setOnItemLongClickListener(this);
        daoHelper = new DAOHelper(this);
        scanLayout = (InterceptLinearLayout) findViewById(R.id.scan_layout);
        scanLayout.setOnClickListener(this);
        Log.d("path", "path:" + getApplicationContext().getExternalFilesDir(null).getPath());
        // Starts the store-page check on its own thread; any result arrives later through
        // updateHandler.
        checkLatestVersion();
        Log.d("110718","" + MessageManager.getMessageContentLong("02 06 01 0A 19 01 00 00 00 00 FA FF FF FF 00 00 03"));
    }

    /**
     * Restarts the scan each time the screen comes to the front. openToReceive is cleared so data
     * from an earlier connection is ignored, the receiver is registered (undone in onStop), a
     * fresh adapter replaces the list, and a new 10 s scan begins.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openToReceive = false;
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());

        CheckFirstManager.checkFirstToShowDialog(this, "first_scan", 1);
        setFAB();

        if (SettingsAttributesManager.getEnableDefaultFalse(getApplicationContext(), SettingsAttributesManager.SNACK_BAR_ENABLE)) {
            SnackBarUtils.showRandomSnackBarForScanActivity(getApplicationContext(), floatButton);
        }

        // Asks the system to turn Bluetooth on; the scan below starts without waiting for the
        // answer.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
        // A new adapter on every resume; onPause has already emptied the previous one.
        deviceListAdapter = new DeviceListAdapter();
        setListAdapter(deviceListAdapter);
        scanForDevices(true);
        floatButtonExpand = false;
        limitMode = SettingsAttributesManager.getEnable(this, "limit");
        KeepAliveManager.getInstance().changeStatus(1);

        // Drops any connection MonitorActivity still holds, so the next connection is made fresh
        // from this list.
        if (MonitorActivity.monitorActivity != null) {
            MonitorActivity.monitorActivity.disconnectBleService();
        }
    }

    /**
     * Stores the address first because serviceConnection reads deviceAddress when the bind
     * completes. BIND_AUTO_CREATE creates BLEService if needed, and the actual connect happens in
     * onServiceConnected.
     */
    private void bindServiceAndConnect(String address) {
        deviceAddress = address;
        Intent bindIntent = new Intent(this, BLEService.class);
        serviceBinded =  bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Returns the overlay to its collapsed state: the layout stops intercepting touches, becomes
     * fully opaque and unclickable, and the floating button gets a white close icon rotated 45
     * degrees and is hidden.
     */
    private void setFAB() {
        floatButtonExpand = false;
        scanLayout.setIntercept(false);
        scanLayout.setClickable(false);
        scanLayout.setAlpha(1.0f);

        floatButton = (FloatingActionButton) findViewById(R.id.float_button);
        Drawable drawable = getResources().getDrawable(R.drawable.close_icon);
        floatButton.setImageDrawable(ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(Color.WHITE)));
        floatButton.setRotation(45);
        floatButton.setVisibility(View.GONE);
    }

    /**
     * Both buttons use this activity for clicks and touches; onTouch changes only the search
     * button's tint.
     */
    private void initButtons() {
        settingButton = (Button) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(this);
        settingButton.setOnTouchListener(this);

        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        searchButton.setOnTouchListener(this);
    }

    private void testPost() {
        Log.d(TAG, "testPost()");
        try {
            URL url = new URL("http://upload-test.example/upload/list/uptest.txt");
            HttpURLConnection httpurl = (HttpURLConnection) url.openConnection();
            httpurl.setConnectTimeout(2000);
            httpurl.setReadTimeout(5000);
            httpurl.setDoOutput(true);
            httpurl.setRequestMethod("POST");
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            PrintWriter printWriter = new PrintWriter(httpurl.getOutputStream());
            DataOutputStream outputStream = new DataOutputStream(httpurl.getOutputStream());
            outputStream.write("sasasasasa".getBytes());
            outputStream.flush();
            int response = httpurl.getResponseCode();
            Log.d(TAG, "response code:" + response);
            Log.d(TAG, "url:" + url.toString());
            Log.d(TAG, "httpURL:" + httpurl.getURL().toString());

            if (response == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "inside it");
                InputStream is = httpurl.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                String str = "";
                while ((str = reader.readLine()) != null) {
                    stringBuilder.append(str);
                }
                String a = stringBuilder.toString();
                String b = URLDecoder.decode(is.toString(), "utf-8");
                Log.d(TAG, "is:" + a);
                is.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs only from onCreate, so the clock shows the time at which the screen was created.
     */
    private void setTimeTextView() {
        timeTextView = (TextView) findViewById(R.id.time_text_view);
        dateTextView = (TextView) findViewById(R.id.date_text_view);
        amPmTextView = (TextView) findViewById(R.id.am_pm_text_view);

        // The date view is a hidden way into MonitorActivity with SampleData. It is visible only
        // for the Developer app type, and its text is replaced with "Sample Entrance" at the end
        // of this method.
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SampleData.useSampleData = true;
                Intent intent = new Intent(ScanActivity.this, MonitorActivity.class);
                intent.putExtra("DEVICE_NAME", SampleData.Sample_DEVICE_NAME);
                intent.putExtra("DEVICE_ADDRESS", SampleData.Sample_DEVICE_ADDRESS);
                startActivity(intent);
            }
        });

        if (ConfigManager.appType == ConfigManager.AppType.Developer) {
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }

        String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Ang", "Sep", "Oct", "Nov", "Dec"};
        String dayOfWeek = "";
        String month = "";
        String day = "";
        String hour = "";
        String minute = "";
        String second = "";
        String year = "";
        String time = "";
        String date = "";
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7. Adding 6 and taking the remainder
        // mod 7 maps them to 0..6: Sunday gives 7 % 7 = 0 ("Sun") and Saturday gives 13 % 7 = 6
        // ("Sat").
        int dayOfWeekNumber = (calendar.get(Calendar.DAY_OF_WEEK) + 6) % 7;
        switch (dayOfWeekNumber) {
            case 0:
                dayOfWeek = "Sun";
                break;
            case 1:
                dayOfWeek = "Mon";
                break;
            case 2:
                dayOfWeek = "Tue";
                break;
            case 3:
                dayOfWeek = "Wed";
                break;
            case 4:
                dayOfWeek = "Thu";
                break;
            case 5:
                dayOfWeek = "Fri";
                break;
            case 6:
                dayOfWeek = "Sat";
                break;
        }
        // Calendar.MONTH counts from zero, which matches the array index; January is 0 and gives
        // "Jan".
        month = months[calendar.get(Calendar.MONTH)];
        day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        minute = String.valueOf(calendar.get(Calendar.MINUTE));
        second = String.valueOf(calendar.get(Calendar.SECOND));
        year = String.valueOf(calendar.get(Calendar.YEAR));
        if (month.length() <= 1) {
            month = "0" + month;
        }
        if (day.length() <= 1) {
            day = "0" + day;
        }
        // Pads single digits, so minute 5 becomes "05" and the clock reads "9:05" rather than
        // "9:5".
        if (minute.length() <= 1) {
            minute = "0" + minute;
        }
        if (second.length() <= 1) {
            second = "0" + second;
        }

        // 12-hour clock: 0 and 12 are shown as 12
        int hourOf12 = calendar.get(Calendar.HOUR_OF_DAY) % 12;
        hour = String.valueOf(hourOf12 == 0 ? 12 : hourOf12);
        // Hours 12 to 23 get the pm label. For example, 13:05 shows "1:05" pm and 00:30 shows
        // "12:30" am.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
            amPmTextView.setText(R.string.pm);
        } else {
            amPmTextView.setText(R.string.am);
        }

        // The clock view shows only hour and minute.
        time = hour + ":" + minute;
        date = dayOfWeek + ", " + month + " " + day + " " + year;

        timeTextView.setText(time);
        dateTextView.setText("Sample Entrance");
    }

    private static long getAvailableStorage(Context context) {
        String path = context.getExternalFilesDir(null).getPath();
        StatFs statFs = new StatFs(path);
        long availableBlocks = statFs.getAvailableBlocks();
        long size = statFs.getBlockSize();
        return availableBlocks * size;
    }

    /**
     * Handles the three views registered with this listener, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_button:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.search_button:
                //clear list first, then search again after destroyed
                deviceListAdapter.clear();
                // Calling onDestroy here unbinds and closes any BLEService connection, so the new
                // search starts from a disconnected state.
                ScanActivity.this.onDestroy();

                // Stopping and then starting gives a full new 10 s window, because
                // scanForDevices(true) also cancels the stop left pending by the earlier start.
                scanForDevices(false);
                scanForDevices(true);
                break;
            // A tap on the dimmed overlay collapses the floating menu and lets touches through to
            // the list again.
            case R.id.scan_layout:
                Log.d(TAG, "Main layout intercepted");
                scanLayout.setAlpha(1.0f);
                scanLayout.setClickable(false);
                scanLayout.setIntercept(false);
                floatButtonExpand = false;
                floatButton.setRotation(45);
                break;
        }
    }

    /**
     * Tints the search button red on press and white on release. Returning false lets the event
     * reach onClick as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.search_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                searchButton.setBackground(ImageUtils.tintDrawable(searchButton.getBackground(), ColorStateList.valueOf(Color.RED)));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                searchButton.setBackground(ImageUtils.tintDrawable(searchButton.getBackground(), ColorStateList.valueOf(Color.WHITE)));
            }
        }
        return false;
    }

    /**
     * Ends any previous connection through onDestroy, opens the receiver to device data, stops
     * scanning, and binds BLEService to the chosen address. It then shows a connecting dialog that
     * verifyPWD later dismisses.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        SampleData.useSampleData = false;
        onDestroy();
        // Must be true before the device starts replying, because ACTION_DATA_AVAILABLE is ignored
        // otherwise; verifyPWD clears it again.
        openToReceive = true;
        selectedDevice = deviceListAdapter.getDevice(position);
        if (selectedDevice == null) {
            return;
        }

        Log.d("trina_test", "clicked to connect " + selectedDevice.getAddress());

        // Scanning stops before the connection attempt; both this branch and scanForDevices(false)
        // clear isScanning.
        if (isScanning) {
            bluetoothAdapter.stopLeScan(scanCallBack);
            isScanning = false;
        }
        scanForDevices(false);
        if (MonitorActivity.monitorActivity != null) {
            // Resets MonitorActivity's received-data flag for the connection that is about to
            // start.
            MonitorActivity.dataGot = false;
        }

        bindServiceAndConnect(selectedDevice.getAddress());
        showConnectingDialog();
    }

    /**
     * Prompts for a 4-character code and opens the monitor only if it matches pwd, compared
     * case-insensitively after trimming the entry. openToReceive is cleared first, so no further
     * device data is handled while the prompt is open.
     */
    private void verifyPWD(final Intent intent, final String pwd) {
        openToReceive = false;
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setTextColor(getResources().getColor(R.color.grayPurple));
        // Limits typing to ASCII letters and digits.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        final Dialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.input_4_sn)
                .setView(editText)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnackBarUtils.showSnakeBar(floatButton, getResources().getString(R.string.verification_failed));
                        ScanActivity.this.onDestroy();
                    }
                })
                .show();

        // A back press or an outside tap cancels the dialog and is handled like the Cancel button:
        // a failure message, then the connection is torn down through onDestroy.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SnackBarUtils.showSnakeBar(floatButton, getResources().getString(R.string.verification_failed));
                ScanActivity.this.onDestroy();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks as soon as the text is exactly 4 characters long. With pwd "Ab3d", both
                // "ab3d" and "AB3D" are accepted; any other entry shows the failure message and
                // drops the connection.
                if(s.length() == 4) {
                    String input = editText.getText().toString().toLowerCase().trim();
                    if (!input.equals(pwd.toLowerCase())) {
                        SnackBarUtils.showSnakeBar(floatButton, getResources().getString(R.string.verification_failed));
                        ScanActivity.this.onDestroy();
                    } else {
                        // Opens MonitorActivity 150 ms later through the main handler, by which
                        // time the dialog below has been dismissed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        }, 150);
                    }
                    // dismiss() does not call the OnCancelListener, so closing the dialog here
                    // does not trigger the failure path set above.
                    dialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    private String getSeriesNumber(BluetoothDevice device) {
        if(device.getName() == null) {
            return null;
        }
        String deviceName = device.getName().trim();
        if(!deviceName.contains(":")) {
            return null;
        }
        String newName = deviceName.substring(deviceName.lastIndexOf(":")+1, deviceName.length());
        newName = newName.trim().toLowerCase();
        return newName;
    }

    /**
     * Keeps scanned devices in discovery order and draws one row per device. List changes are
     * posted to the UI thread and followed by notifyDataSetChanged.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private Set<String> addressSet;
        private int deviceCounter = 0;
        private Map<String, PercentPieView> pieViewMap;
        /**
         * Latest RSSI per trimmed MAC address, overwritten by each advertisement and read by
         * getView to choose the signal icon.
         */
        private Map<String, Integer> rssiMap;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            deviceCounter = 0;
            addressSet = new HashSet<>();
            pieViewMap = new HashMap<>();
            rssiMap = new HashMap<>();
        }

        /**
         * Detects duplicates with List.contains, which relies on BluetoothDevice.equals comparing
         * addresses. The add itself is posted to the UI thread, so a true result means the device
         * was queued, not that it is in the list yet.
         */
        public boolean addDevice(final BluetoothDevice device) {
            if (!devices.contains(device)) {
                ScanActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devices.add(device);
                        DeviceListAdapter.this.notifyDataSetChanged();
                    }
                });

                return true;
            }
            return false;
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        /**
         * Resets all collections and the counter together on the UI thread, so the row count and
         * the maps stay consistent with what the list shows.
         */
        public void clear() {
            ScanActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    devices.clear();
                    deviceCounter = 0;
                    addressSet.clear();
                    pieViewMap.clear();
                    rssiMap.clear();
                    DeviceListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * Called straight from the scan callback; the value is read the next time the row is
         * drawn.
         */
        public void putInRssiMap(String mac, int rssi) {
            rssiMap.put(mac, rssi);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call rather than reusing convertView, then fills in name,
         * alias mark, avatar, signal icon and last-connect age from the device and from stored
         * settings.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            view = LayoutInflater.from(ScanActivity.this).inflate(R.layout.item_device_list, parent, false);
            final BluetoothDevice device = devices.get(position);
            TextView deviceNameTextView;

            deviceNameTextView = (TextView) view.findViewById(R.id.device_name_text_view);
            final TextView macTextView = (TextView) view.findViewById(R.id.mac_text_view);
            TextView markTextView = (TextView) view.findViewById(R.id.mark_text_view);
            TextView lastConnectTextView = (TextView) view.findViewById(R.id.last_connect_text_view);
            LinearLayout connectLayout = (LinearLayout) view.findViewById(R.id.connect_layout);
            View signalView = view.findViewById(R.id.signal_view);
            final CircleImageView circleImageView = (CircleImageView) view.findViewById(R.id.circle_image_view);

            String alias = SettingsAttributesManager.getDeviceAlias(getApplicationContext(), device.getAddress().trim());
            // The "marked as" line appears only when a non-empty alias is stored for this address.
            if (!alias.equals("") && alias.length() > 0) {
                markTextView.setText(getString(R.string.marked_as) + " " + alias);
            }

            if (device.getName() != null) {
                String name = device.getName().trim();
                deviceNameTextView.setText(name);

                String address = "";
                if(device.getAddress() != null) {
                    address = device.getAddress().trim();
                }

                // A saved picture named "<address>.jpg" in the app's external files directory,
                // written by onActivityResult, takes priority over any generated avatar.
                if(new File(getApplicationContext().getExternalFilesDir(null).getPath() + "/" + address + ".jpg").exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(getApplicationContext().getExternalFilesDir(null).getPath() + "/" + address + ".jpg");
                    if (bitmap != null) {
                        circleImageView.setImageBitmap(bitmap);
                    }
                } else if(DeviceFilter.checkType(name) == DeviceFilter.TYPE_M5) {
                    if (!alias.equals("") && alias.length() > 0) {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, alias.substring(0, 1).toUpperCase(), getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    } else {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "M5", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    }
                } else if(DeviceFilter.checkType(name) == DeviceFilter.TYPE_M6) {
                    if (!alias.equals("") && alias.length() > 0) {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, alias.substring(0, 1).toUpperCase(), getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    } else {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "M6", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    }
                } else if(DeviceFilter.checkType(name) == DeviceFilter.TYPE_M8) {
                    if (!alias.equals("") && alias.length() > 0) {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, alias.substring(0, 1).toUpperCase(), getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    } else {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "M8", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    }
                } else if(DeviceFilter.checkType(name) == DeviceFilter.TYPE_CN) {
                    if (!alias.equals("") && alias.length() > 0) {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, alias.substring(0, 1).toUpperCase(), getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    } else {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "CN", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    }
                } else if(DeviceFilter.checkType(name) == DeviceFilter.TYPE_E30) {
                    if (!alias.equals("") && alias.length() > 0) {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, alias.substring(0, 1).toUpperCase(), getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    } else {
                        circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "E30", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                    }
                } else {
                    circleImageView.setImageBitmap(BitmapUtils.getNumberBitmap(100, "US", getResources().getColor(R.color.textColor), getResources().getColor(R.color.white)));
                }
            } else {
                deviceNameTextView.setText(R.string.unknown_device);
            }

            if (device.getAddress() != null) {
                final String address = device.getAddress().trim();
                // The signal icon is set only after the scan callback has recorded an RSSI for
                // this address.
                if (rssiMap.containsKey(address)) {
                    signalView.setBackground(checkSignal(rssiMap.get(address)));
                    }

                // Tapping the avatar remembers this address, so a picture picked afterwards is
                // saved under it.
                circleImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedAddress = address;
                    }
                });

                macTextView.setText(address);
                // A negative stored time means the device has never connected; otherwise the row
                // shows a relative age from calculateTimeDiff.
                if (SettingsAttributesManager.getLastConnectTime(getApplicationContext(), address) < 0) {
                    lastConnectTextView.setText(R.string.never);
                } else {
                    lastConnectTextView.setText(calculateTimeDiff(address));
                }
            }

            return view;
        }
    }

    class Test extends BmobObject {
        public String aa;
        public int bb;
    }

    private BluetoothDevice selectedDevice;

    String clickedAddress = "";

    /**
     * Finishes the activity when the phone lacks BLE or has no adapter. finish() does not stop
     * this method, so the adapter lookup still runs after the first check fails.
     */
    private void checkBluetooth() {
        //Check if BLE is available
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Runs once per advertisement, so the same device can be reported many times. With the filter
     * setting on, devices that DeviceFilter.lookup rejects by name are skipped entirely and get
     * neither a row nor an RSSI entry. Other devices are queued for the list and their RSSI is
     * stored.
     */
    private BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean filterEnable = SettingsAttributesManager.getEnable(getApplicationContext(), SettingsAttributesManager.FILTER_ENABLE);
            if (filterEnable && !DeviceFilter.lookup(device.getName())) {
                return;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceListAdapter.addDevice(device);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceListAdapter.addDevice(device);
                    }
                });
            }
            if (device.getAddress() != null) {
                deviceListAdapter.putInRssiMap(device.getAddress().trim(), rssi);
            }
        }
    };

    private void acquireLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "Location permission required", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }

        if (!isLocationEnable(this)) {
            setLocationService();
        }

    }

    /**
     * Handles results from the location settings screen and the image picker; the result code
     * decides whether anything changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // Reports whether at least one location provider is on after the user returns from the
            // settings screen.
            case REQUEST_CODE_LOCATION_SETTINGS:
                if(isLocationEnable(this)) {
                    Toast.makeText(this, "Location Permission Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Failed to Grant Location Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ENABLE_BT:
                // Cancelling the Bluetooth request closes the activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                    return;
                }

                break;
            case REQUEST_CALL_ALUMB:
                // resultCode 0 equals Activity.RESULT_CANCELED, so a closed picker changes
                // nothing. This early return also skips the super call at the end.
                if(resultCode == 0) {
                    return;
                }

                // Decodes the picked image, compresses it through ImageUtils, writes it as
                // "<clickedAddress>.jpg", copies it into the media store, and redraws the list so
                // getView loads it. Any failure is printed and the list stays as it was.
                try {
                    resultData.getFlags();

                    Uri uri = resultData.getData();
                    Bitmap bitmap = ImageUtils.getBitmapFormUri(getApplicationContext(), uri);
                    Bitmap compressedBitmap = ImageUtils.compressImage(bitmap);
                    File file = new File(getApplicationContext().getExternalFilesDir(null).getPath() + "/" + clickedAddress + ".jpg");
                    // try-with-resources closes the stream even when compress throws.
                    try (OutputStream outputStream = new FileOutputStream(file)) {
                        compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    }

                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceListAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                    break;
            }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Opens the system document picker for images. The result comes back to onActivityResult under
     * REQUEST_CALL_ALUMB, which names the saved file after clickedAddress, so an avatar tap should
     * happen first.
     */
    public void pickImageFromAlbum() {
        Intent chooseFileIntent = new Intent();
        chooseFileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        chooseFileIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        chooseFileIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        chooseFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(chooseFileIntent, REQUEST_CALL_ALUMB);
    }

    /**
     * Stops scanning and empties the list whenever the screen leaves the foreground; onResume
     * builds a new list and scans again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        scanForDevices(false);
        deviceListAdapter.clear();
    }

    /**
     * The stop runnable is posted with scanCallBack as its token, so
     * removeCallbacksAndMessages(scanCallBack) cancels a stop left from an earlier start. Starting
     * at 0 s and again at 4 s therefore stops at 14 s, not 10 s. A call with false stops at once
     * and leaves any pending stop in place.
     */
    private void scanForDevices(final boolean start) {
        if (start) {
            //stop scanning once the scan period is over

            handler.removeCallbacksAndMessages(scanCallBack);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    bluetoothAdapter.stopLeScan(scanCallBack);
                }
            }, scanCallBack, SystemClock.uptimeMillis() + SCAN_PERIOD);

            isScanning = true;
            bluetoothAdapter.startLeScan(scanCallBack);
        } else {
            isScanning = false;
            bluetoothAdapter.stopLeScan(scanCallBack);
        }
    }

    /**
     * Only logs the outcome. It checks grantResults[0] alone, which for the batch from
     * verifyStoragePermissions is the first permission in that request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("test", "Location Permission Granted\n");
                } else {
                    Log.d("test", "No Location Permission\n");
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True when either the network or the GPS location provider is enabled.
     */
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProvider || gpsProvider)
            return true;
        return false;
    }

    /**
     * Opens the system location settings; when the user returns, onActivityResult receives
     * REQUEST_CODE_LOCATION_SETTINGS.
     */
    private void setLocationService() {
        Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * Turns the stored connect time into a coarse age in one unit, each rounded down. A 5,400,000
     * ms gap is 5400 s, or 90 min, which passes the minutes test and gives 5400 / 3600 = "1h ago".
     * A 200,000 s gap is 55 h, which gives 55 / 24 = "2d ago".
     */
    private String calculateTimeDiff(String mac) {
        long lastLong = SettingsAttributesManager.getLastConnectTime(this, mac);
        Date connectedDate = new Date(lastLong);
        Date now = new Date(System.currentTimeMillis());
        long diff = now.getTime() - connectedDate.getTime();
        long timeDiffInSeconds = diff / 1000;
        if (timeDiffInSeconds < 60) {
            return String.valueOf(timeDiffInSeconds) + "s ago";
        } else if (timeDiffInSeconds / 60 < 60) {
            return String.valueOf(timeDiffInSeconds / 60) + "m ago";
        } else if (timeDiffInSeconds / 3600 < 24) {
            return String.valueOf(timeDiffInSeconds / 3600) + "h ago";
        } else {
            return String.valueOf(timeDiffInSeconds / 3600 / 24) + "d ago";
        }
    }

    /**
     * Static, so any Context can call it. TYPE_SYSTEM_ALERT lets the dialog appear above other
     * windows without an activity, which the platform allows only with the overlay permission.
     * Back and outside taps are disabled, so only Ok closes it.
     */
    public static void showConnectionBreakDialog(Context context) {
        Log.d("connection break", "in showConnectionBreakDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.connection_break);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Collects the entries of PERMISSIONS_NEEDED not yet granted and requests them in one call,
     * then opens location settings if no provider is on. Exceptions are printed and otherwise
     * ignored.
     */
    public void verifyStoragePermissions(Activity activity) {
        try {
            List<String> permissionsList = new ArrayList<String>();
            for (String permission : PERMISSIONS_NEEDED) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);
                }
            }

            if (permissionsList.size() > 0) {
                String permissions[] = new String[permissionsList.size()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = permissionsList.get(i);
                }
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_ENABLE_BT);
            }

            if (!isLocationEnable(this)) {
                setLocationService();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps RSSI in dBm to one of four icons, with inclusive lower bounds. -60 gives signal4, -65
     * gives signal3, -75 gives signal2, and -85 gives signal1.
     */
    private Drawable checkSignal(int signalStrength) {
        if (signalStrength >= -60) {
            return getResources().getDrawable(R.drawable.signal4);
        } else if (signalStrength >= -70) {
            return getResources().getDrawable(R.drawable.signal3);
        } else if (signalStrength >= -80) {
            return getResources().getDrawable(R.drawable.signal2);
        } else {
            return getResources().getDrawable(R.drawable.signal1);
        }
    }

    /**
     * The four actions that onReceive compares against; the strings here and there must stay
     * identical.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * Lets ACTION_DATA_AVAILABLE through only between a list click and the code prompt in
     * verifyPWD.
     */
    boolean openToReceive = false;
    boolean firstTimeLaunch = false;

    /**
     * Moves the connection forward on each broadcast. It is registered in onResume and
     * unregistered in onStop, so broadcasts sent while the screen is stopped are not seen.
     * onReceive runs on the main thread.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            byte[] broadcastData;

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("test", "ACTION_GATT_CONNECTED\n");
                // Saves the connect time for deviceAddress; getView later shows it as the row's
                // last-connect age.
                SettingsAttributesManager.setConnectOnceData(getApplicationContext(), deviceAddress, System.currentTimeMillis());
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d("test", "ACTION_GATT_DISCONNECTED\n");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d("test", "ACTION_GATT_SERVICES_DISCOVERED\n");
                List<BluetoothGattService> gattServiceList = bleService.getSupportedGattServices();
                Iterator<BluetoothGattService> iterator = gattServiceList.iterator();
                while (iterator.hasNext()) {
                    BluetoothGattService service = iterator.next();
                    Log.d("servicetest", "service id:" + service.getUuid().toString());
                }

                // Prefers the BLE_COMM_SERVICE_UNIQUE service and falls back to BLE_COMM_SERVICE.
                // Whichever is chosen must hold both a notify and a write characteristic;
                // otherwise the no-service dialog appears, and building it calls onPause, which
                // stops scanning and clears the list.
                if (bleService.containsService(GattAttributes.BLE_COMM_SERVICE_UNIQUE)) {
                    Log.d("servicetest", "contains service");

                    gattService = bleService.getBluetoothGattService(UUID.fromString(GattAttributes.BLE_COMM_SERVICE_UNIQUE));
                    List<BluetoothGattCharacteristic> gattCharacteristicList = gattService.getCharacteristics();
                    Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristicList.iterator();
                    while (characteristicIterator.hasNext()) {
                        BluetoothGattCharacteristic thisChar = characteristicIterator.next();
                        Log.d("servicetest", "char id:" + thisChar.getUuid().toString());
                    }

                    if (bleService.containsCharacteristic(gattService, GattAttributes.BLE_NOTIFY_CHARACTERISTIC_UNIQUE) && bleService.containsCharacteristic(gattService, GattAttributes.BLE_WRITE_CHARACTERISTIC_UNIQUE)) {
                        notifyCharacteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.BLE_NOTIFY_CHARACTERISTIC_UNIQUE));
                        transCharacteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.BLE_WRITE_CHARACTERISTIC_UNIQUE));

                        notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        transCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT | BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                        Log.d("bleservice", "contains char");
                    } else {
                        noServiceDialog = noServiceDialog();
                        noServiceDialog.show();
                    }
                } else if (bleService.containsService(GattAttributes.BLE_COMM_SERVICE)) {
                    gattService = bleService.getBluetoothGattService(UUID.fromString(GattAttributes.BLE_COMM_SERVICE));
                    if (bleService.containsCharacteristic(gattService, GattAttributes.BLE_NOTIFY_CHARACTERISTIC) && bleService.containsCharacteristic(gattService, GattAttributes.BLE_WRITE_CHARACTERISTIC)) {
                        notifyCharacteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.BLE_NOTIFY_CHARACTERISTIC));
                        transCharacteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.BLE_WRITE_CHARACTERISTIC));
                        notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        transCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT | BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    } else {
                        noServiceDialog = noServiceDialog();
                        noServiceDialog.show();
                    }
                } else {
                    noServiceDialog = noServiceDialog();
                    noServiceDialog.show();
                }

                // Enables notifications only when the chosen characteristic supports them, then
                // requests the serial number 200 ms later through a Handler on the main looper.
                if (notifyCharacteristic != null &&
                        (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    bleService.setCharacteristicNotification(notifyCharacteristic, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("trina_test", "Reading data after connect");
                            readSerialNumber();
                        }
                    }, 200);

                } else {
                    Log.e("test", "notifyCharacteristic not set");
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (!openToReceive) {
                    return;
                }
                broadcastData = intent.getByteArrayExtra("BYTE_DATA");

                String stringDataInHexFormat = MessageManager.byteArrayToHexString(broadcastData);
                // Replies are sorted in this order: the FirstLaunch answer, then a short packet
                // ending in 0x03, then anything else, which is kept as the first half. For
                // example, a 20-byte packet is stored in halfSN, and a following 8-byte packet
                // ending in 0x03 is appended to it, giving 28 bytes for getFullSerialNumber;
                // FirstLaunch is then requested.
                if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("FirstLaunch"), broadcastData)) {
                    int firstLaunchValue = MessageManager.getMessageContent(stringDataInHexFormat);
                    firstTimeLaunch = (firstLaunchValue == 0);
                    firstTimeLaunch = false;
                    Intent monitorIntent = new Intent(ScanActivity.this, MonitorActivity.class);

                    // Names shorter than 2 characters become "Unknown". Otherwise the label takes
                    // the first three characters for names containing "E30" and the first two for
                    // others, then ": " and the serial number.
                    if (selectedDevice.getName() == null || selectedDevice.getName().length() < 2) {
                        monitorIntent.putExtra("DEVICE_NAME", "Unknown");

                    } else {
                        if(selectedDevice.getName().contains("E30")) {
                            monitorIntent.putExtra("DEVICE_NAME", selectedDevice.getName().trim().substring(0, 3) + ": " + serialNumber);
                        } else {
                            monitorIntent.putExtra("DEVICE_NAME", selectedDevice.getName().trim().substring(0, 2) + ": " + serialNumber);
                        }
                    }

                    monitorIntent.putExtra("DEVICE_ADDRESS", selectedDevice.getAddress());
                    // The expected code comes from the serial number through getPWD.
                    verifyPWD(monitorIntent, getPWD(serialNumber));
                } else if (broadcastData.length < 20 && broadcastData[broadcastData.length -1] == 0x03) {
                    byte[] result = Arrays.copyOf(halfSN, halfSN.length + broadcastData.length);
                    System.arraycopy(broadcastData, 0, result, halfSN.length, broadcastData.length);
                    serialNumber = MessageManager.getFullSerialNumber(result);
                    Log.d(TAG, "data: " + serialNumber);
                    sendMessage(MessageManager.generateByteMessage("FirstLaunch"));
                } else {
                    halfSN = broadcastData;
                }

                Log.d(TAG, "data: " + stringDataInHexFormat);
            }
        }
    };

    /**
     * Takes the 4 characters that end 6 places before the end. For a 14-character serial, that is
     * indices 4 to 7. Serials shorter than 10 characters give an empty result, which no
     * 4-character entry can match.
     */
    private String getPWD(String serialNumber) {
        String pwd = "";
        if(serialNumber.length() >= 10) {
            for(int i = serialNumber.length() - 10; i < serialNumber.length() - 6; i++) {
                pwd += serialNumber.charAt(i);
            }
        }
        return pwd;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; the
     * empty catch absorbs that.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * This class also calls it directly to drop the current connection: it unbinds, disconnects,
     * closes and nulls bleService, and dismisses the no-service dialog. Each step is guarded, so
     * repeated calls do no extra work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (serviceBinded) {
            unbindService(serviceConnection);
            serviceBinded = false;
        }

        if (bleService != null) {
            bleService.disconnect();
            bleService.close();
            bleService = null;
        }

        if (noServiceDialog != null) {
            noServiceDialog.dismiss();
        }
    }

    /**
     * Returns the dialog without showing it; the caller shows it. The direct onPause call stops
     * scanning and empties the list.
     */
    private Dialog noServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("NO SERVICE");
        builder.setMessage("No service detected");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        onPause();
        return builder.create();
    }

    /**
     * Writes one whole message in a single write and forces the no-response write type, replacing
     * the type set during discovery. It does nothing until discovery has set gattService and
     * transCharacteristic and the service is bound.
     */
    public void sendMessage(byte[] message) {
        if (gattService == null || bleService == null) return;
        if (transCharacteristic != null) {
            transCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            transCharacteristic.setValue(message);
            bleService.writeCharacteristic(transCharacteristic);
            Log.d("20180412", "sending:" + MessageManager.byteArrayToHexString(message));
        }
    }

    /**
     * Writes one chunk of at most 20 bytes starting at index; the caller must advance index for
     * the next chunk. For a 45-byte message, index 20 writes bytes 20 to 39, and index 40 writes
     * the last 5. An index at or past the end writes nothing.
     */
    public void sendLongMessage(byte[] message, int index) {
        if (transCharacteristic == null) {
            Log.d("test", "NO SUCH CHARACTERISTIC\n");
            return;
        }
        if (index >= message.length) {
            return;
        }
        int endIndex = index + 20 > message.length ? message.length : index + 20;
        transCharacteristic.setValue(Arrays.copyOfRange(message, index, endIndex));
        bleService.writeCharacteristic(transCharacteristic);
    }

    /**
     * On bind, takes the service from the local binder and initializes it. If initialization
     * fails, the activity finishes, but the connect to deviceAddress below is still attempted.
     * Exceptions from connect are only printed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("test", "service connection part\n");
            bleService = ((BLEService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.d("test", "Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the selected device.
            try {
                bleService.connect(deviceAddress);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * Clears the previous serial before sending the request; the reply is assembled in the
     * ACTION_DATA_AVAILABLE branch of broadcastReceiver.
     */
    private void readSerialNumber() {
        serialString = "";
        serialNumber = "";
        sendMessage(MessageManager.generateByteMessage("SerialNumber"));
    }

    /**
     * Kept in a field so verifyPWD can dismiss it once the code prompt appears.
     */
    private void showConnectingDialog() {
        connectingDialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.connecting)
                .setMessage("")
                .show();
    }

    /**
     * Returns the shared static connection, which is null before a bind completes or after
     * onDestroy.
     */
    public BLEService getBleService() {
        return bleService;
    }

    public void ThreadTest() {
        timer.schedule(tt, 0, 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, 2000);
    }

    class TestTask extends TimerTask {
        int counter = 0;

        @Override
        public void run() {
            Log.d("threadtest", "" + counter);
            counter++;
        }
    }

    Timer timer = new Timer();
    TimerTask tt = new TestTask();

    /**
     * Fetches the app's store page on a new thread and finds the first line containing "Current
     * Version". It then cuts a 30-character window from that line joined to the next. If the
     * window splits on dots into three parts with a numeric middle, it trims to the text between
     * '>' and '<'. For example, "xx>1.2.3<yy" splits into "xx>1", "2" and "3<yy"; the start is 2 +
     * 1 = 3, the end is 1 + 4 + 1 + 2 = 8, giving "1.2.3".
     */
    public void checkLatestVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://play.google.com/store/apps/details?id=" + getPackageName());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setReadTimeout(8000);

                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    String verNeed = null;
                    while( (line = reader.readLine()) != null) {
                        if(line.contains("Current Version")) {
                            int startIndex = line.indexOf("Current Version");
                            verNeed = line + reader.readLine();
                            // Throws StringIndexOutOfBoundsException when the joined text is too
                            // short; the outer catch absorbs it, and no message is sent.
                            verNeed = verNeed.substring(startIndex + 50, startIndex + 80);
                            String[] verArray = verNeed.split("\\.");
                            if(verArray.length == 3) {
                                try {
                                    Integer.parseInt(verArray[1]);

                                    verNeed = verNeed.substring(verArray[0].lastIndexOf(">") + 1, verArray[2].indexOf("<") + verArray[0].length() + verArray[1].length() + 2);
                                } catch (NumberFormatException n) {
                                    n.printStackTrace();
                                }
                            }
                            break;
                        }

                    }

                    // verNeed is still null when the marker was not found; updateHandler ignores a
                    // null value.
                    Message message = new Message();
                    message.obj = verNeed;
                    message.what = LATEST_VERSION;
                    updateHandler.sendMessage(message);

                } catch (Exception e) {
                } finally {
                    if(urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    private String getVersionName() {
        String version_name = "";
        String pn = getPackageName();
        try {
            version_name = getPackageManager().getPackageInfo(pn, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_name;
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * It shows the update dialog whenever the fetched text differs from the installed versionName.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == LATEST_VERSION) {
                String verNeed = (String) msg.obj;
                if(verNeed != null && !verNeed.equals(getVersionName())) {
                    updateDialog = updateDialog(verNeed);
                    updateDialog.setCanceledOnTouchOutside(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog.show();
                        }
                    });

                }
            }
        }
    };

    private Dialog updateDialog(String verNeed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("New Version Available");
        builder.setMessage("Version " + verNeed + " available, Would you like to update it now?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = getPackageName();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("No", null);
        return builder.create();
    }

    private void addLastConnected() {
    }

    /**
     * Stores the trimmed text as the alias of the device's trimmed address and redraws the list,
     * so getView shows the mark and an alias-initial avatar. Returning true consumes the long
     * press, so onListItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        final BluetoothDevice device = deviceListAdapter.getDevice(position);
        final EditText editText = new EditText(this);
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle("Alias")
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsAttributesManager.setDeviceAlias(getApplicationContext(), device.getAddress().trim(), editText.getText().toString().trim());
                        deviceListAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }
}
