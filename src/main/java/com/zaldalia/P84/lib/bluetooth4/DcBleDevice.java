package com.zaldalia.P84.lib.bluetooth4;

/**
 * A card reader reachable over Bluetooth: its name and address.
 */
public class DcBleDevice {
    private final String name;
    private final String address;

    public DcBleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
