/*
 * Settings screen that mirrors stored preferences into switches, writes each toggle back as soon
 * as it changes, and sends taps on its rows to other screens. onCreate sets up the toolbar and
 * then runs four setup helpers. Those helpers look up views and attach this activity as the single
 * click, switch and radio listener, and each callback then branches on the id of the view that
 * fired. Stored values come from SettingsAttributesManager, whose boolean getters pick a default
 * of true or false per key. The activation label is refreshed in onResume, so it shows the stored
 * state each time the screen comes back to the front.
 */
package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * One instance listens to buttons, rows, switches and the radio group, so each callback has to
 * switch on the view or checked id and let unhandled ids fall to the default branch.
 */
public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "SettingsActivity";

    private Toolbar toolbar;
    private TextView titleTextView;
    private TextView versionNumberTextView;
    private Button backButton;

    /**
     * Switch states live in the shared settings file; with nothing saved, the snack bar starts off
     * and filter and keep connection start on.
     */
    private SwitchCompat snackSwitchCompat;
    private SwitchCompat filterSwitchCompat;
    private SwitchCompat keepConnectionSwitchCompat;
    private SwitchCompat guideSwitchCompat;

    private LinearLayout debugLinearLayout;
    private LinearLayout qrCodeLinearLayout;
    private LinearLayout generateQRCodeLinearLayout;
    private LinearLayout dataResetLinearLayout;
    private LinearLayout appVersionLayout;
    private LinearLayout activationLayout;
    private LinearLayout guideLayout;

    private TextView activeStateTextView;
    private RadioGroup gridRadioGroup;
    private RadioButton radioButton208;
    private RadioButton radioButton240;

    private String[] syncProcess = {"CPU1 Config",
            "Internal Config",
            "External Config",
            "N Line Check",
            "Grid Ok",
            "Sync End",
            "ISO Test End",
            "RCD Self-test End",
            "Arc Test Low End",
            "Arc Test 50k End"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The toolbar serves as the action bar, and its navigation icon closes the screen by
        // calling finish.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.config);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setTitleTextView binds activeStateTextView, which setActiveState needs; onResume always
        // follows onCreate, so the view is bound before it is used.
        setButtons();
        setTitleTextView();
        setSwitchCompat();
        setRadioGroup();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume so a flag stored while another screen was in front shows once
        // the user returns.
        setActiveState();
    }

    private void setTitleTextView() {
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.config);

        versionNumberTextView = findViewById(R.id.version_number_text_view);
        // Shows an empty label when getVersionName cannot find the package.
        versionNumberTextView.setText(getVersionName());

        activeStateTextView = findViewById(R.id.active_state_text_view);
    }

    private void setButtons() {
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        guideLayout = findViewById(R.id.guide_layout);
        //hide this layout
        guideLayout.setVisibility(View.GONE);

        debugLinearLayout = (LinearLayout) findViewById(R.id.debug_linear_layout);
        debugLinearLayout.setOnClickListener(this);

        //hide this button
        debugLinearLayout.setVisibility(View.GONE);

        activationLayout = findViewById(R.id.activation_linear_layout);
        activationLayout.setOnClickListener(this);

        appVersionLayout = findViewById(R.id.app_version_layout);

        qrCodeLinearLayout = (LinearLayout) findViewById(R.id.qr_code_linear_layout);
        qrCodeLinearLayout.setOnClickListener(this);

        generateQRCodeLinearLayout = findViewById(R.id.generate_qr_code_linear_layout);
        generateQRCodeLinearLayout.setOnClickListener(this);
    }

    private void setSwitchCompat() {

        // The guide switch is not restored from preferences, so it starts in the layout's default
        // state; only changes made by the user are acted on.
        guideSwitchCompat = findViewById(R.id.guide_switch);
        guideSwitchCompat.setOnCheckedChangeListener(this);

        snackSwitchCompat = findViewById(R.id.snack_switch);

        // Default-false getter, so the snack bar switch stays off until the user has turned it on
        // once.
        if (SettingsAttributesManager.getEnableDefaultFalse(getApplicationContext(), SettingsAttributesManager.SNACK_BAR_ENABLE)) {
            snackSwitchCompat.setChecked(true);
        } else {
            snackSwitchCompat.setChecked(false);
        }
        // The listener is attached only after setChecked, so restoring the stored value does not
        // fire onCheckedChanged and write the value back.
        snackSwitchCompat.setOnCheckedChangeListener(this);

        filterSwitchCompat = (SwitchCompat) findViewById(R.id.filter_switch);

        // Default-true getter: with nothing saved yet, the filter switch starts on.
        if (SettingsAttributesManager.getEnable(getApplicationContext(), SettingsAttributesManager.FILTER_ENABLE)) {
            filterSwitchCompat.setChecked(true);
        } else {
            filterSwitchCompat.setChecked(false);
        }
        filterSwitchCompat.setOnCheckedChangeListener(this);

        keepConnectionSwitchCompat = (SwitchCompat) findViewById(R.id.keep_alive_switch);
        keepConnectionSwitchCompat.setChecked(SettingsAttributesManager.getEnable(getApplicationContext(), SettingsAttributesManager.KEEP_CONNECTION_ENABLE));
        keepConnectionSwitchCompat.setOnCheckedChangeListener(this);

    }

    /**
     * Reads the activation flag, which defaults to false, and shows green Active or red Not
     * Active; this method never changes the stored flag.
     */
    private void setActiveState() {
        boolean active = SettingsAttributesManager.getActiveState(this);

        if (active) {
            activeStateTextView.setText("Active");
            activeStateTextView.setTextColor(Color.GREEN);
        } else {
            activeStateTextView.setText("Not Active");
            activeStateTextView.setTextColor(Color.RED);
        }

    }

    private void setRadioGroup() {

        gridRadioGroup = findViewById(R.id.grid_radio_group);
        gridRadioGroup.setOnCheckedChangeListener(this);

        radioButton208 = findViewById(R.id.v208RadioButton);
        radioButton240 = findViewById(R.id.v240RadioButton);

    }

    @Override
    public void onClick(View v) {

        // Cases match the ids of rows that have this activity as listener; a row with no case
        // falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.activation_linear_layout:
                startActivity(new Intent(this, ActivationActivity.class));

                break;
            case R.id.debug_linear_layout:
                // Once the debug flag has been saved, the code prompt is skipped and the debug
                // screen opens directly; until then checkDebugCode asks for the code.
                if (SettingsAttributesManager.getEnableDefaultFalse(this, SettingsAttributesManager.DEBUG_ENABLE)) {
                    startActivity(new Intent(this, DebugActivity.class));
                } else {
                    checkDebugCode();
                }
                break;

            case R.id.generate_qr_code_linear_layout:
                startActivity(new Intent(this, QRCodeActivity.class));
                break;

            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }

    private void connectFTP() {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    FileHelper fileHelper = new FileHelper(SettingsActivity.this);
                    File writeFile = fileHelper.writeRMAFile("99999999");

                    MultipartUtility multipart = new MultipartUtility("http://upload.example:25000/rma/getFile.php", "UTF-8");

                    multipart.addFilePart("profile", writeFile, ScanActivity.scanActivity.serialNumber +"_" +System.currentTimeMillis() +".txt");

                    List<String> response = multipart.finish();
                    for (String s : response) {
                        Log.d("upload_response", s);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Shared by all switches. Every case except the guide switch stores isChecked at once through
     * setEnable under the matching key, so the stored value follows the switch without a separate
     * save step.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            // The guide switch stores nothing itself; it passes the choice to CheckFirstManager,
            // calling resetAll when turned on and setAllUnChecked when turned off.
            case R.id.guide_switch:
                if (isChecked) {
                    CheckFirstManager.resetAll(getApplicationContext());
                } else {
                    CheckFirstManager.setAllUnChecked(getApplicationContext());
                }

                break;

            case R.id.snack_switch:

                if (isChecked) {
                    SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.SNACK_BAR_ENABLE, true);
                } else {
                    SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.SNACK_BAR_ENABLE, false);
                }

                break;

            case R.id.filter_switch:

                if (isChecked) {
                    SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.FILTER_ENABLE, true);
                } else {
                    SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.FILTER_ENABLE, false);
                }

                break;

            case R.id.keep_alive_switch:

                // The preference is written first, then KeepAliveManager gets status 0 when the
                // switch is turned on and 1 when it is turned off.
                SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.KEEP_CONNECTION_ENABLE, isChecked);

                if (isChecked) {
                    KeepAliveManager.getInstance().changeStatus(0);
                } else {
                    KeepAliveManager.getInstance().changeStatus(1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Selection changes only the two buttons' backgrounds: the checked button gets the blue
     * drawable and the other gets the gray bordered one, and nothing is written to preferences
     * here.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

        switch (checkedId) {
            case R.id.v208RadioButton:

                radioButton240.setBackground(getResources().getDrawable(R.drawable.border_corner_gray));
                radioButton208.setBackground(getResources().getDrawable(R.drawable.button_back_blue));

                break;
            case R.id.v240RadioButton:

                radioButton240.setBackground(getResources().getDrawable(R.drawable.button_back_blue));
                radioButton208.setBackground(getResources().getDrawable(R.drawable.border_corner_gray));

                break;
            default:
                break;
        }
    }


    /**
     * Looks up this app's own package; if that throws NameNotFoundException, the method returns
     * the empty string it started with.
     */
    private String getVersionName() {
        String versionName = "";
        String packageName = getPackageName();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);

            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Asks for an unlock code in a dialog that back presses and outside taps cannot dismiss; only
     * OK or Cancel closes it.
     */
    private void checkDebugCode() {
        final EditText editText = new EditText(this);
        editText.setTextColor(getResources().getColor(R.color.lightGray));
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.verification)
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String debugCode = "debug tool";

                        // Input is lowercased before the comparison, so any capitalisation of the
                        // expected phrase passes; surrounding spaces are not trimmed and make it
                        // fail.
                        if (editText.getText().toString().toLowerCase().equals(debugCode)) {

                            // Saving the flag lets later taps on the debug row open the debug
                            // screen without asking again.
                            SettingsAttributesManager.setEnable(getApplicationContext(), SettingsAttributesManager.DEBUG_ENABLE, true);

                            Intent intent = new Intent(SettingsActivity.this, DebugActivity.class);
                            startActivity(intent);

                        } else {
                            // On a mismatch a message is shown through SnackBarUtils with the
                            // debug row as anchor view; the dialog still closes, so the user must
                            // tap again to retry.
                            SnackBarUtils.showSnakeBar(debugLinearLayout, getResources().getString(R.string.verification_failed));
                        }
                    }
                }).setNegativeButton("Cancel", null)
                .setCancelable(false)
                .show();
    }


}
