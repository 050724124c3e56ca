/*
 * Exposes a card swiper to JavaScript as promise-returning methods. Every call fetches the
 * controller from DCSwiper.getInstance and installs a new SimpleSwiperListener holding the
 * caller's promise before starting the operation. That listener settles its promise at most once.
 * It shares the module's device list, which scan callbacks refill and the scan-stopped callback
 * reports.
 */
package com.zaldalia;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Toast;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.inter.CDCSwipeController;
import com.zaldalia.P84.lib.inter.DCSwiper;
import com.zaldalia.P84.lib.inter.DCSwiperControllerListener;
import com.zaldalia.P84.lib.inter.IDCSwiper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * React Native bridge to the card swiper; each call settles its Promise through a listener
 * installed for that call, but for a cancel with a reader connected, which settles at once.
 */
public class ZaldaliaSdkModule extends ReactContextBaseJavaModule{

  private IDCSwiper m_dcswiperController = null;
  /**
   * Devices from the current scan: startScan empties it, onDeviceListRefresh replaces its contents
   * and onDeviceScanStopped reads it.
   */
  private List<DcBleDevice> list = new ArrayList<DcBleDevice>();

  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";

  /**
   * getDefaultAdapter returns null on hardware without Bluetooth.
   */
  private BluetoothAdapter bluetoothAdapter = null;
  private Context context = null;

