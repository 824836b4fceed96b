/*
 * Lets the user view a six-character random App-Key, replace it, and activate the app by typing an
 * activation key derived from it. The key is stored through SettingsAttributesManager. onCreate
 * shows the stored key and creates one when none exists, and the field appKey mirrors whatever was
 * last read or generated. Tapping the layout opens an input dialog whose entry is compared with
 * generateActivationKey applied to the stored key, and a match sets the active state. The switch
 * button replaces the key, asking first only when one already exists.
 */
package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class ActivationActivity extends AppCompatActivity implements View.OnClickListener{
    LinearLayout activationLinearLayout;
    TextView appKeyTextView;
    Button switchButton;
    Toolbar toolbar;
    String appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Activation");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivationActivity.this.finish();
            }
        });
        activationLinearLayout = findViewById(R.id.activation_linear_layout);
        appKeyTextView = findViewById(R.id.app_key_text_view);
        switchButton = findViewById(R.id.switch_button);
        activationLinearLayout.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        setAppKeyTextView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activation_linear_layout:
                showActionKeyInput();
                break;
            case R.id.switch_button:
                // An empty stored key means nothing could have been activated against it, so a new
                // one is generated without asking. Otherwise the user confirms first, because an
                // activation key already issued for the old App-Key would stop matching.
                if (SettingsAttributesManager.getAppKey(ActivationActivity.this).equals("")) {
                    switchAppKey();
                } else {
                    showAlertDialog();
                }
                break;
        }
    }

    private void setAppKeyTextView() {
        appKey = SettingsAttributesManager.getAppKey(ActivationActivity.this);
        // On first launch, or when the stored value is blank, a key is generated and saved at
        // once, so the view never shows an empty key.
        if (appKey == null || appKey.equals("")) {
            switchAppKey();
        } else {
            appKeyTextView.setText(appKey);
        }
    }

    private void switchAppKey() {
        String key = StringUtils.randomString(6);
        // The key is saved before the view and field are updated, so later checks, which re-read
        // storage, use the new key.
        SettingsAttributesManager.setAppKey(ActivationActivity.this, key);
        appKeyTextView.setText(key);
        appKey = key;
    }

    private void showActionKeyInput() {

        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle("App-Key: " + appKey).setMessage("Type in the activation key for the App-Key above.")
                .setView(editText).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        // The active state is written only on success; a failed entry leaves any
                        // earlier active state as it was.
                        if (checkActivationKey(input)) {
                            SettingsAttributesManager.setActiveState(ActivationActivity.this, true);
                            MessageManager.showCommonDialog(ActivationActivity.this, "Success to active");
                        } else {
                            MessageManager.showCommonDialog(ActivationActivity.this, "Fail to active");
                        }
                    }
                }).setNegativeButton("Cancel",null).show();
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(this).setTitle("App-Key: " + appKey)
                .setMessage("Will you switch to new App-Key and abandon the last one? Your activation request based on the last one App-Key may be useless.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchAppKey();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private boolean checkActivationKey(String input) {
        // The key is read from storage rather than taken from the field, so the comparison follows
        // what was last saved.
        appKey = SettingsAttributesManager.getAppKey(ActivationActivity.this);
        return input.equals(generateActivationKey(appKey));
    }

    /**
     * Builds the key from the MD5 string of the input. Starting at index 1, it sums the unsigned
     * values of the UTF-8 bytes, and at each index divisible by 5 it emits one character and
     * resets the sum. For a 32-character MD5 string that is indices 5, 10, 15, 20, 25 and 30,
     * giving six characters; index 0 never counts.
     */
    private String generateActivationKey(String input) {
        String output = "";
        String md5 = SettingsAttributesManager.getMD5ForString(input);
        StringBuilder activationKeyStringBuilder = new StringBuilder();
        byte[] md5bytes = new byte[0];
        try {
            md5bytes = md5.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int count = 0;
        for(int i=1; i < md5bytes.length; i++) {
            int value = md5bytes[i];
            // Java bytes are signed; adding 256 maps, for example, -56 to 200, so the sum uses
            // unsigned values.
            if (value < 0) {
                value = value + 256;
            }
            count = count + value;
            if (i % 5 == 0) {
                // A digit character at this index (codes 48 to 57) is copied as is. Anything else
                // becomes a lowercase letter taken from the running sum: for example, a sum of 300
                // gives 300 % 26 + 97 = 111, which is 'o'.
                if (value >= 48 && md5bytes[i] <=57) {
                    activationKeyStringBuilder.append(md5.charAt(i));
                } else {
                    count =  count % 26 + 97;
                    activationKeyStringBuilder.append(new String(new byte[]{(byte) (count & 0xff) }));
                }
                // The sum restarts, so each output character depends only on the five bytes since
                // the previous one.
                count = 0;
            }
        }
        output = activationKeyStringBuilder.toString();
        return output;
    }
}
