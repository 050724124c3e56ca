package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

/**
 * What the Bluetooth link reports to CDCSwipeController.
 */
public interface BlueStateListener {
    /** 1: a device was found (the list is BlueManager.getDeviceList()); 0: the scan stopped. */
    void scanDeviceState(int state, DcBleDevice device);

    /** 1: connected; 0: the connection failed; anything else: disconnected. */
    void conDeviceState(int state, DcBleDevice device);

    void deviceNoConnect();
}
