/*
 * Keeps one GATT connection to a device and relays what happens on it as broadcast intents. A
 * caller binds, gets the service through LocalBinder, calls initialize to fetch the adapter and
 * then calls connect with an address. The callback then moves the link through connected, service
 * discovery and data, broadcasting each step, while the caller looks up services and
 * characteristics, turns on notifications and writes. Incoming characteristic values reach the
 * screens as ACTION_DATA_AVAILABLE intents carrying the bytes under BYTE_DATA. Connection state
 * lives in a static field, so getConnectionState can be read without a bound instance.
 */
package com.hz.iriszhao.nxtool;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link to one inverter and turns its callbacks into the broadcasts the screens
 * listen to.
 */
public class BLEService extends Service {
    private static final String TAG = BLEService.class.getSimpleName();
    /**
     * The standard client configuration descriptor; writing to it asks the device to send
     * notifications for its characteristic.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so one value serves every instance and every static reader; the GATT callback
     * overwrites it with each new state.
     */
    private static int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends the link: the GATT is closed and the state reset, so a later bind must
        // call connect again.
        close();
        return super.onUnbind(intent);
    }

    public static int getConnectionState() {
        return connectionState;
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // False when the system has no Bluetooth service or no adapter; connect then refuses every
        // call.
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so the stack tries a direct connection; the outcome arrives later
        // in gattCallback, not here.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // Returning true here only means the attempt was started; success or failure is reported
        // through the broadcasts.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // The state is reset to disconnected even when there was no GATT, and no disconnect
        // broadcast is sent for it.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? new ArrayList<BluetoothGattService>() : bluetoothGatt.getServices();
    }

    public BluetoothGattService getBluetoothGattService(UUID uuid) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(uuid);
    }

    public boolean containsService(String uuid) {
        return getBluetoothGattService(UUID.fromString(uuid)) != null;
    }

    public boolean containsCharacteristic(BluetoothGattService service, String uuid) {
        return service != null && service.getCharacteristic(UUID.fromString(uuid)) != null;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // Enabling notification only on this side does not make the device send; the descriptor
        // write below asks the device itself, and a characteristic without that descriptor is
        // enabled locally only.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when there is no link or the stack did not accept the write; completion of the
        // write itself arrives later as the "write_down" broadcast.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before broadcasting, so a receiver that calls getConnectionState already sees
            // the new state.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "connected, discovering services");
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Discovery is started on each connect; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            // The value is put on the intent as it reads at this moment; receivers fetch it under
            // BYTE_DATA.
            intent.putExtra("BYTE_DATA", characteristic.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("write_down");
            }
        }
    };
}
