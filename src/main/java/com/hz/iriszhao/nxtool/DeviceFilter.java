package com.hz.iriszhao.nxtool;

/**
 * Tells the inverters apart by the code at the start of their advertised name, as in "M6: <SN>".
 */
public class DeviceFilter {
    public static final int TYPE_M5 = 5;
    public static final int TYPE_M6 = 6;
    public static final int TYPE_M8 = 8;
    public static final int TYPE_CN = 10;
    public static final int TYPE_E30 = 30;
    /**
     * CODES and TYPES pair up by index, so both must keep the same order and length.
     */
    private static final String[] CODES = {"M5", "M6", "M8", "CN", "E30"};
    private static final int[] TYPES = {TYPE_M5, TYPE_M6, TYPE_M8, TYPE_CN, TYPE_E30};

    public static boolean lookup(String name) {
        return checkType(name) != -1;
    }

    /**
     * Returns -1 for a name that is no inverter's.
     */
    public static int checkType(String name) {
        // A name without a colon is no inverter's.
        if (name == null || !name.contains(":")) {
            return -1;
        }
        // Takes the trimmed text before the first colon. "M6: 123" gives "M6", which maps to 6.
        // The match is case-sensitive, so "m6" gives -1.
        String code = name.substring(0, name.indexOf(":")).trim();
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return TYPES[i];
            }
        }
        return -1;
    }
}
