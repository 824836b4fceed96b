/*
 * Drives an inverter control screen over a Bluetooth link: outgoing messages go through
 * MonitorActivity.sendMessage, and replies arrive as ACTION_DATA_AVAILABLE broadcasts. On resume
 * it reads register 305 and, until the reply reports 1, writes it and reads it again; then
 * readRegularData walks CONTROL_CMD_LIST one read at a time, with the receiver advancing
 * messageIndex and sending the next read on each reply. The first two replies set the run/stop
 * radios and the battery-mode views, and the rest fill dataList. The last reply sets
 * dataAllReceived and copies dataList into the edit texts. Writes (run/stop, mode on register 260,
 * clears on 256, changed settings) are followed by a delayed re-read.
 */
package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for the battery-mode spinner, clear buttons, mode labels,
 * run/stop buttons and radio group; each callback switches on the view id.
 */
public class ControlPageActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Shown only for power mode (register 260 value 2) or voltage mode (value 3); setBatteryMode
     * and the spinner toggle them.
     */
    LinearLayout powerModeLayout;
    LinearLayout voltageModeLayout;

    /**
     * Each sends a fixed write to register 256, value 1 or 2, with no confirmation.
     */
    Button arcClearButton;
    Button pastClearButton;

    /**
     * hideAll clears all three, then setBatteryMode shows the one for mode 0, 2 or 3.
     */
    ImageView idleImage;
    ImageView powerImage;
    ImageView voltageImage;

    /**
     * Clickable labels that choose battery mode 0, 2 or 3 in onClick.
     */
    TextView idleTextView;
    TextView powerTextView;
    TextView voltageTextView;

    /**
     * Mirror register 257: a read value of 0 checks stop and 1 checks run.
     */
    RadioButton radioButtonRun;
    RadioButton radioButtonStop;

    /**
     * Positions 0 and 1 of editTextList, read from and written to registers 282 and 288.
     */
    EditText powerSetpointEditText;
    EditText powerRampRateEditText;

    EditText voltageSetpointEditText;
    EditText voltageRampRateEditText;

    /**
     * Positions 4 and 5 of editTextList, registers 284 and 283.
     */
    EditText chargPowerEditText;
    EditText dischargPowerEditText;

    /**
     * Positions 6 to 9 of editTextList, registers 273, 277, 275 and 276.
     */
    EditText pfEditText;
    EditText acRampRateEditText;
    EditText exportLimitEditText;
    EditText importLimitEditText;

    /**
     * Positions 0, 1 and anything higher map to register 260 values 0, 2 and 3 in onItemSelected.
     */
    Spinner batModeSpinner;

    ControlPageActivity controlPageActivity;

    /**
     * Read once from MonitorActivity's static field in onCreate; every outgoing message uses its
     * sendMessage, so a null here makes each later send throw.
     */
    MonitorActivity monitorActivity;

    //control page data
    List<EditText> editTextList = new ArrayList<>();

    /**
     * Static, so it is shared by every instance; setSampleData replaces it with
     * SampleData.controlData.
     */
    static private List<Integer> controlIntList = new ArrayList<>();

    RadioGroup gridRadioGroup;

    /**
     * Rebuilt by initMessageQueue; replies are matched to requests only through messageIndex, so
     * each request must get exactly one reply, in order.
     */
    List<byte[]> messageQueue = new ArrayList<>();
    /**
     * Reply values as text, starting with request row 2; position i pairs with editTextList
     * position i and is the old value saveSettings compares against.
     */
    List<String> dataList = new ArrayList<>();
    /**
     * Set only in the delayed task in onResume; until then the receiver drops every reply.
     */
    boolean openToReceive = false;
    /**
     * Set when the last queued reply arrives and cleared when a new read round starts; the
     * spinner, mode labels and save button write only while it is true.
     */
    boolean dataAllReceived = false;

    /**
     * Row of the request whose reply is awaited; the receiver uses it to choose how to parse a
     * reply and which request to send next.
     */
    int messageIndex = 0;

    /**
     * Each row is {register, count} for a read. Rows 0 and 1 feed the run state and battery mode;
     * rows 2 to 11 feed edit texts 0 to 9 in order, and saveSettings writes back to the same
     * registers, so the three orders must stay aligned.
     */
    public static int[][] CONTROL_CMD_LIST = {
            {257, 1},//0
            {260, 1},//1
            {282, 1},//2
            {288, 1},//3
            {281, 1},//4
            {287, 1},//5
            {284, 1},//6
            {283, 1},//7
            {273, 1},//8
            {277, 1},//9
            {275, 1},//10
            {276, 1}//11
    };

    Toolbar toolbar;

    /**
     * Counts re-reads of register 305; once it reaches 5, a further reply other than 1 shows the
     * failure dialog instead of posting another read.
     */
    int setTime = 0;
    /**
     * Last battery mode read from register 260; the mode labels write only when the chosen mode
     * differs from it.
     */
    int batMode = 0;
    /**
     * Last run state read from register 257; starting at 1 means that before any read the run
     * button sends nothing and the stop button sends a stop write.
     */
    int invSta = 1;

    // pending write count, used to stagger the write messages
    int pendingWrites = 0;

    /**
     * Builds the toolbar, listeners and edit texts; no message is sent here, reading starts in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        monitorActivity = MonitorActivity.monitorActivity;


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.inv_control);
        setSupportActionBar(toolbar);
        // The bar set on the line before is returned, so this call has a non-null target.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        initRadioGroup();

        setComponents();

        initEditTexts();
    }

    /**
     * Registers the receiver on every resume (undone in onPause), then starts the enable check
     * 1000 ms later; with sample data it fills the fields and returns without sending anything.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());

        if (SampleData.useSampleData) {
            setSampleData();
            return;
        }
            new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set right before the first send so the reply to the 305 read is accepted;
                // replies that arrive earlier are discarded.
                openToReceive=true;
                monitorActivity.sendMessage(cmdEnaSta);
            }
        }, 1000);

    }

    /**
     * Field initializers, so both messages are built when the activity is constructed; the
     * receiver sends cmdEna whenever the 305 read reports a value other than 1.
     */
    private byte[] cmdEna = ModbusMessageManager.generateWriteMessage(305, 1);
    private byte[] cmdEnaSta = ModbusMessageManager.generateRegisterReadMessage(305, 1);

    /**
     * Register 257 writes: 1 to run, 0 to stop, the same values the receiver maps to the radio
     * buttons.
     */
    private byte[] runInv = ModbusMessageManager.generateWriteMessage(257,1);
    private byte[] stopInv = ModbusMessageManager.generateWriteMessage(257, 0);
    /**
     * Starts a read round: resets the queue, dataList and messageIndex, blocks writes by clearing
     * dataAllReceived, then sends only request 0; the receiver sends each following one.
     */
    private void readRegularData() {
        initMessageQueue();
        dataAllReceived = false;
        monitorActivity.sendMessage(messageQueue.get(0));
        Log.e("firstCMD", "+" + messageIndex);
    }

    /**
     * Builds 12 reads, one per CONTROL_CMD_LIST row, and empties dataList so the new round's
     * values start at position 0.
     */
    private void initMessageQueue() {
        messageQueue = new ArrayList<>();
        dataList.clear();
        messageIndex = 0;
        for (int[] command : CONTROL_CMD_LIST) {
            messageQueue.add(ModbusMessageManager.generateRegisterReadMessage(command[0], command[1]));
        }
        Log.d("readtest", "message queue size:" + messageQueue.size());
    }

    private void initRadioGroup() {
        radioButtonRun = findViewById(R.id.runRadioButton);
        radioButtonRun.setOnClickListener(this);
        radioButtonStop = findViewById(R.id.stopRadioButton);
        radioButtonStop.setOnClickListener(this);

        gridRadioGroup = findViewById(R.id.control_radio_group);
        gridRadioGroup.setOnCheckedChangeListener(this);

        // Called after the group listener is attached, so onCheckedChanged gives run the
        // highlighted background until register 257 is read.
        radioButtonRun.setChecked(true);
    }

    private void setComponents() {
        batModeSpinner = findViewById(R.id.bat_mode_spinner);
        batModeSpinner.setOnItemSelectedListener(this);
        //SetAdapter
        ArrayAdapter<CharSequence> sourceAdapter = ArrayAdapter
                .createFromResource(this, R.array.bat_port_mode, android.R.layout.simple_spinner_item);
        // Entries come from R.array.bat_port_mode; their order must match the position-to-value
        // mapping in onItemSelected.
        sourceAdapter.setDropDownViewResource(R.layout.grid_mode_spinner);
        // Apply the adapter to the spinner
        batModeSpinner.setAdapter(sourceAdapter);


        powerModeLayout = findViewById(R.id.power_mode_layout);
        voltageModeLayout = findViewById(R.id.voltage_mode_layout);
        // Both mode layouts start hidden until a mode is read or chosen.
        powerModeLayout.setVisibility(View.GONE);
        voltageModeLayout.setVisibility(View.GONE);


        arcClearButton = findViewById(R.id.arc_clear_button);
        arcClearButton.setOnClickListener(this);
        pastClearButton = findViewById(R.id.past_clear_button);
        pastClearButton.setOnClickListener(this);



        idleImage = findViewById(R.id.idle_image);
        powerImage = findViewById(R.id.power_image);
        voltageImage = findViewById(R.id.voltage_image);
        idleTextView = findViewById(R.id.idle_mode);
        idleTextView.setOnClickListener(this);
        powerTextView = findViewById(R.id.power_mode);
        powerTextView.setOnClickListener(this);
        voltageTextView = findViewById(R.id.voltage_mode);
        voltageTextView.setOnClickListener(this);
    }


    /**
     * setting page
     */

    private void initEditTexts() {
        // Each assignment stores the field and appends it, so list position matches the dataList
        // position and the register that saveSettings writes.
        editTextList = new ArrayList<>();
        //setting
        editTextList.add(powerSetpointEditText = findViewById(R.id.power_set_edit_text));
        editTextList.add(powerRampRateEditText = findViewById(R.id.power_ramp_edit_text));
        editTextList.add(voltageSetpointEditText = findViewById(R.id.voltage_set_edit_text));
        editTextList.add(voltageRampRateEditText = findViewById(R.id.voltage_ramp_edit_text));


        editTextList.add(chargPowerEditText = findViewById(R.id.charge_limit_edit_text));
        editTextList.add(dischargPowerEditText = findViewById(R.id.discharge_limit_edit_text));

        editTextList.add(pfEditText = findViewById(R.id.pf_edit_text));
        editTextList.add(acRampRateEditText = findViewById(R.id.pwr_ramp_edit_text));
        editTextList.add(exportLimitEditText = findViewById(R.id.expwr_edit_text));
        editTextList.add(importLimitEditText = findViewById(R.id.impwr_edit_text));

        for (EditText editText : editTextList) {
            // The key listener limits input to digits, '.' and '-', but text such as "1-2" or
            // "1.2.3" can still be typed; saveSettings rejects it when parsing.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.-"));
            // Selecting all on focus lets typing replace the shown register value.
            editText.setSelectAllOnFocus(true);
        }

    }

    /**
     * Fills the fields only when counts match (10 and 10). If the reply for row 0 or 1 lacks the
     * expected register bytes, the receiver's generic branch adds it to dataList, giving 11
     * entries, and no field is filled.
     */
    private void setEditTexts() {
        if (dataList.size() != editTextList.size()) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            editTextList.get(i).setText(String.valueOf(dataList.get(i)));
        }
    }

    /**
     * Only restyles: the checked button gets the blue background and the other the gray border; no
     * message is sent here, writes come from onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
        switch (i) {
            case R.id.runRadioButton:
                radioButtonRun.setBackground(getResources()
                        .getDrawable(R.drawable.button_back_blue));
                radioButtonStop.setBackground(getResources()
                        .getDrawable(R.drawable.border_corner_gray));
                break;

            case R.id.stopRadioButton:
                radioButtonRun.setBackground(getResources()
                        .getDrawable(R.drawable.border_corner_gray));
                radioButtonStop.setBackground(getResources()
                        .getDrawable(R.drawable.button_back_blue));
                break;

            default:
                break;
        }
    }

    /**
     * Position 0 hides both layouts and writes 0, position 1 shows the power layout and writes 2,
     * any higher position shows the voltage layout and writes 3 to register 260. A selection made
     * during a read round changes only the layouts.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        if (adapterView.getId() == R.id.bat_mode_spinner) {
            Log.d("gird spinner selected", "position:" + i);
            if (i == 0) {
                powerModeLayout.setVisibility(View.GONE);
                voltageModeLayout.setVisibility(View.GONE);

                if (dataAllReceived) {
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 0));
                    // The re-read starts 500 ms after the write; it clears dataAllReceived, so
                    // further mode writes wait until all 12 replies are back.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }

            } else if (i == 1) {
                powerModeLayout.setVisibility(View.VISIBLE);
                voltageModeLayout.setVisibility(View.GONE);
                if (dataAllReceived) {
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 2));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }

            } else {
                powerModeLayout.setVisibility(View.GONE);
                voltageModeLayout.setVisibility(View.VISIBLE);
                if (dataAllReceived) {
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 3));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }

            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d("nothing", "nothing selected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Takes register 260 values 0, 2 and 3; any other value, such as 1, leaves the current views
     * unchanged.
     */
    private void setBatteryMode(int i) {
        switch (i) {
            case 0:
                hideAll();
                idleImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                hideAll();
                powerImage.setVisibility(View.VISIBLE);
                powerModeLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                hideAll();
                voltageImage.setVisibility(View.VISIBLE);
                voltageModeLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Run before showing a mode so exactly one image and at most one layout stay visible.
     */
    private void hideAll() {
        idleImage.setVisibility(View.GONE);
        powerImage.setVisibility(View.GONE);
        voltageImage.setVisibility(View.GONE);
        powerModeLayout.setVisibility(View.GONE);
        voltageModeLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.send_button) {
            // The dialog opens only after a complete read round, because saveSettings compares
            // against dataList; otherwise the tap does nothing here.
            if (dataAllReceived) {
                showWarningDialog();
            }

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Writes every changed field to its register, one message 50 ms after the other.
     */
    private void saveSettings() {
        // pendingWrites counts the changed, parsed fields so each write gets its own 50 ms slot;
        // e.g. if fields 0, 3 and 7 changed, their writes go at 0, 50 and 100 ms.
        pendingWrites = 0;
        for (int i = 0; i < editTextList.size(); i++) {
            String newText = editTextList.get(i).getText().toString().trim();
            // An empty field shows a toast and is skipped; the remaining fields are still
            // processed.
            if (newText == null || newText.isEmpty()) {
                Toast.makeText(this, "Edit Text Empty !", Toast.LENGTH_LONG).show();
            } else {
                // Assumes a complete round, with one dataList entry per edit text.
                String oldText = dataList.get(i);
                Log.e("pppp", "new:" + newText + "  old:" + oldText);
                // Compared as text, so "5.0" against a stored "5" counts as a change and writes 5.
                if (newText.equals(oldText)) {
                    continue;
                }
                Double result;
                try {
                    // Unparseable text shows a toast and skips the field without using a write
                    // slot.
                    result = Double.parseDouble(newText);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Edit Text Invalid !", Toast.LENGTH_LONG).show();
                    continue;
                }
                // intValue truncates toward zero: "12.7" writes 12 and "-3.9" writes -3.
                final int value = result.intValue();

                // Field i writes the register of CONTROL_CMD_LIST row i + 2.
                switch (i) {
                    case 0:
                        // The delay is computed when the task is posted, so each task keeps the
                        // slot that was current in its iteration.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(282, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 1:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(288, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 2:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(281, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 3:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(287, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 4:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(284, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 5:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(283, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 6:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(273, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 7:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(277, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 8:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(275, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    case 9:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(276, value));
                            }
                        }, 50 * pendingWrites);

                        break;
                    default:
                        break;
                }
                pendingWrites++;
            }
        }
    }

    /**
     * Clear buttons send at once with no checks. Mode labels update the views at once but write
     * register 260 only after a full round and when the mode differs from batMode, then re-read
     * after 500 ms.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.arc_clear_button:
                Toast.makeText(this, "Clearing in progress !", Toast.LENGTH_SHORT).show();
                monitorActivity.sendMessage(arcClear);
                break;
            case R.id.idle_mode:
                setBatteryMode(0);
                if(dataAllReceived&&batMode!=0){
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 0));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }
                break;
            case R.id.past_clear_button:
                Toast.makeText(this, "Clearing in progress !", Toast.LENGTH_SHORT).show();
                monitorActivity.sendMessage(pastClear);
                break;
            case R.id.power_mode:
                setBatteryMode(2);
                if(dataAllReceived&&batMode!=2){
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 2));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }
                break;
            case R.id.runRadioButton:
                // Writes only when invSta shows the opposite state and does not wait for
                // dataAllReceived; the re-read 200 ms later refreshes invSta from register 257.
                if(invSta==0){
                    radioButtonRun.setChecked(true);
                    monitorActivity.sendMessage(runInv);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 200);
                }
                break;
            case R.id.stopRadioButton:
                if(invSta==1){
                    radioButtonStop.setChecked(true);
                    monitorActivity.sendMessage(stopInv);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 200);
                }

                break;
            case R.id.voltage_mode:
                setBatteryMode(3);
                if(dataAllReceived&&batMode!=3){
                    monitorActivity.sendMessage(ModbusMessageManager.generateWriteMessage(260, 3));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readRegularData();
                        }
                    }, 500);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Yes saves, then re-reads after 1000 ms; with all ten fields changed the last write goes out
     * at 450 ms, before that re-read. Cancel only dismisses.
     */
    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle("Are you sure to save settings ?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveSettings();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("sendset", "1s");

                        readRegularData();
                    }
                }, 1000);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shown when register 305 still reports a value other than 1 after five re-reads; OK only
     * closes it.
     */
    private void showFaildDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialog);
        builder.setTitle("Init CMD Failed !");
        builder.setCancelable(true);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });



        builder.show();
    }

    /**
     * Acts only on ACTION_DATA_AVAILABLE. Frames under 9 bytes are dropped because byte 8 is read
     * as the value; replies are also dropped before openToReceive is set or when KeepAliveManager
     * flags them.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] receivedData = intent.getByteArrayExtra("BYTE_DATA");

                if (receivedData == null || receivedData.length < 9) {
                    return;
                }

                if (!openToReceive || KeepAliveManager.ignorePinMessage(receivedData)) {
                    return;
                }

                // Bytes 2 and 3 are compared with the high and low bytes of the requested
                // register, e.g. 0x01, 0x31 is 305 and 0x01, 0x1b is 283; the hex text is used
                // only for logging.
                String receivedMessage = MessageManager.byteArrayToHexString(receivedData);

                Log.d("message", messageIndex + " : " + receivedMessage);
                // reply to the command-enable status read (register 305)
                if(receivedData[1]==0x65&&receivedData[2]==0x01&&receivedData[3]==0x31){
                    Log.d("cmdSta",receivedData[8]+"");
                    // Any value other than 1 writes the enable register again. For the first five
                    // such replies a re-read is posted 300 ms later and setTime counts it; after
                    // that the failure dialog is shown and no read is posted.
                    if(receivedData[8]!=1){
                        monitorActivity.sendMessage(cmdEna);
                        if(setTime<5){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    monitorActivity.sendMessage(cmdEnaSta);
                                    setTime++;
                                }
                            }, 300);
                        }else{
                            showFaildDialog();
                        }
                    }else{
                        // Enabled: starts the regular read round.
                        readRegularData();
                    }
                }else if(receivedData[1]==0x65) {
                    // Both messageIndex and the register bytes must match. Rows 0 and 1 update
                    // state without adding to dataList, so a normal round leaves 10 entries, for
                    // rows 2 to 11.
                    if (messageIndex==0 && receivedData[2] == 0x01 && receivedData[3] == 0x01) {
                        Log.d("invSta",receivedData[8]+"");
                        // Other values leave invSta and the radios unchanged.
                        if(receivedData[8]==0){
                            invSta=0;
                            radioButtonStop.setChecked(true);
                        }else if(receivedData[8]==1){
                            invSta=1;
                            radioButtonRun.setChecked(true);
                        }
                    }else if (messageIndex == 1 && receivedData[2] == 0x01 && receivedData[3] == 0x04) {
                        // batMode keeps the raw byte even when setBatteryMode ignores it.
                        batMode = receivedData[8];
                        setBatteryMode(batMode);
                    }else if (messageIndex == 7 && receivedData[2] == 0x01 && receivedData[3] == 0x1b) {
                        // Registers 283, 273 and 276 (rows 7, 8 and 11) use parseData; every other
                        // value uses parseUnsignedData.
                        int battMaxDis = ModbusMessageManager.parseData(receivedData);
                        dataList.add(battMaxDis + "");
                    } else if (messageIndex == 8 && receivedData[2] == 0x01 && receivedData[3] == 0x11) {
                        int battMaxCharge = ModbusMessageManager.parseData(receivedData);
                        dataList.add(battMaxCharge + "");
                    } else if (messageIndex == 11 && receivedData[2] == 0x01 && receivedData[3] == 0x14) {
                        int impwr = ModbusMessageManager.parseData(receivedData);
                        dataList.add(impwr + "");
                    } else {
                        int registerValue = ModbusMessageManager.parseUnsignedData(receivedData);
                        dataList.add(registerValue + "");
                    }

                    // Advances for every accepted reply, including ones no specific branch
                    // matched, so the round always moves forward.
                    messageIndex++;

                    // The next read goes out only after this reply arrives, so one request is in
                    // flight at a time; at 12 the round ends.
                    if (messageIndex < messageQueue.size()) {
                        monitorActivity.sendMessage(messageQueue.get(messageIndex));
                    } else {
                        // Ending the round unblocks mode writes and saving, then fills the edit
                        // texts.
                        dataAllReceived = true;
                        String resultBytes = "";
                        for (String s : dataList) {
                            resultBytes += (" " + s);
                        }
                        Log.e("readtest", resultBytes);
                        Log.e("readtest", dataList.size() + "");
                        setEditTexts();
                    }

                }
            }
        }
    };

    /**
     * Four actions are registered, but the receiver acts only on ACTION_DATA_AVAILABLE.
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
     * Register 256 writes with values 1 and 2, built when the activity is constructed.
     */
    private byte[] arcClear = ModbusMessageManager.generateWriteMessage(256, 1);
    private byte[] pastClear = ModbusMessageManager.generateWriteMessage(256, 2);

    /**
     * Unregistering stops reply handling while paused; any exception it throws is swallowed.
     */
    @Override
    protected void onPause() {
        try {
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
        }
        super.onPause();
    }

    /**
     * Fills the fields from SampleData.controlData instead of the device, and only when its count
     * matches editTextList; dataList and dataAllReceived are left untouched.
     */
    private void setSampleData() {
        if (SampleData.useSampleData) {
            controlIntList = SampleData.controlData;
            if (controlIntList.size() != editTextList.size()) {
                return;
            }
            for (int i = 0; i < controlIntList.size(); i++) {
                editTextList.get(i).setText(String.valueOf(controlIntList.get(i)));
            }
        }
    }
}
