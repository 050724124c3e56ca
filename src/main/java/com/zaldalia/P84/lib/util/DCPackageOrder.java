package com.zaldalia.P84.lib.util;

public class DCPackageOrder {
    /**
     * The clear PIN block without a card number (ISO 9564 format 0 over an all-zero PAN):
     * 0, the PIN length in one hex digit, the PIN, F up to 16 digits.
     */
    public static String getPinBlockNoPan(String pin) {
        return ("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
    }
}
