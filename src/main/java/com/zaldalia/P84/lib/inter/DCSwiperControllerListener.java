package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

/**
 * What the card reader reports, delivered on the looper CDCSwipeController was created on.
 */
public interface DCSwiperControllerListener {
    void onDeviceScanning();

    void onDeviceScanStopped();

    void onDeviceListRefresh(List<DcBleDevice> devices);

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    /** A call was made while no reader is connected. */
    void onWaitingForDevice();

    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onWaitingForCardSwipe();

    void onReturnCardInfo(Map<String, String> cardInfo);

    void onTimeout();

    /** One of CDCSwipeController's DCSWIPER_ERROR_ codes. */
    void onError(int errorState);

    void onNeedInsertICCard();

    void onDetectedCard();

    void onReturnPinBlock(String pinBlock);

    void onPressCancelKey();
}
