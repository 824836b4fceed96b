/*
 * Drives the device screen: it reads yesterday's power history from the device, stores it in the
 * database and draws it, and it runs IV scans and fetches current errors, each as a chain of
 * requests and replies. Replies arrive as ACTION_DATA_AVAILABLE broadcasts and are joined into
 * whole frames by the receiver. handleFrame then matches each frame's command to choose the next
 * request, so a chain advances one reply at a time. Requests go out through ScanActivity, which
 * holds the link, and a static reference to the live screen lets DebugActivity and
 * KeepAliveManager send through it.
 */
package com.hz.iriszhao.nxtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen after the password: yesterday's power on page 1, the IV scan on page 2, and the menu
 * to every other screen. All traffic goes over the link ScanActivity opened.
 */
public class MonitorActivity extends AppCompatActivity {
    private static final String TAG = MonitorActivity.class.getSimpleName();
    /**
     * 192 slots of 5 minutes span 960 minutes, from 4:00 to 20:00.
     */
    private static final int SLOT_NUMBER = 192;
    /**
     * Minute of the day of slot 0, which is 4:00.
     */
    private static final int FIRST_SLOT_MINUTE = 240;

    /**
     * Set in onCreate and onResume; other screens send through it.
     */
    public static MonitorActivity monitorActivity;
    /**
     * Used as the key when the history is stored in the database.
     */
    public static String deviceAddress;
    /**
     * Static, so once yesterday's history has been read it is not read again on later resumes,
     * even by a new instance of this screen.
     */
    public static boolean dataGot = false;
    public static boolean messageRespond = false;

    private ImageView lockImageView;
    private ViewPager viewPager;
    private boolean viewPagerScrollable = true;
    private SliderView sliderView;
    private BrokenLineView brokenLineView;
    private PVsFragment pvsFragment;
    private DAOHelper daoHelper;

