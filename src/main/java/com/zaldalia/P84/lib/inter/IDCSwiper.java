package com.zaldalia.P84.lib.inter;

/**
 * The card reader as the React Native module drives it; CDCSwipeController implements it.
 */
public interface IDCSwiper {
    void setM_swiperControllerListener(DCSwiperControllerListener m_swiperControllerListener);

    void startScan(String[] filterName, long timeout);

    void connectDevice(String devAddress, long timeout);

    void disconnectDevice();

    void cancelTrans();

    boolean isConnected();

    void getDeviceInfo();

    void setSwiperParameters(int type, Object data);

    void startSwiper(String amount, long timeout);

    void getPinBlock(int timeout);
}
