/*
 * Stand-in for the phone's part under Robolectric: the BLE feature, the adapter switched on, the
 * permissions a user grants, and the binding of BLEService, which Robolectric does not create on
 * bindService. The inverters given are hooked into the adapter.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hz.iriszhao.nxtool.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Phone {

    public static BluetoothAdapter setUp(InverterStandIn... inverters) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        Intent intent = new Intent(app, BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(intent));
        for (InverterStandIn inverter : inverters) {
            inverter.attach(adapter);
        }
        return adapter;
    }
}
