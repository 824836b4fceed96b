/*
 * Maps Bluetooth LE service and characteristic UUID strings to readable names, and holds the UUIDs
 * the app uses to find its communication service and its notify and write characteristics. The
 * static block fills the map once, when the class loads. lookup then returns the stored name, or
 * the caller's default.
 */
package com.hz.iriszhao.nxtool;

import java.util.HashMap;

public class GattAttributes {
    private static HashMap<String, String> attributes = new HashMap<>();
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "0000f2f6-0000-1000-8000-00805f9b34fb";
    public static String BLE_COMM_SERVICE = "0000f2f0-0000-1000-8000-00805f9b34fb";
    public static String BLE_NOTIFY_CHARACTERISTIC = "0000f2f7-0000-1000-8000-00805f9b34fb";
    public static String BLE_WRITE_CHARACTERISTIC = "0000f2f6-0000-1000-8000-00805f9b34fb";
    static {
        // Sample Services.
        attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // Sample Characteristics.
        attributes.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put(BLE_COMM_SERVICE, "Communicate Service");
        attributes.put(BLE_NOTIFY_CHARACTERISTIC, "Notify Characteristic");
        attributes.put(BLE_WRITE_CHARACTERISTIC, "Communicate Characteristic");
    }

    /**
     * Keys match only as exact strings, so the uuid must be in the same lowercase 128-bit form as
     * the keys. An unknown or null uuid returns defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * This second set of service, notify and write UUIDs is not entered in the name map, so lookup
     * returns the default for each of them.
     */
    public static  String BLE_COMM_SERVICE_UNIQUE = "ee6d7170-88c6-11e8-b444-060400ef5315";
    public static  String BLE_NOTIFY_CHARACTERISTIC_UNIQUE = "ee6d7172-88c6-11e8-b444-060400ef5315";
    public static  String BLE_WRITE_CHARACTERISTIC_UNIQUE = "ee6d7171-88c6-11e8-b444-060400ef5315";
}
