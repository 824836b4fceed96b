/*
 * Shows a screen with a toolbar, a QR code image view and a disconnect button. The toolbar's back
 * arrow closes the screen, and the button asks the static MonitorActivity instance to disconnect
 * its BLE service.
 */
package com.hz.iriszhao.nxtool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class QRCodeActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "QRCodeActivity";
    private Toolbar toolbar;
    private ImageView qrImageView;
    private Button disconnectButton;
    public static final String DIVIDER = "DELTA_DIVIDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here has no effect of its own; the listener below turns its taps
        // into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
        });

        qrImageView = (ImageView) findViewById(R.id.qr_code_image_view);
        disconnectButton = (Button) findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(this);


    }


    @Override
    public void onClick(View view) {
        // The button is relabelled and disabled even when MonitorActivity.monitorActivity is null,
        // in which case only a debug log is written. The button therefore works once for each time
        // this screen is created.
        if(view.getId() == R.id.disconnect_button) {
            if(MonitorActivity.monitorActivity != null) {
                MonitorActivity.monitorActivity.disconnectBleService();
            } else {
                Log.d(TAG, "monitorActivity is null");
            }

            disconnectButton.setText(R.string.disconnected);
            disconnectButton.setEnabled(false);
        }

    }

}
