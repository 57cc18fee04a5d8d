package com.obroren.wtcommon.util;

/**
 * A firmware version such as "6.2.0" or "v6.2.0", compared field by field.
 */
public class FirmwareVersion {

    /**
     * The system property that gives the switch's firmware version.
     */
    public static final String SWITCH_FIRMWARE_PROPERTY = "switch.firmware";

    private int[] fields;

    public FirmwareVersion(String version) {
        String[] parts = version.trim().replaceFirst("^[vV]", "").split("\\.");
        fields = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A field keeps only its leading digits, so "2a" gives 2. A field without leading
            // digits counts as 0.
            String digits = parts[i].replaceAll("\\D.*$", "");
            fields[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
        }
    }

    /**
     * The switch's version from the switch.firmware setting; unset means a
     * switch older than 6.2.0.
     */
    public static FirmwareVersion getSwitchFirmwareVersion() {
        // An unset property reads as 0.0.0, below any real version.
        return new FirmwareVersion(System.getProperty(SWITCH_FIRMWARE_PROPERTY, "0.0.0"));
    }

    public boolean greaterThanorEquals(FirmwareVersion other) {
        // Missing fields count as 0, so "6.2" equals "6.2.0". Equal versions return true.
        for (int i = 0; i < Math.max(fields.length, other.fields.length); i++) {
            int a = i < fields.length ? fields[i] : 0;
            int b = i < other.fields.length ? other.fields[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }
}
