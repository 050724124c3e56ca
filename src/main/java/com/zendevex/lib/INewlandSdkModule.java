/*
 * Declares the device operations a bridge module implements, from scanning and connecting through
 * key loading, PIN entry, MAC calculation and card reading. Every method returns void and takes a
 * React Native Promise as its last parameter, which is how each call reports its outcome.
 */
package com.zendevex.lib;

import com.facebook.react.bridge.Promise;

public interface INewlandSdkModule {
    void startScanning(Integer timeout, Promise promise);
    void stopScanning(Promise promise);
    void connect(String macAddress, Promise promise);
    void disconnect(Promise promise);
    void setDeviceTime(Promise promise);
    void fetchDeviceInfo(Promise promise);
    void updateFirmware(String data, Promise promise);
    void fetchPowerLevel(Promise promise);
    void loadKey(Promise promise);
    void pinInput(String cardNo, String amount, Promise promise);
    void callDeviceKeyboardInput(String randomKey, int inputType, Promise promise);
    void calculateMac(String dataString, Promise promise);
    void cancelCurrentOperation(Promise promise);
    void fetchCardInfo(String timeout, Promise promise);
}