  public ZaldaliaSdkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this exact name through NativeModules.
    return "ZaldaliaSDKModule";
  }

  /**
   * Turns controller callbacks into the outcome of one promise. Callbacks that end an operation
   * resolve or reject it, while progress callbacks do nothing.
   */
  private class SimpleSwiperListener implements DCSwiperControllerListener {

    private Promise mPromise;

    public SimpleSwiperListener(Promise promise) {
      this.mPromise = promise;
    }

    /**
     * Clearing mPromise makes the first outcome final: if onDeviceConnected resolves and
     * onDeviceDisconnected follows, the later rejection is dropped.
     */
    private void resolveWith(Object object) {
      if (mPromise != null) mPromise.resolve(object);
      mPromise = null;
    }

    private void rejectWith(String key, String value) {
      if (mPromise != null) mPromise.reject(key, value);
      mPromise = null;
    }

  @Override
    public void onDeviceScanning() {
    }

    @Override
    public void onDeviceScanStopped() {
      WritableArray array = Arguments.createArray();
      // Each device becomes a map with name and address, in the order of the last refresh.
      for (DcBleDevice device : list) {
        WritableMap map = Arguments.createMap();
        map.putString("name", device.getName());
        map.putString("address", device.getAddress());
        array.pushMap(map);
      }
      resolveWith(array);
    }

    @Override
    public void onDeviceListRefresh(final List<DcBleDevice> devices) {
      // Replaces rather than appends, so the list holds only the latest batch the controller
      // reported.
      list.clear();
      list.addAll(devices);
    }

    @Override
    public void onDeviceConnected() {
      resolveWith(null);
    }

    @Override
    public void onDeviceConnectedFailed() {
      rejectWith("errMsg", "ERROR_DEVICE_CONNECT");
    }

    @Override
    public void onDeviceDisconnected() {
      // A pending connect, fetchCardInfo or other call fails when the reader goes; only disconnect
      // resolves (its listener overrides this).
      rejectWith("errMsg", "ERROR_DEVICE_NOT_CONNECTED");
    }

    @Override
    public void onWaitingForDevice() {
      rejectWith("errMsg", "ERROR_DEVICE_NOT_CONNECTED");
    }

    @Override
    public void onReturnDeviceInfo(final Map<String, String> deviceInfo) {
      WritableMap map = Arguments.createMap();
      // Every key and value of the reader's info map is copied as a string, unchanged.
      for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
        map.putString(entry.getKey(), entry.getValue());
      }
      resolveWith(map);
    }

    @Override
    public void onWaitingForCardSwipe() {
    }

    @Override
    public void onReturnCardInfo(final Map<String, String> cardsinfo) {
      WritableMap map = Arguments.createMap();
      // A switch on a String throws NullPointerException when CRADTYPE is absent, and any value
      // other than 0 or 1 resolves with an empty map.
      switch (cardsinfo.get("CRADTYPE")) {
        case "0":
          map.putString("type", "IC_CARD");
          map.putString("card_number", cardsinfo.get("CARDNUMBER"));
          map.putString("card_sequence_number", cardsinfo.get("CRDSQN"));
          map.putString("card_expiration_date", cardsinfo.get("EXPIRED"));
          map.putString("tlv_package", cardsinfo.get("ICDATA"));
          map.putString("track_2_eqv_data", cardsinfo.get("TRACK2"));
          break;
        case "1":
          map.putString("type", "MAGNETIC_CARD");
          map.putString("card_number", cardsinfo.get("CARDNUMBER"));
          map.putString("valid_date", cardsinfo.get("EXPIRED"));
          // Magnetic results always report first-track data as an empty string.
          map.putString("first_track_data", "");
          map.putString("second_track_data", cardsinfo.get("TRACK2"));
          map.putString("third_track_data", cardsinfo.get("TRACK3"));
          break;
      }
      resolveWith(map);
    }

    @Override
    public void onTimeout() {
      rejectWith("errMsg", "ERROR_FETCH_CARD_INFO_TIMEOUT");
    }

    @Override
    public void onError(int errorState) {
      // Only the IC-card code gets its own error, and every other code rejects with
      // ERROR_SWIPE_FAILED.
      switch (errorState) {
        case CDCSwipeController.DCSWIPER_ERROR_SWIPER_IC: rejectWith("errMsg", "ERROR_SWIPE_IC_CARD"); break;
        default: rejectWith("errMsg", "ERROR_SWIPE_FAILED");
      }
    }

    @Override
    public void onNeedInsertICCard() {
    }

    @Override
    public void onDetectedCard() {
    }

    @Override
    public void onReturnPinBlock(final String pinBlock) {
      // The PIN block string becomes the result of callDeviceKeyboardInput.
      resolveWith(pinBlock);
    }

    @Override
    public void onPressCancelKey() {
      rejectWith("errMsg", "ERROR_FETCH_CARD_INFO_CANCELED");
    }
  };

  @ReactMethod
  public void startScan(Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    list.clear();
    // The promise settles with the devices found when the scan stops.
    m_dcswiperController.startScan(null, 10L);
  }

  @ReactMethod
  public void connect(String devAddress, Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    // Resolves with null on onDeviceConnected, and rejects if a failure or disconnect callback
    // arrives first.
    m_dcswiperController.connectDevice(devAddress, 20L);
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    // Overrides onDeviceDisconnected so the event that rejects every other call resolves this one.
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise) {
      @Override
      public void onDeviceDisconnected() {
        super.resolveWith(null);
      }
    });
    m_dcswiperController.disconnectDevice();
  }

  @ReactMethod
  public void cancelCurrentOperation(Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    if (m_dcswiperController.isConnected()) {
      // The pending call's listener stays, to settle that call on the cancel; this one is done.
      m_dcswiperController.cancelTrans();
      promise.resolve(null);
      return;
    }
    // With no reader connected, this promise waits on the listener, which rejects on
    // onWaitingForDevice or onDeviceDisconnected with ERROR_DEVICE_NOT_CONNECTED.
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    m_dcswiperController.cancelTrans();
  }

  @ReactMethod
  public void fetchCardInfo(String amount, Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    // Resolves with the card map from onReturnCardInfo. It rejects if onTimeout, onError,
    // onPressCancelKey or onDeviceDisconnected comes first.
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    m_dcswiperController.setSwiperParameters(1, 2);
    m_dcswiperController.startSwiper(amount, 60L);
  }

  @ReactMethod
  public void fetchDeviceInfo(Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    // Settles through onReturnDeviceInfo with the reader's info as a string map.
    m_dcswiperController.getDeviceInfo();
  }

  @ReactMethod
  public void callDeviceKeyboardInput(Promise promise) {
    m_dcswiperController = DCSwiper.getInstance(this.context);
    m_dcswiperController.setM_swiperControllerListener(new SimpleSwiperListener(promise));
    // Settles through onReturnPinBlock, or rejects on timeout, error, cancel key or disconnect.
    m_dcswiperController.getPinBlock(60);
  }

  @ReactMethod
  public void show(String message, int duration) {
    // duration goes to Toast unchanged, so callers pass Toast.LENGTH_SHORT (0) or
    // Toast.LENGTH_LONG (1).
    Toast.makeText(getReactApplicationContext(), message, duration).show();
  }
}
