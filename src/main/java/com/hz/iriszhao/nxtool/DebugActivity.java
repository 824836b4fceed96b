/*
 * Lets a user type byte values, builds a frame from them with MessageManager and sends it through
 * the monitor screen's link, then prints it and every received notification as hex lines. Parse
 * errors come back from MessageManager through the static debugHandler, which writes them into the
 * open screen's list.
 */
package com.hz.iriszhao.nxtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Sends a frame typed as values in hex or dec and lists the frames sent and received in hex.
 */
public class DebugActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate so the static debugHandler can reach the screen; the handler does nothing
     * while it is null.
     */
    private static DebugActivity debugActivity;
    private EditText valuesEditText;
    private RadioButton hexRadioButton;
    private TextView framesTextView;

    /**
     * MessageManager reports here the position (msg.what) of a value that does not parse.
     */
    public static Handler debugHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (debugActivity != null) {
                // msg.what counts from zero, so a bad first value is reported as position 1.
                debugActivity.addLine(debugActivity.getString(R.string.value_not_parsed, msg.what + 1));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        debugActivity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.debug_tool);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        valuesEditText = findViewById(R.id.values_edit_text);
        hexRadioButton = findViewById(R.id.hex_radio_button);
        framesTextView = findViewById(R.id.frames_text_view);
        Button sendButton = findViewById(R.id.debug_send_button);
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so notifications that arrive
        // in the background are not listed.
        registerReceiver(broadcastReceiver, new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        String format = hexRadioButton.isChecked() ? MessageManager.FORMAT_HEX : MessageManager.FORMAT_DEC;
        // The text is trimmed and split on runs of whitespace, so "01  0A" gives two values.
        byte[] frame = MessageManager.generateByteMessage(
                Arrays.asList(valuesEditText.getText().toString().trim().split("\\s+")), format);
        // An empty frame means nothing usable was built, so nothing is sent or listed.
        if (frame.length == 0) {
            return;
        }
        // The frame is sent only while the monitor screen exists, since it holds the send path;
        // the TX line is added either way.
        if (MonitorActivity.monitorActivity != null) {
            MonitorActivity.monitorActivity.sendMessage(frame);
        }
        addLine("TX: " + MessageManager.byteArrayToHexString(frame));
    }

    private void addLine(String line) {
        framesTextView.append(line + "\n");
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra("BYTE_DATA");
            // Keep-alive replies are left out so they do not flood the list.
            if (!KeepAliveManager.ignorePinMessage(data)) {
                addLine("RX: " + MessageManager.byteArrayToHexString(data));
            }
        }
    };
}
