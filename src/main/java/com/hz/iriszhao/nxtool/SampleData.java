package com.hz.iriszhao.nxtool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain values for the sample mode, in which the screens run without a device.
 */
public class SampleData {
    /**
     * This is a mutable global flag; every screen reads the same value.
     */
    public static boolean useSampleData = false;
    /**
     * Uses the same "model: serial" form as a scanned device name.
     */
    public static final String Sample_DEVICE_NAME = "M6: SAMPLE00000000";
    public static final String Sample_DEVICE_ADDRESS = "00:00:00:00:00:00";

    /**
     * In the order of ControlPageActivity's edit texts: power set point, power ramp, voltage set
     * point, voltage ramp, charge limit, discharge limit, PF, AC ramp, export limit, import limit.
     */
    public static List<Integer> controlData = Arrays.asList(3000, 100, 400, 10, 5000, 5000, 100, 50, 6000, 6000);

    /**
     * Dates are "day month year hour minute second", with a two-digit year. The list is an
     * ArrayList, so entries can be added or removed.
     */
    public static List<DeviceLog> logSampleList = new ArrayList<>(Arrays.asList(
            new DeviceLog("12 3 24 8 15 0",
                    errors(MessageManager.getPowerErrorArray()[13]),
                    new ArrayList<String[]>(), "normal operation"),
            new DeviceLog("12 3 24 9 2 30",
                    new ArrayList<String[]>(),
                    errors(MessageManager.getSafetyErrorArray()[18]), "Startup"),
            new DeviceLog("13 3 24 17 45 10",
                    errors(MessageManager.getPowerErrorArray()[14]),
                    errors(MessageManager.getSafetyErrorArray()[0]), "normal operation")));

    /**
     * Wraps a single error entry in a one-element list, the form DeviceLog takes for its errors.
     */
    private static List<String[]> errors(String[] error) {
        List<String[]> list = new ArrayList<>();
        list.add(error);
        return list;
    }
}
