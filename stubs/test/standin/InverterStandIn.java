/*
 * Stand-in for the solar inverter, a device that can't be had here: a plain stand-in hooked into
 * Robolectric's Bluetooth shadows so that the app's own code runs. It advertises one inverter,
 * offers the comm service with its notify and write characteristics, and answers each written
 * frame from the state it holds, in notifications of at most 20 bytes, as the device does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.hz.iriszhao.nxtool.GattAttributes;
import com.hz.iriszhao.nxtool.MessageManager;
import com.hz.iriszhao.nxtool.ModbusMessageManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

public class InverterStandIn {
    private static final int NOTIFY_SIZE = 20;

    public final String name;
    public final String mac;
    public final int rssi;
    public final String serialNumber;

    // the state the device answers from; tests set it as their input
    public boolean withCommService = true;
    public int firstLaunch = 1;
    public int[] systemVersion = {1, 3, 12};
    public int[] powerVersion = {2, 0, 5};
    public int[] safetyVersion = {3, 1, 0};
    public boolean binExists = false;
    public long powerErrorBits = 0;
    public long safetyErrorBits = 0;
    /** power records by date "year/month/day": {hour, minute, value} */
    public final Map<String, List<int[]>> history = new HashMap<>();
    /** IV scan points: {voltage, current, power} */
    public final List<int[]> ivPoints = new ArrayList<>();
    public final Map<Integer, Integer> registers = new HashMap<>();
    /** registers that do not take writes */
    public final java.util.Set<Integer> readOnly = new java.util.HashSet<>();
    /** a firmware block that arrives corrupted */
    public int corruptBlock = -1;
    /** the next firmware update request gets a Modbus exception reply */
    public boolean refuseUpdateRequest = false;
    /** every whole frame written to the device, firmware blocks aside */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private List<int[]> historyRecords = new ArrayList<>();
    private int historyIndex;
    private int ivIndex;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    private boolean refuseNext = false;
    private boolean updating = false;

    public InverterStandIn(String name, String mac, int rssi, String serialNumber) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.serialNumber = serialNumber;
    }

    public void attach(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** One advertisement, heard by every scan that runs. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Answers the next frame with a NAK. */
    public void refuseNext() {
        refuseNext = true;
    }

    /** Sends a frame of the device's own, in notifications of at most 20 bytes. */
    public void send(byte[] frame) {
        for (int i = 0; i < frame.length; i += NOTIFY_SIZE) {
            final byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_SIZE));
            main.post(() -> {
                notify.setValue(part);
                app.onCharacteristicChanged(gatt, notify);
            });
        }
    }

    /** Puts 18-byte log records into the registers from address on, high byte first. */
    public void putLogRecords(int address, byte[]... records) {
        for (byte[] record : records) {
            for (int i = 0; i < 18; i += 2) {
                registers.put(address++, u(record[i + 1]) << 8 | u(record[i]));
            }
        }
    }

    public String firmwareCrc32() {
        CRC32 crc = new CRC32();
        for (byte[] block : blocks.values()) {
            crc.update(block);
        }
        return Long.toHexString(crc.getValue());
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service;
        if (withCommService) {
            service = new BluetoothGattService(UUID.fromString(GattAttributes.BLE_COMM_SERVICE_UNIQUE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.BLE_NOTIFY_CHARACTERISTIC_UNIQUE),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.BLE_WRITE_CHARACTERISTIC_UNIQUE),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        } else {
            service = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                onWrite(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    private synchronized void onWrite(byte[] value) {
        // a whole frame of its own (a keep-alive ping, say) may come between the chunks of a firmware frame
        List<Integer> whole = new ArrayList<>();
        for (byte b : value) {
            whole.add(b & 0xff);
        }
        boolean message = value[0] == 0x02 && MessageManager.isWholeWithCRC(whole);
        if (!message && (pending.size() > 0 || (value.length > 1 && value[0] == 0x01 && value[1] == 0x42))) {
            pending.write(value, 0, value.length);
            byte[] frame = pending.toByteArray();
            if (frame.length >= 6 && frame.length >= firmwareFrameLength(frame)) {
                pending.reset();
                answerFirmware(frame);
            }
            return;
        }
        received.add(value);
        if (refuseNext) {
            refuseNext = false;
            send(reply(0x15, 0, 0, new int[0]));
        } else if (value[0] == 0x02) {
            answerMessage(value);
        } else if (value[0] == 0x01) {
            answerModbus(value);
        }
    }

    private static int u(byte b) {
        return b & 0xff;
    }

    private static boolean is(byte[] frame, String command) {
        int[] cmd = MessageManager.getCommand(command);
        return u(frame[4]) == cmd[0] && (u(frame[5]) == cmd[1] || u(frame[5]) == cmd[1] + 0x80);
    }

    private void answerMessage(byte[] frame) {
        int[] data = new int[0];
        if (is(frame, "SerialNumber")) {
            data = new int[serialNumber.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = serialNumber.charAt(i);
            }
        } else if (is(frame, "FirstLaunch")) {
            data = new int[]{firstLaunch >> 8, firstLaunch & 0xff};
        } else if (is(frame, "SystemVersion")) {
            data = systemVersion;
        } else if (is(frame, "PowerVersion")) {
            data = powerVersion;
        } else if (is(frame, "SafetyVersion")) {
            data = safetyVersion;
        } else if (is(frame, "CheckBIN")) {
            data = new int[]{0, binExists ? 1 : 0};
        } else if (is(frame, "CurrentPowerError")) {
            data = bits(powerErrorBits);
        } else if (is(frame, "CurrentSafetyError")) {
            data = bits(safetyErrorBits);
        } else if (is(frame, "WriteHistoryDate")) {
            // weekday, day, month, year - 2000
            String date = (2000 + u(frame[9])) + "/" + u(frame[8]) + "/" + u(frame[7]);
            historyRecords = history.containsKey(date) ? history.get(date) : new ArrayList<int[]>();
            historyIndex = 0;
        } else if (is(frame, "ReadHistory")) {
            List<Integer> records = new ArrayList<>();
            for (int n = 0; n < 10 && historyIndex < historyRecords.size(); n++, historyIndex++) {
                int[] record = historyRecords.get(historyIndex);
                records.addAll(Arrays.asList(record[0], record[1], (record[2] >> 8) & 0xff, record[2] & 0xff));
            }
            data = records.stream().mapToInt(Integer::intValue).toArray();
        } else if (is(frame, "Scan")) {
            ivIndex = 0;
        } else if (is(frame, "PV1Length")) {
            data = new int[]{ivPoints.size() >> 8, ivPoints.size() & 0xff};
        } else if (is(frame, "GetScanData1")) {
            List<Integer> points = new ArrayList<>();
            for (int n = 0; n < 3 && ivIndex < ivPoints.size(); n++, ivIndex++) {
                for (int value : ivPoints.get(ivIndex)) {
                    points.add((value >> 8) & 0xff);
                    points.add(value & 0xff);
                }
            }
            data = points.stream().mapToInt(Integer::intValue).toArray();
        }
        send(reply(0x06, u(frame[4]), u(frame[5]), data));
    }

    private static int[] bits(long mask) {
        return new int[]{(int) (mask >> 24) & 0xff, (int) (mask >> 16) & 0xff, (int) (mask >> 8) & 0xff, (int) mask & 0xff};
    }

    /** 02 06 01 len cmd cmd data crcLo crcHi 03 */
    private static byte[] reply(int ack, int cmd0, int cmd1, int[] data) {
        int[] frame = new int[data.length + 9];
        frame[0] = 0x02;
        frame[1] = ack;
        frame[2] = 0x01;
        frame[3] = data.length + 2;
        frame[4] = cmd0;
        frame[5] = cmd1;
        System.arraycopy(data, 0, frame, 6, data.length);
        int[] crc = MessageManager.generateCRC(Arrays.copyOfRange(frame, 0, frame.length - 3));
        frame[frame.length - 3] = crc[0];
        frame[frame.length - 2] = crc[1];
        frame[frame.length - 1] = 0x03;
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        return bytes;
    }

    private void answerModbus(byte[] frame) {
        int address = u(frame[2]) << 8 | u(frame[3]);
        int value = u(frame[4]) << 8 | u(frame[5]);
        if (frame[1] == 0x65) {
            byte[] answer = new byte[7 + 2 * value];
            System.arraycopy(frame, 0, answer, 0, 6);
            answer[6] = (byte) (2 * value);
            for (int i = 0; i < value; i++) {
                int register = registers.getOrDefault(address + i, 0);
                answer[7 + 2 * i] = (byte) (register >> 8);
                answer[8 + 2 * i] = (byte) register;
            }
            send(withCrc16(answer));
        } else if (frame[1] == 0x06) {
            if (!readOnly.contains(address)) {
                registers.put(address, value);
            }
            send(frame);
        }
    }

    /** The frame with its Modbus CRC-16 appended. */
    public static byte[] withCrc16(byte[] frame) {
        Byte[] boxed = new Byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            boxed[i] = frame[i];
        }
        byte[] crc = ModbusMessageManager.generateCRC16(boxed);
        byte[] result = Arrays.copyOf(frame, frame.length + 2);
        result[frame.length] = crc[0];
        result[frame.length + 1] = crc[1];
        return result;
    }

    private static int firmwareFrameLength(byte[] frame) {
        return u(frame[3]) == 0xEE ? 9 + (u(frame[4]) << 8 | u(frame[5])) : u(frame[2]) + 5;
    }

    private void answerFirmware(byte[] frame) {
        switch (u(frame[3])) {
            case 0xFE:
                if (refuseUpdateRequest) {
                    refuseUpdateRequest = false;
                    send(withCrc16(new byte[]{0x01, (byte) 0xC2, 0x04}));
                    break;
                }
                updating = true;
                blocks.clear();
                send(ModbusMessageManager.UPDATE_REQUEST_SUCCEED_ARRAY);
                break;
            case 0xEE:
                if (!updating) {
                    break; // no update was accepted
                }
                int block = u(frame[7]) << 8 | u(frame[8]);
                byte[] data = Arrays.copyOfRange(frame, 9, frame.length - 2);
                if (block == corruptBlock) {
                    data[0] ^= 0x5A;
                }
                blocks.put(block, data);
                send(withCrc16(new byte[]{0x01, 0x42, 0x03, (byte) 0xEE, frame[7], frame[8]}));
                break;
            case 0xDF:
                String expected = Long.toHexString((long) u(frame[4]) << 24 | u(frame[5]) << 16 | u(frame[6]) << 8 | u(frame[7]));
                send(expected.equals(firmwareCrc32()) ? ModbusMessageManager.CHECKSUM_SUCCEED : ModbusMessageManager.CHECKSUM_FAILED);
                break;
        }
    }
}