    /**
     * Bytes of the reply being assembled, each held as 0 to 255; emptied when a frame completes or
     * when the screen pauses.
     */
    private List<Integer> frame = new ArrayList<>();
    /**
     * Yesterday's power for each 5-minute slot, filled in by ReadHistory replies.
     */
    private List<Integer> powerList = new ArrayList<>();
    /**
     * Hex of each GetScanData1 reply of the current scan, parsed all together after every reply.
     */
    private List<String> ivFrames = new ArrayList<>();
    /**
     * Number of scan points from the PV1Length reply; the scan ends once this many have been read.
     */
    private int pvLength = 0;
    /**
     * Kept between the CurrentPowerError reply and the CurrentSafetyError reply so the dialog can
     * show both.
     */
    private List<String> currentPowerErrors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the charts read this while they are inflated
        monitorActivity = this;
        deviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        setContentView(R.layout.activity_monitor);
        daoHelper = new DAOHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("DEVICE_NAME"));
        setSupportActionBar(toolbar);

        lockImageView = findViewById(R.id.lock_image_view);
        sliderView = findViewById(R.id.slider_view);
        brokenLineView = findViewById(R.id.broken_line_view);
        setViewPager();

        pvsFragment = new PVsFragment();
        getFragmentManager().beginTransaction().add(R.id.pvs_layout, pvsFragment).commit();
        // Draws whatever history the database already holds, before any reply from the device.
        showPowerData();
    }

    /**
     * Both pages stand in the layout; the adapter only hands them to the pager.
     */
    private void setViewPager() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page for each child laid out inside the pager.
                return viewPager.getChildCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Returns the existing child without adding it, since it is already in the
                // container.
                return container.getChildAt(position);
            }

            // Left empty so that pages are never removed from the layout.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so while scrolling is off a swipe never turns
                // the page.
                return !viewPagerScrollable;
            }
        });
        LinearLayout dotLayout = findViewById(R.id.dot_layout);
        viewPager.addOnPageChangeListener(new ViewPagerIndicator(this, viewPager, dotLayout, viewPager.getChildCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        monitorActivity = this;
        registerReceiver(broadcastReceiver, new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));
        // In sample mode nothing is sent to the device, so neither keep-alive nor the history read
        // starts.
        if (SampleData.useSampleData) {
            return;
        }
        if (SettingsAttributesManager.getEnable(this, SettingsAttributesManager.KEEP_CONNECTION_ENABLE)) {
            // changeStatus(0) starts the periodic keep-alive.
            KeepAliveManager.getInstance().changeStatus(0);
        }
        if (!dataGot) {
            // The history chain starts only if no earlier run completed it.
            readYesterdayPower();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // Drops a partly assembled reply, since the rest of it may arrive while no receiver is
        // registered; a stale head would otherwise be joined to the next reply.
        frame.clear();
    }

    public void sendMessage(byte[] message) {
        // Dropped silently in sample mode or when the scan screen, which holds the link, is gone.
        if (!SampleData.useSampleData && ScanActivity.scanActivity != null) {
            ScanActivity.scanActivity.sendMessage(message);
        }
    }

    public void sendLongMessage(byte[] message, int index) {
        if (!SampleData.useSampleData && ScanActivity.scanActivity != null) {
            ScanActivity.scanActivity.sendLongMessage(message, index);
        }
    }

    public void disconnectBleService() {
        if (ScanActivity.scanActivity != null && ScanActivity.scanActivity.getBleService() != null) {
            ScanActivity.scanActivity.getBleService().disconnect();
        }
    }

    public void setLockImageView(int drawable) {
        lockImageView.setImageResource(drawable);
    }

    public void setViewPagerScrollable(boolean scrollable) {
        viewPagerScrollable = scrollable;
        // Also stops parent views from taking the pager's touches while scrolling is off.
        viewPager.requestDisallowInterceptTouchEvent(!scrollable);
    }

    private void readYesterdayPower() {
        // A fresh list of 192 zeros, so slots the device never reports stay at 0 when stored.
        powerList = new ArrayList<>();
        for (int i = 0; i < SLOT_NUMBER; i++) {
            powerList.add(0);
        }
        // Starts the history chain; handleFrame answers the reply to this with ReadHistory.
        sendMessage(MessageManager.generateByteMessage("WriteHistoryDate", DateEntity.getYesterdayDateEntity().toIntArray()));
    }

    private List<Integer> readPowerData() {
        JSONArray array = daoHelper.readPowerData(DateEntity.getYesterdayDateEntity().toString());
        List<Integer> list = new ArrayList<>();
        // With no stored row the array is null and the list stays empty; optInt turns entries that
        // are not numbers into 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    private void showPowerData() {
        List<Integer> list = readPowerData();
        sliderView.setDataArrayList(list);
        brokenLineView.setDataArrayList(list);
        brokenLineView.setTop(list);
        sliderView.invalidate();
        brokenLineView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_monitor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.iv_scan_item:
                // Points of a previous scan are dropped so they are not parsed together with the
                // new scan's replies.
                ivFrames.clear();
                sendMessage(MessageManager.generateByteMessage("Scan"));
                break;
            case R.id.current_error_item:
                sendMessage(MessageManager.generateByteMessage("CurrentPowerError"));
                break;
            case R.id.control_item:
                startActivity(new Intent(this, ControlPageActivity.class));
                break;
            case R.id.log_item:
                startActivity(new Intent(this, LogActivity.class));
                break;
            case R.id.upgrade_item:
                startActivity(new Intent(this, UpdateActivity.class));
                break;
            case R.id.history_item:
                startActivity(new Intent(this, RecycleActivity.class));
                break;
            case R.id.zoom_item:
                List<Float> slots = new ArrayList<>();
                List<Float> values = new ArrayList<>();
                List<Integer> power = readPowerData();
                for (int i = 0; i < power.size(); i++) {
                    // The x value is the slot index and y its power; the lists are handed over
                    // statically before the screen starts.
                    slots.add((float) i);
                    values.add((float) power.get(i));
                }
                ZoomOutActivity.setLists(slots, values);
                startActivity(new Intent(this, ZoomOutActivity.class)
                        .putExtra(ZoomOutActivity.TITLE, getString(R.string.yesterday_power)));
                break;
            case R.id.sign_in_item:
                startActivity(new Intent(this, SignInActivity.class));
                break;
            case R.id.sign_up_item:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleFrame(byte[] message) {
        String hex = MessageManager.byteArrayToHexString(message);
        // Each reply is recognised by comparing its command with a freshly built request of that
        // kind, and is answered with the next request of its chain.
        if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("WriteHistoryDate"), message)) {
            sendMessage(MessageManager.generateByteMessage("ReadHistory"));
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("ReadHistory"), message)) {
            // minute of the day and value, pair by pair; slot 0 is 4:00, one slot every 5 minutes
            int[] content = MessageManager.getHistoryMessageContent(hex);
            // A trailing value without a partner is ignored.
            for (int i = 0; i + 1 < content.length; i += 2) {
                // For example, minute 250 gives (250 - 240) / 5 = 2, slot 2 at 4:10, while minute
                // 1200 gives 192 and is dropped; division truncates toward zero, so minutes 236 to
                // 239 also give slot 0.
                int slot = (content[i] - FIRST_SLOT_MINUTE) / 5;
                if (slot >= 0 && slot < SLOT_NUMBER) {
                    powerList.set(slot, content[i + 1]);
                }
            }
            // Each reply with content asks for more; an empty one means the history is complete,
            // so it is stored, marked as read and drawn.
            if (content.length > 0) {
                sendMessage(MessageManager.generateByteMessage("ReadHistory"));
            } else {
                daoHelper.insertIntList(deviceAddress, DateEntity.getYesterdayDateEntity().toString(), powerList);
                dataGot = true;
                showPowerData();
            }
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("Scan"), message)) {
            sendMessage(MessageManager.generateByteMessage("PV1Length"));
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("PV1Length"), message)) {
            // The number of points to expect; the scan data is requested only after it is known.
            pvLength = MessageManager.getPVLength(hex);
            sendMessage(MessageManager.generateByteMessage("GetScanData1"));
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("GetScanData1"), message)) {
            // a reply that carries no point ends the scan, as does having all pvLength points
            boolean carriesPoints = !MessageManager.parseIVScanData(Collections.singletonList(hex)).get(0).isEmpty();
            ivFrames.add(hex);
            // Lists 0, 1 and 2 hold voltage, current and power, as showIVScan passes them on; with
            // pvLength 50 and 20 points per reply, the third reply brings 60 points and ends the
            // scan.
            List<List<Integer>> scanData = MessageManager.parseIVScanData(ivFrames);
            if (carriesPoints && scanData.get(0).size() < pvLength) {
                sendMessage(MessageManager.generateByteMessage("GetScanData1"));
            } else {
                showIVScan(scanData);
            }
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("CurrentPowerError"), message)) {
            currentPowerErrors = MessageManager.parseCurrentError(this, message, MessageManager.ERROR_TYPE_POWER);
            // Power errors come first, then safety errors are requested, and the dialog opens only
            // on the second reply.
            sendMessage(MessageManager.generateByteMessage("CurrentSafetyError"));
        } else if (MessageManager.isCMDEquals(MessageManager.generateByteMessage("CurrentSafetyError"), message)) {
            new CurrentErrorDialog(this, currentPowerErrors,
                    MessageManager.parseCurrentError(this, message, MessageManager.ERROR_TYPE_SAFETY)).show();
        }
    }

    private void showIVScan(List<List<Integer>> scanData) {
        Bundle arguments = new Bundle();
        // Copied into ArrayLists because the Bundle accepts only that list type.
        arguments.putIntegerArrayList("voltageList", new ArrayList<>(scanData.get(0)));
        arguments.putIntegerArrayList("currentList", new ArrayList<>(scanData.get(1)));
        arguments.putIntegerArrayList("powerList", new ArrayList<>(scanData.get(2)));
        pvsFragment.setArguments(arguments);
        pvsFragment.refresh();
        // Switches to the second page, which holds the IV scan.
        viewPager.setCurrentItem(1);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra("BYTE_DATA");
            if (data == null || KeepAliveManager.ignorePinMessage(data)) {
                return;
            }
            // a reply longer than 20 bytes comes in several notifications
            if (frame.isEmpty() && (data.length == 0 || data[0] != 0x02)) {
                // With no frame in progress, bytes that do not start with 0x02 are dropped, so a
                // frame only ever begins at that byte.
                return;
            }
            for (byte b : data) {
                // Masked to 0 to 255, so the byte -1 is stored as 255.
                frame.add(b & 0xff);
            }
            if (!MessageManager.isNoMoreBlocks(frame)) {
                return;
            }
            byte[] message = new byte[frame.size()];
            for (int i = 0; i < message.length; i++) {
                // Narrowing 255 back to a byte gives -1, restoring the bytes as received.
                message[i] = (byte) (int) frame.get(i);
            }
            // Cleared before handling, so the reply to any request that handleFrame sends starts a
            // new frame.
            frame.clear();
            handleFrame(message);
        }
    };
}
