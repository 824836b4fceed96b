/*
 * Sends a .bin firmware image to a device over BLE through MonitorActivity and shows the progress.
 * onCreate collects the .bin names, either from the app's assets or from HTTPComm through the
 * handler. onResume registers the broadcast receiver and starts the chain of version queries. The
 * upgrade button reads the chosen file and splits it into frames with ModbusMessageManager.
 * UpdateTimerTask then repeats the update request until the device accepts it, and startToUpdate
 * sends the frames one by one. The receiver moves messageIndex on each device reply and blockIndex
 * on each "write_down" broadcast, while ResendMessageTimerTask resends the current frame when
 * replies stop. In sample-data mode no device is used and SampleTextTimerTask only animates a fake
 * progress.
 */
package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks on the upgrade button through onClick, which checks the view id. The toolbar, the
 * back button and the file picker use their own anonymous listeners.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "UpdateActivity";
    LinearLayout fileLinearLayout;
    private boolean readFileFromCloud = false;

    private static final int TRANSFER_MODE_STABLE = 0;
    private static final int TRANSFER_MODE_CUSTOM = 1;
    private int longMessageInterval = 4;
    private int transferMode = TRANSFER_MODE_STABLE;

    Button backButton;
    Button upgradeButton;
    Button dropDownImage;
    TextView versionTextView;

    /**
     * One Timer is shared by UpdateTimerTask and ResendMessageTimerTask. A cancelled
     * java.util.Timer cannot schedule new tasks, so each phase cancels this one and replaces it
     * with a fresh Timer.
     */
    Timer messageTimer = new Timer();
    /**
     * False while the update request is being repeated, and true from startToUpdate on. It decides
     * whether a resume press resends the current frame or restarts the request phase.
     */
    boolean updateStarted = false;
    /**
     * Watchdog for ResendMessageTimerTask. Every received broadcast resets it to 10.
     */
    float counter = 10;
    int resendCounter = 0;
    boolean dropDown = false;
    boolean brokenPoint = false;

    private Toolbar toolbar;
    private TextView titleTextView;
    private TextView fileTextView;

    private List<String> fileNameList;
    SpinnerPopupWindow spinnerPopupWindow;
    MonitorActivity monitorActivity;
    private TextView pickTextView;
    /**
     * True while a transfer or the sample animation is running, and false while paused or idle.
     * The receiver ignores transfer replies while it is false.
     */
    private boolean enable = false;
    /**
     * Stays false for the first 500 ms after onResume, and the receiver drops every broadcast
     * until it turns true.
     */
    private boolean openToReceive = false;
    /**
     * Slots for the system, power and safety versions, filled in that order by the reply chain in
     * the receiver.
     */
    private String[] versionStringList = {"", "", ""};
    String sysVersion = "1.3.10";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.upgrade);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fileNameList = new ArrayList<>();
        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this);
        // Every message in this class is sent through this shared MonitorActivity instance.
        monitorActivity = MonitorActivity.monitorActivity;
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.upgrade);
        fileTextView = (TextView) findViewById(R.id.file_text_view);
        pickTextView = (TextView) findViewById(R.id.pick_text_view);
        versionTextView = (TextView) findViewById(R.id.version_text_view);

        setFileNameList();

        // The popup holds fileNameList and reports picks to itemClickListener. The handler's
        // FILE_LIST_READY case swaps in a new list later.
        spinnerPopupWindow = new SpinnerPopupWindow(this, fileNameList, itemClickListener);

        fileLinearLayout = (LinearLayout) findViewById(R.id.file_linear_layout);
        dropDownImage = (Button) findViewById(R.id.drop_down_image);
        backButton = (Button) findViewById(R.id.back_button);
        progressTextView = (TextView) findViewById(R.id.progress_text_view);
        timeTextView = (TextView) findViewById(R.id.time_text_view);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        surfaceView = (AnimationSurfaceView) findViewById(R.id.animation_surface_view);
        showWarningDialog();
        timeTextView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        binTextView = (TextView) findViewById(R.id.bin_text_view);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    private TextView progressTextView;
    private ProgressBar progressBar;
    private TextView timeTextView;
    private LinearLayout progressLayout;
    private AnimationSurfaceView surfaceView;
    private TextView binTextView;

    private static final int RESEND_LIMIT = 5;
    /**
     * Static, so a picked name stays in place for later instances of this activity. It is replaced
     * whenever an item is picked in the popup.
     */
    private static String FILE_NAME = "flashup_old.bin";
    public static final int BYTES_READY = 0;
    public static final int FILE_LIST_READY = 1;

    /**
     * Raw bytes of the chosen file. readFile fills it from the assets directly, and the
     * BYTES_READY case fills it with bytes posted to the handler.
     */
    byte[] buffer;
    byte[] updateMessage;

    /**
     * Output of generateBlockMessages with 192 as the block argument. The last entry is the one
     * the receiver checks with finalChecksumOK; every earlier entry is a frame to send.
     */
    List<byte[]> messageQueue;
    List<byte[][]> packageQueue;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the activity. handleMessage therefore runs there and may touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BYTES_READY:
                    buffer = (byte[])msg.obj;
                    Log.d(TAG, "bytes ready");
                    Log.d(TAG, "downloaded bytes len:"+buffer.length);
                    // Rebuilds the frames and the update request from the posted bytes, with the
                    // same 192 argument that onClick and startToUpdate use.
                    messageQueue = ModbusMessageManager.generateBlockMessages(buffer, buffer.length, 192);
                    updateMessage = ModbusMessageManager.generateUpdateRequestMessage(buffer.length);
                    Log.d(TAG, "update:"+MessageManager.byteArrayToHexString(updateMessage));
                    Log.d(TAG, "1st frame:"+MessageManager.byteArrayToHexString(messageQueue.get(0)));
                    Log.d(TAG, "last frame:"+MessageManager.byteArrayToHexString(messageQueue.get(messageQueue.size() - 2)));
                    Log.d(TAG, "checksum:"+MessageManager.byteArrayToHexString(messageQueue.get(messageQueue.size() - 1)));
                    break;
                case FILE_LIST_READY:
                    Log.d(TAG, "file list ready.");
                    fileNameList = (List<String>) msg.obj;
                    if (fileNameList != null && fileNameList.size() > 0)
                        Log.d(TAG, "file length is:" + fileNameList.size());
                    else
                        Log.e(TAG, "File Name List is Empty!");

                    // itemClickListener reads the fileNameList field, so picks resolve against
                    // this new list once the popup is refreshed.
                    spinnerPopupWindow.notifyDataSetChanged(fileNameList);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        openToReceive = false;
        if (!SampleData.useSampleData) {
            // Registered only when real device data is used. onStop undoes this under the same
            // condition.
            registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());
        }
        spinnerPopupWindow.setOnDismissListener(dismissListener);
        pickTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update passes the layout width as both width and height. For example, a 600 px
                // wide layout gives a 600 by 600 popup.
                spinnerPopupWindow.setWidth(fileLinearLayout.getWidth());
                spinnerPopupWindow.showAsDropDown(fileLinearLayout);
                spinnerPopupWindow.update(fileLinearLayout.getWidth(), fileLinearLayout.getWidth());
                rotateDropDownButton();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The 500 ms delay is what opens openToReceive. Each version reply triggers the next query
        // inside the receiver.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openToReceive = true;
                // starts the version query chain: system -> power -> safety -> bin check
                monitorActivity.sendMessage(MessageManager.generateByteMessage("SystemVersion"));
            }
        }, 500);
    }

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            rotateDropDownButton();
        }
    };

    /**
     * Called both when the popup opens and when it is dismissed, so the arrow alternates. The
     * rotation is preset to 180 or 360 before rotate_up plays, and fillAfter keeps the final
     * angle.
     */
    private void rotateDropDownButton() {
        Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_up);
        rotate.setFillAfter(true);
        if (dropDown)
            dropDownImage.setRotation(180);
        else
            dropDownImage.setRotation(360);
        dropDown = !dropDown;
        dropDownImage.startAnimation(rotate);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            spinnerPopupWindow.dismiss();
            pickTextView.setText(fileNameList.get(position));
            // Also stored in the static FILE_NAME, which is what onClick passes to readFile.
            FILE_NAME = fileNameList.get(position);
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar is shown first, but nothing else happens until a file has been
            // picked.
            if (pickTextView.getText().toString().equals(""))
                return;
            if (SampleData.useSampleData) {
                if (enable) {
                    if (sampleTimer != null)
                        sampleTimer.cancel();
                    upgradeButton.setText(R.string.resume);
                    surfaceView.stopAnimate();
                }
                else {
                    sampleTimer = new Timer();
                    sampleTimer.schedule(new SampleTextTimerTask(), 0, 80);
                    upgradeButton.setText(R.string.pause);
                    surfaceView.startAnimate();
                }
                // In sample mode each press toggles between running the fake progress and pausing
                // it.
                setEnable(!enable);
            }

            else {
                // Opened here as well, so transfer replies get through even if the button is
                // pressed within 500 ms of onResume.
                openToReceive = true;
                if (!updateStarted) {
                    messageIndex = 0;
                    // Cleared before the file is read, so UpdateTimerTask keeps sending the
                    // request until the acceptance reply sets the flag.
                    MonitorActivity.messageRespond = false;
                    readFile(FILE_NAME);
                    Log.d("modbus", "buffer len:" + buffer.length);
                    messageQueue = ModbusMessageManager.generateBlockMessages(buffer, buffer.length, 192);
                    updateMessage = ModbusMessageManager.generateUpdateRequestMessage(buffer.length);
                    Log.d("modbus", "update request:" + MessageManager.byteArrayToHexString(updateMessage));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressTextView.setText("Request update..");
                        }
                    });
                }
                // While running (enable true), a press pauses: the request or watchdog timer stops
                // and the button offers resume.
                if (enable) {
                    if (messageTimer != null)
                        messageTimer.cancel();
                    upgradeButton.setText(R.string.resume);
                }
                else {
                    if (!enable) {
                        if (messageTimer != null)
                            messageTimer.cancel();
                        messageTimer = new Timer();
                        // Resuming an accepted transfer sends the current frame again from byte 0
                        // and restarts the watchdog.
                        if (updateStarted) {
                            blockIndex = 0;
                            monitorActivity.sendLongMessage(messageQueue.get(messageIndex), blockIndex);
                            messageTimer.schedule(new ResendMessageTimerTask(), 0, 1);
                        }
                        else {
                            // Before acceptance the request repeats every 10 s. The first request
                            // waits 3 s when the file comes from the cloud, and goes out at once
                            // for an asset file.
                            if (readFileFromCloud)
                                messageTimer.schedule(new UpdateTimerTask(), 3000, 10000);
                            else
                                messageTimer.schedule(new UpdateTimerTask(), 0, 10000);
                        }
                        upgradeButton.setText(R.string.pause);
                    }
                }
                setEnable(!enable);
            }
        }
    }

    static int messageIndex;
    public static int blockIndex;
    static int messageLength;
    public static int microSec = 3;

    /**
     * Entered once the device accepts the update request, either from the receiver or from
     * UpdateTimerTask. It resets both indices, rebuilds the frames, sends frame 0 and starts the 1
     * ms watchdog.
     */
    private void startToUpdate() {
        Log.d("updatetest", "start to update");
        messageIndex = 0;
        blockIndex = 0;
        updateStarted = true;
        messageQueue = ModbusMessageManager.generateBlockMessages(buffer, buffer.length, 192);
        // The denominator for the progress text. A queue of 101 entries gives 100, so the frame
        // indices run from 0 to 99 against 100.
        messageLength = messageQueue.size() - 1;
        packageQueue = ModbusMessageManager.generateBlockMessagePackages(buffer, buffer.length, 192);
        Log.d("modbus", "last frame:"+MessageManager.byteArrayToHexString(messageQueue.get(messageQueue.size()-1)));
        Log.d("modbus", "last-1 frame:"+MessageManager.byteArrayToHexString(messageQueue.get(messageQueue.size()-2)));
        Log.d("modbus", "last-2 frame:"+MessageManager.byteArrayToHexString(messageQueue.get(messageQueue.size()-3)));
        counter = 10;
        if (messageTimer != null)
            messageTimer.cancel();
        messageTimer = new Timer();
        // Only the chunk at offset 0 is sent here. The later 20-byte chunks follow the
        // "write_down" broadcasts in the receiver.
        monitorActivity.sendLongMessage(messageQueue.get(messageIndex),0);
        messageTimer.schedule(new ResendMessageTimerTask(),0,1);
    }

    /**
     * Runs every 1 ms and adds 0.01 to counter each tick. Rising from 10 to past 14 takes about
     * 400 ticks, roughly 0.4 s without a reply, before the current frame is sent again.
     */
    private class ResendMessageTimerTask extends TimerTask {
        @Override
        public void run() {
            // counter is reset to 10 on every response; resend the current frame when it passes 14,
            // on the UI thread where the receiver moves messageIndex and blockIndex
            if (counter > 14) {
                // Reset before posting, so the next resend needs another full run of about 400
                // ticks.
                counter = 10;
                resendCounter++;
                Log.d(TAG, "ResendCounter:" + resendCounter);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blockIndex = 0;
                        monitorActivity.sendLongMessage(messageQueue.get(messageIndex), blockIndex);
                    }
                });
            }
            else
                counter+=0.01;
        }
    }

    int lastFrameIndex = 0;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!openToReceive)
                return;
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any incoming data, including version replies, resets the resend watchdog and the
                // resend count.
                resendCounter = 0;
                counter = 10;
                final byte[] msg = intent.getByteArrayExtra("BYTE_DATA");
                final String messageStr = MessageManager.byteArrayToHexString(msg);
                Log.d("modbus", "respond:" + MessageManager.byteArrayToHexString(msg));
                // Messages that KeepAliveManager.ignorePinMessage accepts stop here, after the
                // watchdog has already been reset.
                if (KeepAliveManager.ignorePinMessage(msg))
                    return;
                if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("SystemVersion"), msg)) {
                    // A reply shorter than 12 bytes, or with 0x15 in its second byte, is shown as
                    // N/A. Whatever it holds, the chain still moves on to the power version query.
                    if (msg.length < 12 || msg[1] == 0x15)
                        versionStringList[0] = "N/A";
                    else
                        versionStringList[0] = MessageManager.parseVersion(msg);
                    monitorActivity.sendMessage(MessageManager.generateByteMessage("PowerVersion"));
                }
                else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("PowerVersion"), msg)) {
                    if (msg.length < 12 || msg[1] == 0x15)
                        versionStringList[1] = "N/A";
                    else
                        versionStringList[1] = MessageManager.parseVersion(msg);
                    monitorActivity.sendMessage(MessageManager.generateByteMessage("SafetyVersion"));
                }
                else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("SafetyVersion"), msg)) {
                    if (msg.length < 12 || msg[1] == 0x15)
                        versionStringList[2] = "N/A";
                    else
                        versionStringList[2] = MessageManager.parseVersion(msg);
                    // Shows the three versions joined by underscores. For example, a short power
                    // reply gives "<system>_N/A_<safety>".
                    versionTextView.setText(versionStringList[0]+"_"+versionStringList[1]+"_"+versionStringList[2]);
                    monitorActivity.sendMessage(MessageManager.generateByteMessage("CheckBIN"));
                    sysVersion = versionStringList[0];
                }
                else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("CheckBIN"), msg)) {
                    // A content value of 1 means the device reports the bin as present. Any other
                    // value shows "Not exist."
                    if (MessageManager.getMessageContent(messageStr) == 1)
                        binTextView.setText("Exist already.");
                    else
                        binTextView.setText("Not exist.");
                    // CheckBIN is the last link of the version chain, and its reply never reaches
                    // the transfer logic below.
                    return;
                }

                // Version replies are handled even while paused, but transfer replies are dropped
                // unless enable is true.
                if (!enable)
                    return;
                // Only the device's acceptance of the update request, or a reply during the
                // transfer, counts as a response; a refused request is sent again by the timer.
                MonitorActivity.messageRespond = updateStarted || Arrays.equals(ModbusMessageManager.UPDATE_REQUEST_SUCCEED_ARRAY, msg);
                Log.d("modbus", "message " + messageIndex + " respond:" + MessageManager.byteArrayToHexString(msg));
                if (Arrays.equals(ModbusMessageManager.UPDATE_REQUEST_SUCCEED_ARRAY, msg))
                    startToUpdate();
                else {
                    // Any entry before the last is a plain frame, and its reply names the block
                    // the device has taken.
                    if (messageIndex < messageQueue.size() - 1) {
                        final int frameIndex = ModbusMessageManager.getBlockNumberOfResponse(msg);
                        // The block number comes from device bytes; frames outside 0..size()-2 are
                        // only logged, and the resend task then repeats the current frame.
                        if (frameIndex >= 0 && frameIndex < messageQueue.size() - 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressTextView.setText(frameIndex + "/" + messageLength);
                                    progressBar.setProgress(100 * frameIndex / messageLength);
                                }
                            });
                            // The next frame follows the block the device reported. For example, a
                            // reply naming block 7 sends frame 8. A reply naming size()-2 moves
                            // messageIndex to the last entry, whose reply then goes to the
                            // checksum branch.
                            messageIndex = frameIndex + 1;
                            blockIndex = 0;
                            monitorActivity.sendLongMessage(messageQueue.get(messageIndex), blockIndex);
                        } else {
                            Log.e("modbus", "FRAME INDEX ERROR WITH INDEX:" + frameIndex);
                        }
                    } else {
                        // The reply to the last entry decides the result. Both outcomes fill the
                        // bar to 100, and the watchdog timer is stopped.
                        if (ModbusMessageManager.finalChecksumOK(msg)) {
                            Log.d("modbus", "update ok");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressTextView.setText("OK");
                                    progressBar.setProgress(100);
                                }
                            });
                        } else {
                            Log.d("modbus", "update failed");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressTextView.setText("FAILED");
                                    progressBar.setProgress(100);
                                }
                            });
                        }
                        if (messageTimer != null)
                            messageTimer.cancel();
                    }
                }
            }
            else if ("write_down".equals(action)) {
                if (!updateStarted) {
                    Log.e("modbus", "UPDATE NOT STARTED IN BLOCK");
                    return;
                }
                // a 20-byte chunk was written; send the next one until the frame is complete
                blockIndex = Math.min(blockIndex + 20, messageQueue.get(messageIndex).length);
                // Worked example for a 45-byte frame: chunks start at offsets 0, 20 and 40. The
                // third write moves blockIndex to 45, which equals the length, so it resets to 0
                // and nothing more is sent until the next frame.
                if (blockIndex == messageQueue.get(messageIndex).length)
                    blockIndex = 0;
                else
                    monitorActivity.sendLongMessage(messageQueue.get(messageIndex), blockIndex);
            }
        }
    };

    /**
     * The connection actions also pass this filter, but onReceive only acts on
     * ACTION_DATA_AVAILABLE and "write_down", so those broadcasts do nothing.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("write_down");
        return intentFilter;
    }

    Timer sampleTimer = new Timer();

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ON destroy");
        super.onDestroy();
        // Only the timer for the active mode is cancelled, matching the mode that onClick used.
        if (SampleData.useSampleData) {
            if (sampleTimer != null)
                sampleTimer.cancel();
        }
        else {
            if (messageTimer != null)
                messageTimer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (SampleData.useSampleData)
            return;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and any exception here is dropped.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Tick counter for SampleTextTimerTask. It starts at 1 and is set back to 1 when the fake run
     * ends.
     */
    int start = 1;

    private void setFileNameList() {
        if (readFileFromCloud) {
            // fileNameList starts empty in onCreate, so in cloud mode the fetch always runs there.
            // The result reaches the handler's FILE_LIST_READY case.
            if (fileNameList == null || fileNameList.size() <= 0) {
                HTTPComm httpComm = new HTTPComm(this);
                httpComm.getFileList();
            }
        }
        else {
            AssetManager am = getAssets();
            // If listing the assets fails, the list stays empty and the picker shows nothing.
            String [] list = new String[0];
            try {
                list = am.list("");
            } catch (Exception e) {
            }
            for (String fn: list) {
                String temp = fn.trim();
                String [] nameParts = temp.split("\\.");
                // Keeps names whose text after the last dot is "bin", such as "a.bin". A name with
                // no dot counts only if it is exactly "bin". The trimmed name is tested, but the
                // name as listed is the one added.
                if (nameParts[nameParts.length-1].equals("bin"))
                    fileNameList.add(fn);
            }
        }
    }

    /**
     * In cloud mode buffer is emptied and the bytes are requested through HTTPComm. Asset mode
     * fills buffer synchronously before onClick builds the frames.
     */
    private void readFile(String fileName) {
        if (readFileFromCloud) {
            buffer = new byte[0];
            HTTPComm httpComm = new HTTPComm(this);
            httpComm.getFileBytes(fileName);
        }
        else {
            try (InputStream is = getResources().getAssets().open(fileName)) {
                // available() is taken as the whole file size for the buffer, and a single read
                // call fills it.
                int size = is.available();
                buffer = new byte[size];
                is.read(buffer);//读取文本所有字节
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every 80 ms in sample mode. Ticks 1 to 7 show "Reading file..", ticks 8 to 29 show
     * "Waiting for device..", and ticks 30 to 2078 count 0 to 2048. The next tick ends the run.
     */
    class SampleTextTimerTask extends TimerTask {
        @Override
        public void run() {
            if (start < 8) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressTextView.setText("Reading file..");
                    }
                });
                start++;
            }
            else {
                if (start < 30) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressTextView.setText("Waiting for device..");
                        }
                    });
                    start++;
                }
                else if (start <= 2078) {
                    if(start<=1){
                        SimpleDateFormat formatter   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());
//获取系统时间
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeTextView.setText(formatter.format(curDate));
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows start minus 30 against 2048. For example, start 1054 shows
                            // "1024/2048" and sets the bar to 50.
                            progressTextView.setText(start - 30 + "/" + 2048);
                            progressBar.setProgress((start - 30) * 100 / 2048);
                            if (start - 30 == 21)
                                Log.d("progress", "P:" + (start - 30) * 100 / 2048);
                        }
                    });
                    start++;
                }
                else {
                    SimpleDateFormat formatter   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
//获取系统时间
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressTextView.setText("Done");
                            timeTextView.setText(timeTextView.getText() + " -- " + formatter.format(curDate));
                            upgradeButton.setText(R.string.upgrade);
                            upgradeButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                        }
                    });
                    // Ending the run stops this task, resets the tick counter and flips enable
                    // back to false, so the next press starts a new run.
                    cancel();
                    start = 1;
                    setEnable(!enable);
                }
            }
        }
    }

    /**
     * Drives the request phase on messageTimer: it repeats the update request until updateStarted
     * or MonitorActivity.messageRespond becomes true.
     */
    class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // The update request is repeated every 10 s until the device accepts it;
            // MonitorActivity.messageRespond is cleared before the file is read in onClick and set
            // by the acceptance.
            if (!updateStarted && !MonitorActivity.messageRespond) {
                Log.d("modbus", "resend update request");
                updateStarted = false;
                // A null updateMessage is logged with buffer's length and nothing is sent on this
                // tick. The task stays scheduled and tries again 10 s later.
                if (updateMessage == null) {
                    Log.e("Bin_Len_Error", "Wrong Length:" + buffer.length);
                    return;
                }
                monitorActivity.sendMessage(updateMessage);
            }
            else {
                // Once the receiver's startToUpdate has set updateStarted, this task only cancels
                // itself. Otherwise an acceptance seen here starts the transfer on this timer
                // thread.
                if (updateStarted)
                    this.cancel();
                else {
                    this.cancel();
                    messageTimer.cancel();
                    messageTimer = null;
                    startToUpdate();
                }
            }
        }
    }

    private void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Shown once from onCreate. setCancelable(false) keeps the back key from closing it, so only
     * Ok dismisses it.
     */
    private void showWarningDialog() {
        AlertDialog dialog = new AlertDialog.Builder(UpdateActivity.this)
                .setTitle("")
                .setMessage(R.string.update_warning)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Expects exactly three dot-separated parts, and any other count returns silently. Each part
     * must be a decimal integer, or Integer.parseInt throws NumberFormatException.
     */
    private void showVersionDialog(String version) {
        String [] versionStringArray = version.split("\\.");
        if (versionStringArray.length != 3 )
            return;
        int [] versionIntArray = new int[3];
        versionIntArray[0] = Integer.parseInt(versionStringArray[0]);
        versionIntArray[1] = Integer.parseInt(versionStringArray[1]);
        versionIntArray[2] = Integer.parseInt(versionStringArray[2]);
        // Warns when the version is below 1.3.10. For example, 1.2.9 and 1.3.9 show the dialog,
        // while 1.3.10 and 2.0.0 do not.
        if (versionIntArray[0] < 1 ||
                (versionIntArray[0] == 1 && versionIntArray[1] < 3) ||
                (versionIntArray[0] == 1 && versionIntArray[1] == 3 && versionIntArray[2] < 10)) {
            new AlertDialog.Builder(UpdateActivity.this)
                    .setTitle("")
                    .setMessage("BLE update is not supported by the system version "+version+", please use RS485.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

}
