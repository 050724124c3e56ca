/*
 * Shared fixture for the reader tests. Before each test it turns the Bluetooth adapter on, bonds
 * one device named P84-0001 at READER, takes the controller from DCSwiper.getInstance and points
 * its listener at a recording proxy. Every callback, whether from the listener or from any
 * interface passed to record, is appended to events as its name plus arguments. await runs the
 * main looper and removes the first entry that matches, so each event is consumed once. tdes
 * computes the expected cryptograms independently of the controller.
 */
package com.zaldalia;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zaldalia.P84.lib.inter.CDCSwipeController;
import com.zaldalia.P84.lib.inter.DCSwiper;
import com.zaldalia.P84.lib.inter.DCSwiperControllerListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.zaldalia.P84.lib.util.DCCharUtils.hexString2ByteArray;
import static com.zaldalia.P84.lib.util.DCCharUtils.showResult16Str;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bonded P84 reader (the adapter on), the app's controller, and what it reports, as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTest {
    /**
     * This is the only bonded address, so a connect to any other address has no device behind it.
     */
    protected static final String READER = "00:11:22:33:44:55";
    /**
     * Double-length Triple DES keys as 32 hex characters; tdes extends each one to 24 bytes.
     */
    protected static final String MAIN = "0123456789ABCDEFFEDCBA9876543210";
    protected static final String PIN_KEY = "1111111111111111222222222222222F";
    protected static final String MAC_KEY = "3333333333333333444444444444444F";
    protected static final String PAN = "6222020200112233445";
    /**
     * Callbacks may arrive off the test thread while await iterates; a copy-on-write list lets
     * await remove an entry in the middle of its loop.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected Application app;
    protected CDCSwipeController swiper;

    @Before
    public void bondReader() {
        app = RuntimeEnvironment.getApplication();
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(READER);
        shadowOf(reader).setName("P84-0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        swiper = DCSwiper.getInstance(app);
        swiper.setM_swiperControllerListener(record(DCSwiperControllerListener.class));
    }

    /** An implementation of the listener interface that adds each call, "name[args]", to events. */
    protected <T> T record(Class<T> type) {
        // Every method of the proxy returns null, so record suits only interfaces whose methods
        // return void or an object; a primitive return type would fail when null is unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Arguments are formatted with Arrays.toString, so onError with 1007 is recorded as
            // onError[1007], which is the form tests compare against.
            events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return null;
        }));
    }

    /** Runs the main looper until an event starting with one of the texts arrives (at most 5 s); takes it. */
    protected String await(String... starts) throws InterruptedException {
        // Polls every 10 ms until 5000 ms have passed.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Callbacks posted to the main looper run only when the test idles it.
            ShadowLooper.idleMainLooper();
            for (String e : events) {
                for (String start : starts) {
                    // remove returns false if another pass already took e, so each event is
                    // returned at most once; startsWith lets a test pass a prefix such as onFail
                    // and get the full entry back.
                    if (e.startsWith(start) && events.remove(e)) {
                        return e;
                    }
                }
            }
        }
        // The message lists the events that did arrive, which shows what came instead.
        throw new AssertionError(Arrays.toString(starts) + " not in " + events);
    }

    protected void connect() throws InterruptedException {
        // connect returns only after onDeviceConnected, so callers can rely on a live link.
        swiper.connectDevice(READER, 5);
        await("onDeviceConnected");
    }

    /** The main key, then the PIN and MAC keys sent under it. */
    protected void loadKeys() {
        // The main key must go first; the PIN and MAC keys are then sent ECB-encrypted under it,
        // with null as the third argument.
        assertTrue(swiper.importMainKey(MAIN));
        assertTrue(swiper.importWorkingKey(tdes("ECB", MAIN, PIN_KEY), tdes("ECB", MAIN, MAC_KEY), null));
    }

    protected static Map<String, String> card(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments go in key, value order; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Triple DES (16-byte key) of hex data, as hex: ECB encrypts, CBC encrypts with a zero IV. */
    protected static String tdes(String mode, String key, String data) {
        try {
            Cipher c = Cipher.getInstance("DESede/" + mode + "/NoPadding");
            // A 16-byte key K1K2 becomes the 24-byte DESede key K1K2K1 by appending its first 16
            // hex characters.
            SecretKeySpec k = new SecretKeySpec(hexString2ByteArray(key + key.substring(0, 16)), "DESede");
            // With NoPadding the data must be a multiple of 8 bytes, so callers pad it themselves,
            // as the MAC test does with zeros.
            if (mode.equals("CBC")) c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(new byte[8]));
            else c.init(Cipher.ENCRYPT_MODE, k);
            return showResult16Str(c.doFinal(hexString2ByteArray(data)));
        } catch (Exception e) {
            // Crypto failures become assertion errors, so callers need not handle checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
