/*
 * Shows a device's error log in a list by requesting it over the Bluetooth LE link and parsing the
 * replies that arrive as broadcasts. The read menu item calls readLog, which resets all counters
 * and buffers, adds a "Start of Logs" row and sends the first request through the monitor screen;
 * with SampleData.useSampleData set, doSample fills the list from sample data instead. The
 * receiver acts only after readLog sets openToReceive, and ConfigManager.readLogFromSystem chooses
 * one of two paths. One path buffers register replies, checks them by CRC and splits them into
 * 18-byte records; the other gathers hex text per request until an end marker. Parsed DeviceLog
 * rows go to DeviceLogAdapter, and running power and safety error counts are kept alongside.
 */
package com.hz.iriszhao.nxtool;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogActivity extends AppCompatActivity {
    public static final String FROM_LOG_ACTIVITY = "from log activity";
    private static final String TAG = "LogActivity";
    /**
     * Marker text of 18 characters, the same size as one log record: the register path skips
     * records whose bytes start with it, and the text path treats its hex form inside tmp as the
     * end of the log.
     */
    private static final String END_MESSAGE = "*DELTA*ENERGY*LOG*";
    /**
     * Upper bound on requests in the text path: endMessageCounter (end markers before any data)
     * and dataCounter (records parsed) each stop the resend loop once they reach 120.
     */
    private final int End_MESSAGE_MAX = 120;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private DeviceLogAdapter deviceLogAdapter;

    MenuItem photosButton;
    MenuItem statisticButton;

    ProgressDialog progressDialog;
    Uri uri;
    MonitorActivity monitorActivity;
    /**
     * Request last built by readLog; the text path resends this same message to fetch each further
     * record.
     */
    private byte[] msg;
    /**
     * Count of each error name (err[0]) across the listed logs, built by setStatistics and cleared
     * before each read.
     */
    private Map<String, Integer> errorStatistics;
    /**
     * Hex text of the text-path reply gathered so far; emptied after each record or end marker is
     * handled.
     */
    String tmp = "";
    private int powerErrorCounter = 0;
    private int safetyErrorCounter = 0;

    /**
     * endMessageCounter counts end markers received before any record; dataGot records whether a
     * text-path record has been parsed, which decides whether a marker ends the read or triggers a
     * resend.
     */
    private int endMessageCounter = 0;
    private boolean dataGot = false;


    private static final int CAMERA_CAPTURE_DONE = 1024;


    /**
     * Gate for the receiver: set only by readLog and cleared in onResume, so replies arriving
     * before the user asks for a read are ignored.
     */
    private boolean openToReceive = false;
    int dataCounter = 0;
    /**
     * Raw bytes of the register-path reply collected across packets; the CRC check and record
     * split run on the whole buffer, not just the newest packet.
     */
    List<Byte> byteList = new ArrayList<>();
    /**
     * Second end condition for the text path, matched against tmp alongside the END_MESSAGE hex.
     */
    private static final String ALL_FF  = "FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
    /**
     * Number of 18-byte records completed in the register path, marker records included; reaching
     * 10 triggers the second request and reaching 20 the end row.
     */
    int parseCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Error Log");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.log_recycler_view);
        deviceLogAdapter = new DeviceLogAdapter();
        recyclerView.setAdapter(deviceLogAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(0));
        // Requests go out through the monitor screen's instance taken from its static field here;
        // readLog and the receiver both call sendMessage on it.
        monitorActivity = MonitorActivity.monitorActivity;

        errorStatistics = new HashMap<>();

        // Logs the hex form of the end marker, the same string the text path searches for in tmp.
        Log.e("END", MessageManager.byteArrayToHexString(END_MESSAGE.getBytes()));

        // Selects the register path: readLog picks its request and the receiver picks its parser
        // from this static flag.
        ConfigManager.readLogFromSystem = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onStop, whose try ignores the
        // exception thrown when it is not registered.
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());
        // Coming back to the screen stops handling replies until read is chosen again.
        openToReceive = false;
        Log.d(TAG, "On Resume.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log, menu);

        statisticButton = menu.findItem(R.id.detail_button);
        // Enabled only once setStatistics has filled the map; the item is hidden further down
        // either way.
        if (errorStatistics != null && errorStatistics.size() > 0) {
            statisticButton.setEnabled(true);
        } else {
            statisticButton.setEnabled(false);
        }



        photosButton = menu.findItem(R.id.photo_list_button);
        MenuItem mailButton = menu.findItem(R.id.mail_button);
        MenuItem photoButton = menu.findItem(R.id.camera_button);
        MenuItem rcdButton = menu.findItem(R.id.rcd_reset_button);

        // no need to use those buttons, make them invisible.
        photosButton.setVisible(false);
        mailButton.setVisible(false);
        photoButton.setVisible(false);
        rcdButton.setVisible(false);
        statisticButton.setVisible(false);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // Uses reflection to call the support MenuBuilder's hidden setOptionalIconsVisible so
        // overflow items show their icons; if the menu is another class or the call fails, the
        // menu opens without icons.
        if (menu != null && menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onMenuOpened(featureId, menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.read_log_button) {

            // Sample mode fills the list from SampleData without talking to a device.
            if (SampleData.useSampleData) {
                doSample();
            } else {
                readLog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Of these four actions the receiver handles only DATA_AVAILABLE; the others pass through
     * without effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    @Override
    protected void onStop() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
        super.onStop();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!openToReceive) {
                return;
            }
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {


                final byte[] data = intent.getByteArrayExtra("BYTE_DATA");

                // Keep-alive packets are dropped before any parsing.
                if (KeepAliveManager.ignorePinMessage(data)) {
                    return;
                }
                String str = MessageManager.byteArrayToHexString(data);

                Log.d(TAG + "logData", "data is:" + str);
                if (MessageManager.isRcdReset(data)) {
                    Log.d("RCD", str);
                    // An RCD reset reply reports its result in the second byte: 0x06 shows the
                    // success message and 0x15 the failure message; either way the packet goes no
                    // further.
                    if (data.length > 2 && data[1] == 0x06) {
                        SnackBarUtils.showSnakeBar(toolbar, getResources().getString(R.string.rcd_reset_success));
                    } else if (data.length > 2 && data[1] == 0x15) {
                        SnackBarUtils.showSnakeBar(toolbar, getResources().getString(R.string.rcd_reset_failed));
                    }
                    return;
                }

                // A packet flagged by check15 means the scan failed; it is reported and not
                // buffered.
                if (MessageManager.check15(data)) {
                    SnackBarUtils.showSnakeBar(toolbar, getResources().getString(R.string.scan_failed));
                    return;
                }
                // Text path: every packet's hex text is appended to tmp and handled below once a
                // short packet closes the message.
                if (!ConfigManager.readLogFromSystem) {
                    tmp += str;
                } else {
                    // Register path: every packet is buffered first, so a reply split over several
                    // packets is reassembled in byteList.
                    for (byte b : data) {
                        byteList.add(b);
                    }
                    // A packet of 3 to 19 bytes is taken as the last fragment, while packets of 20
                    // or more bytes are only buffered. E.g. fragments of 20, 20 and 9 bytes give a
                    // 49-byte buffer whose CRC is computed over the first 47 bytes.
                    if (data.length < 20 && data.length > 2) {
                        Byte[] tempBytes = byteList.toArray(new Byte[byteList.size()]);
                        // The CRC of all but the last two bytes must equal those two bytes, first
                        // CRC byte against the second-to-last. On a mismatch nothing is parsed and
                        // the buffer is kept, so the next short packet rechecks everything
                        // collected.
                        byte[] crc = ModbusMessageManager.generateCRC16(Arrays.copyOfRange(tempBytes, 0, tempBytes.length - 2));
                        if (crc[0] == tempBytes[tempBytes.length - 2] && crc[1] == tempBytes[tempBytes.length - 1]) { // only if CRC right
                            // the CRC is right; swap each byte pair into 18-byte log records
                            byte[] esiosByte = new byte[18];
                            int counter = 0;
                            // Data starts at index 7, and each pair is written swapped: bytes 7
                            // and 8 become esiosByte[1] and esiosByte[0]. With the 49-byte buffer,
                            // indices 7 to 46 give 20 pairs, enough for two full records; the last
                            // four bytes start a third record that this packet never completes.
                            for (int i = 7; i < tempBytes.length - 3; i += 2) {


                                esiosByte[counter] = tempBytes[i + 1];
                                counter++;
                                esiosByte[counter] = tempBytes[i];
                                counter++;


                                // Every nine pairs fill one record; the array is reused, so each
                                // record is parsed before the next pairs overwrite it.
                                if (counter >= 18) {
                                    parseCounter++;

                                    counter = 0;
                                    // Records that start with the marker text are counted but not
                                    // shown.
                                    if (!isDeltaEnergyLog(esiosByte)) {
                                        DeviceLog log = ModbusMessageManager.parseOneDeviceLog(esiosByte);
                                        powerErrorCounter += log.getPowerErrorNumber();
                                        safetyErrorCounter += log.getSafetyErrorNumber();
                                        deviceLogAdapter.addLog(log);
                                        deviceLogAdapter.notifyDataSetChanged();
                                    }
                                }


                            }
                            Log.d("logData", "count:" + deviceLogAdapter.getItemCount());
                            // After 10 records the buffer is reset and the second LOG_CMD register
                            // range is requested; parseCounter keeps counting, and reaching 20
                            // adds the end row.
                            if (parseCounter == 10) {
                                byteList = new ArrayList<>();
                                byte[] nextMessage = ModbusMessageManager.generateRegisterReadMessage(ModbusMessageManager.LOG_CMD[1][0], ModbusMessageManager.LOG_CMD[1][1]);
                                monitorActivity.sendMessage(nextMessage);
                            } else if (parseCounter == 20) {
                                deviceLogAdapter.addLog(new DeviceLog("End of Logs", new ArrayList<String[]>(), new ArrayList<String[]>(), ""));
                                deviceLogAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
                // Text path end of message: a packet whose hex text is under 40 characters closes
                // what tmp holds, which is either an end marker or one record.
                if (!ConfigManager.readLogFromSystem) {
                    if (str.length() < 40) {
                        if (tmp.contains(MessageManager.byteArrayToHexString(END_MESSAGE.getBytes())) ||
                                tmp.contains(ALL_FF)) {
                            tmp = "";
                            // With at least one record already shown, the marker ends the read and
                            // statistics are built.
                            if (dataGot) {
                                deviceLogAdapter.addLog(new DeviceLog("End of Logs", new ArrayList<String[]>(), new ArrayList<String[]>(), ""));
                                deviceLogAdapter.notifyDataSetChanged();
                                setStatistics();
                            } else {
                                // No record yet: the same request is resent, up to 120 times,
                                // before giving up with an end row.
                                endMessageCounter++;
                                Log.d(TAG, "endMessageCount:" + endMessageCounter);
                                if (endMessageCounter < End_MESSAGE_MAX) {
                                    monitorActivity.sendMessage(msg);
                                } else {
                                    deviceLogAdapter.addLog(new DeviceLog("End of Logs", new ArrayList<String[]>(), new ArrayList<String[]>(), ""));
                                    deviceLogAdapter.notifyDataSetChanged();
                                    parseCounter = 0;
                                }
                            }
                        } else {
                            // Each closed message is parsed as one DeviceLog; tmp is emptied and
                            // the request resent for the next record until 120 have been read.
                            dataGot = true;
                            List<String> logGrid = MessageManager.parseLog(tmp);
                            String log = "";
                            for (String oneRow : logGrid) {
                                log += oneRow;
                            }
                            DeviceLog deviceLog = MessageManager.parseDeviceLog(tmp);
                            powerErrorCounter += deviceLog.getPowerErrorNumber();
                            safetyErrorCounter += deviceLog.getSafetyErrorNumber();

                            deviceLogAdapter.addLog(deviceLog);
                            deviceLogAdapter.notifyDataSetChanged();
                            tmp = "";
                            dataCounter++;
                            if (dataCounter < End_MESSAGE_MAX) {
                                monitorActivity.sendMessage(msg);
                            } else {
                                deviceLogAdapter.addLog(new DeviceLog("End of Logs", new ArrayList<String[]>(), new ArrayList<String[]>(), ""));
                                deviceLogAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Starts a device read: opens the receiver gate, builds the request for the selected path, and
     * resets all per-read state, buffers and rows before the start row is added and the first
     * request is sent, so replies can't mix with a previous read.
     */
    private void readLog() {
        openToReceive = true;

        if (errorStatistics != null) {
            errorStatistics.clear();
        }

        // the command depends on where the log is read from
        if (!ConfigManager.readLogFromSystem) {
            msg = MessageManager.generateByteMessage("ReadLog");
        } else {
            msg = ModbusMessageManager.generateRegisterReadMessage(ModbusMessageManager.LOG_CMD[0][0], ModbusMessageManager.LOG_CMD[0][1]);
        }

        dataGot = false;
        parseCounter = 0;
        dataCounter = 0;
        endMessageCounter = 0;
        powerErrorCounter = 0;
        safetyErrorCounter = 0;
        deviceLogAdapter.clear();
        byteList.clear();
        deviceLogAdapter.addLog(new DeviceLog("Start of Logs", new ArrayList<String[]>(), new ArrayList<String[]>(), ""));
        deviceLogAdapter.notifyDataSetChanged();
        monitorActivity.sendMessage(msg);
    }

    /**
     * Tallies how often each error name (err[0]) occurs among the power and safety errors of every
     * row in the adapter, start and end rows included with their empty lists. E.g. two logs each
     * listing power error "X" and one listing safety error "X" give X with a count of 3.
     */
    private void setStatistics() {
        List<String[]> powerError = new ArrayList<>();
        List<String[]> safetyError = new ArrayList<>();
        for (int i = 0; i < deviceLogAdapter.getItemCount(); i++) {
            DeviceLog deviceLog = deviceLogAdapter.getLog(i);
            powerError = deviceLog.getPowerError();
            safetyError = deviceLog.getSafetyError();

            for (String[] err : powerError) {
                if (errorStatistics.containsKey(err[0])) {
                    errorStatistics.put(err[0], errorStatistics.get(err[0]) + 1);
                } else
                    errorStatistics.put(err[0], 1);
            }
            for (String[] err : safetyError) {
                if (errorStatistics.containsKey(err[0])) {
                    errorStatistics.put(err[0], errorStatistics.get(err[0]) + 1);
                } else
                    errorStatistics.put(err[0], 1);
            }

        }
        // The menu item stays null until the options menu has been created.
        if (statisticButton != null)
            statisticButton.setEnabled(true);

    }

    /**
     * Loads SampleData.logSampleList into the list, summing error counts and writing each row of
     * every log grid to logcat, then builds statistics; the list is not cleared first, so the
     * statistics also count any rows already shown.
     */
    private void doSample() {
        powerErrorCounter = 0;
        safetyErrorCounter = 0;
        // Cleared as in readLog, because setStatistics() only adds to existing counts.
        if (errorStatistics != null) {
            errorStatistics.clear();
        }

        List<DeviceLog> deviceLogList = SampleData.logSampleList;
        for (DeviceLog log : deviceLogList) {
            deviceLogAdapter.addLog(log);
            deviceLogAdapter.notifyDataSetChanged();
            powerErrorCounter += log.getPowerErrorNumber();
            safetyErrorCounter += log.getSafetyErrorNumber();

            for (String[] row : log.getLogGrid()) {
                String oneRow = "";
                for (String col : row) {
                    oneRow += col + " ";
                }
                Log.d("log_grid", oneRow + "\n");

            }
        }

        setStatistics();
    }

    /**
     * Returns true when the record's leading bytes equal the marker's bytes; the comparison covers
     * the shorter of the two lengths, 18 for both here.
     */
    private boolean isDeltaEnergyLog(byte[] esiosByte) {
        byte[] compare = END_MESSAGE.getBytes();
        for (int i = 0; i < compare.length && i < esiosByte.length; i++) {
            if (compare[i] != esiosByte[i])
                return false;
        }
        return true;
    }

    /**
     * Caches the views of one row; the fields are filled by onCreateViewHolder.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        TextView dateTextView;
        TextView typeTextView;
        TextView powerErrorTextView;
        TextView safetyErrorTextView;
        TextView powerCodeTextView;
        TextView safetyCodeTextView;
        LinearLayout powerLayout;
        LinearLayout safetyLayout;

        public MyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Backs the list with DeviceLog rows in insertion order; callers call notifyDataSetChanged
     * themselves after addLog or clear.
     */
    class DeviceLogAdapter extends RecyclerView.Adapter<MyHolder> {

        private ArrayList<DeviceLog> deviceLogs;

        public DeviceLogAdapter() {
            deviceLogs = new ArrayList<>();
        }

        /**
         * Skips a log already present by equals, so adding the same instance twice yields one row.
         */
        public void addLog(DeviceLog log) {
            if (!deviceLogs.contains(log)) {
                deviceLogs.add(log);
            }
        }

        public DeviceLog getLog(int position) {
            return deviceLogs.get(position);
        }

        public void clear() {
            deviceLogs.clear();
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(LogActivity.this).inflate(R.layout.item_log_list, parent, false);
            MyHolder holder = new MyHolder(view);
            holder.dateTextView = view.findViewById(R.id.date_text_view);
            holder.typeTextView = view.findViewById(R.id.type_text_view);
            holder.powerErrorTextView = view.findViewById(R.id.power_text_view);
            holder.safetyErrorTextView = view.findViewById(R.id.safety_text_view);
            holder.powerCodeTextView = view.findViewById(R.id.power_code_text_view);
            holder.safetyCodeTextView = view.findViewById(R.id.safety_code_text_view);
            holder.powerLayout = view.findViewById(R.id.power_layout);
            holder.safetyLayout = view.findViewById(R.id.safety_layout);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            DeviceLog log = deviceLogs.get(position);
            String rawDate = log.getDate().trim();
            // pad each date token to two digits and reorder them for display
            String[] tokens = rawDate.split(" ");
            // Up to six space-separated date tokens are each padded to two digits, and missing
            // ones stay "xx". E.g. "5 3 21 9 7 30" becomes "03/05/2021 09:07:30", with the second
            // token placed first.
            String[] items = new String[]{"xx", "xx", "xx", "xx", "xx", "xx"};
            int i = 0;
            for (String temp : tokens) {
                items[i] = temp;
                if (items[i].length() == 1)
                    items[i] = "0" + items[i];

                i++;
            }
            String date = items[1] + "/" + items[0] + "/20" + items[2] + " " + items[3] + ":" + items[4] + ":" + items[5];

            holder.dateTextView.setText(date);

            String type;
            // Only "normal operation" maps to on->off; every other type, start and end rows
            // included, shows off->on until overwritten below.
            if (log.getType().equals("normal operation"))
                type = "on->off";
            else
                type = "off->on";
            holder.typeTextView.setText(type);

            // Start and end rows show their label instead of the reformatted date, and no type.
            if (log.getDate().equals("Start of Logs") || log.getDate().equals("End of Logs")) {
                holder.dateTextView.setText(log.getDate());
                holder.typeTextView.setText("");
            }

            String powerErr = "";
            String powerErrCode = "";

            // Each error contributes its name (error[0]) and code (error[1]) on matching lines of
            // two views, joined by newlines.
            for (String[] error : log.getPowerError()) {
                if (powerErr.equals("")) {
                    powerErr += error[0];
                    powerErrCode += error[1];
                } else {
                    powerErr += "\n" + error[0];
                    powerErrCode += "\n" + error[1];
                }
            }

            String safetyErr = "";
            String safetyErrCode = "";
            for (String[] error : log.getSafetyError()) {
                if (safetyErr.equals("")) {
                    safetyErr += error[0];
                    safetyErrCode += error[1];
                } else {
                    safetyErr += "\n" + error[0];
                    safetyErrCode += "\n" + error[1];
                }
            }
            holder.powerErrorTextView.setText(powerErr);
            holder.safetyErrorTextView.setText(safetyErr);
            holder.powerCodeTextView.setText(powerErrCode);
            holder.safetyCodeTextView.setText(safetyErrCode);

            // A section with no errors is hidden; both states are set because rows are recycled.
            if (powerErr.trim().equals("")) {
                holder.powerLayout.setVisibility(View.GONE);
            } else {
                holder.powerLayout.setVisibility(View.VISIBLE);
            }

            if (safetyErr.trim().equals("")) {
                holder.safetyLayout.setVisibility(View.GONE);
            } else {
                holder.safetyLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return deviceLogs.size();
        }
    }
}
