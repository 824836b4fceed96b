/*
 * Holds app-wide static settings: the app type, a log-source flag, the current device model, and
 * the system, power and safety firmware versions. A table maps short serial-number codes to model
 * names, and Model looks its name up in that table when it is built. Two dotted-version
 * comparators return true only when the first of two three-part versions is strictly higher.
 * setSystemVersion uses one of them to pick which energy-read message MessageManager sends.
 */
package com.hz.iriszhao.nxtool;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
    enum AppType {
        Developer,
        Full,
        FAE,
        Installer,
        EndUser
    }

    public static AppType appType = AppType.EndUser;
    public static boolean readLogFromSystem = true;

    /**
     * Static fields initialize in text order, so this Model is built while modelMap is still null.
     * The constructor's null branch fills a map, the next line replaces it with a new one, and the
     * static block refills that. With the code "" the name resolves to "".
     */
    public static Model model = new Model("");
    static Map<String, String> modelMap = new HashMap<>();

    public static String systemVersion = "100.100.100";
    public static String powerVersion = "100.100.100";
    public static String safetyVersion = "100.100.100";

    static {
        // Several codes share one model name; for example O5D, O6P, O82 and O7Z all resolve to
        // GPI60210033.
        modelMap.put("O76", "GPI40210038");

        modelMap.put("O6X", "GPI50210041");

        modelMap.put("O5D", "GPI60210033");
        modelMap.put("O6P", "GPI60210033");
        modelMap.put("O82", "GPI60210033");
        modelMap.put("O7Z", "GPI60210033");

        modelMap.put("O78", "GPI60214033");

        modelMap.put("O7G", "GPI60215033");

        modelMap.put("O5L", "GPI76210034");
        modelMap.put("O7T", "GPI76210034");
        modelMap.put("O83", "GPI76210034");
        modelMap.put("O81", "GPI76210034");

        modelMap.put("O7H", "GPI76214034");

        modelMap.put("O6V", "GPI80215064");

        modelMap.put("O7Q", "GPI10310039");

        modelMap.put("O7D", "GPI50210060");
        modelMap.put("O6D", "GPI50210050");

        modelMap.put("O8E", "GPI30330063");
    }

    static class Model {
        private String snModel;
        private String modelName;

        Model(String snModel) {
            this.snModel = snModel;
            // This is reached only while modelMap is still null, as happens for the static model
            // field, so the lookup below still finds these pairs.
            if (modelMap == null) {
                modelMap = new HashMap<>();
                modelMap.put("O76", "GPI40210038");
                modelMap.put("O6X", "GPI50210041");

                modelMap.put("O5D", "GPI60210033");
                modelMap.put("O6P", "GPI60210033");
                modelMap.put("O82", "GPI60210033");
                modelMap.put("O7Z", "GPI60210033");
                modelMap.put("O78", "GPI60214033");

                modelMap.put("O7G", "GPI60215033");

                modelMap.put("O5L", "GPI76210034");
                modelMap.put("O7T", "GPI76210034");
                modelMap.put("O83", "GPI76210034");
                modelMap.put("O81", "GPI76210034");
                modelMap.put("O7H", "GPI76214034");

                modelMap.put("O6V", "GPI80215064");
                modelMap.put("O7Q", "GPI10310039");
                modelMap.put("O7D", "GPI50210060");

                modelMap.put("O6D", "GPI50210050");

                modelMap.put("O8E", "GPI30330063");
            }
            // An unknown code, including "", leaves modelName as an empty string rather than null.
            if (modelMap.containsKey(snModel)) {
                modelName = modelMap.get(snModel);
            } else {
                modelName = "";
            }
        }

        public String getSnModel() {
            return snModel;
        }

        public String getModelName() {
            return modelName;
        }
    }

    // version1 > version2
    // version pattern eg 1.0.2
    public static boolean version1IsHigher(String version1, String version2) {
        String[] version1Pattern = version1.split("\\.");
        String[] version2Pattern = version2.split("\\.");
        int[] version1Value = new int[3];
        int[] version2Value = new int[3];
        if (version1Pattern.length != 3 || version2Pattern.length != 3) {
            return false;
        }
        try {
            // Parts are compared numerically from left to right, and the first differing part
            // decides. For example, "2.1.18" vs "2.1.9" ties on 2 and 1, then 18 > 9 gives true,
            // and "2.10.0" beats "2.9.0". Equal versions give false, and a non-numeric part throws
            // and gives false.
            for (int i = 0; i < 3; i++) {
                version1Value[i] = Integer.parseInt(version1Pattern[i]);
                version2Value[i] = Integer.parseInt(version2Pattern[i]);

                if (version1Value[i] > version2Value[i]) return true; // version1 higher.
                else if (version1Value[i] < version2Value[i])
                    return false;  // version1 lower.
            }
        } catch (NumberFormatException e) {
            /* version pattern wrong */
            return false;
        }
        return false; // version same
    }

    /**
     * It follows the same rules and gives the same results as version1IsHigher, except that a
     * non-numeric part also prints the stack trace.
     */
    public static boolean versionFirstOneHigher(String version1, String version2) {
        String[] version1Pattern = version1.split("\\.");
        String[] version2Pattern = version2.split("\\.");

        if (version1Pattern.length != 3 || version2Pattern.length != 3) {
            return false;
        }

        int[] version1Value = new int[3];
        int[] version2Value = new int[3];
        try {
            for (int i = 0; i < 3; i++) {
                version1Value[i] = Integer.parseInt(version1Pattern[i]);
                version2Value[i] = Integer.parseInt(version2Pattern[i]);

                if (version1Value[i] > version2Value[i]) return true;
                else if (version1Value[i] < version2Value[i])
                    return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static void setSystemVersion(String version) {
        systemVersion = version;
        // Only versions strictly above 2.1.18 choose EnergyFromSystem; 2.1.18 itself, lower
        // versions and malformed strings all get Energy. The string is stored first, even when it
        // is malformed.
        if (versionFirstOneHigher(version,"2.1.18")) {
            MessageManager.cmdReadEnergy = MessageManager.generateByteMessage("EnergyFromSystem");
        } else {
            MessageManager.cmdReadEnergy = MessageManager.generateByteMessage("Energy");
        }
    }
}
