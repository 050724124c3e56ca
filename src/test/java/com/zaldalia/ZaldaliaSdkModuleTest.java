/*
 * Tests the React Native bridge for the P84 reader through its promises, on top of the bonded
 * reader and recording controller from ReaderTest. Each bridge call gets a TestPromise, and the
 * test waits up to 5 s for it to settle. A card read needs presentCard before connecting and
 * fetching, and a PIN read needs a read card plus loaded keys. The checks on swiper.isConnected
 * depend on the module and the fixture reaching the same controller.
 */
package com.zaldalia;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.mgjgpayapp.testing.TestPromise;
import com.zaldalia.P84.lib.model.BlueManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ZaldaliaSdkModuleTest extends ReaderTest {
    /**
     * Track 2 data is the PAN, the separator =, then 2512, which the magnetic test expects back as
     * valid_date, followed by the remaining digits.
     */
    private static final String TRACK2 = PAN + "=25121010000012300000";
    private ZaldaliaSdkModule module;

    @Before
    public void createModule() {
        module = new ZaldaliaSdkModule(new ReactApplicationContext(app));
    }

    /**
     * Fails with the message settled if the promise has not settled within 5 s, so a hung call is
     * reported here rather than as a later null.
     */
    private TestPromise call(Consumer<TestPromise> method) {
        TestPromise p = new TestPromise();
        method.accept(p);
        assertTrue("settled", p.await(5000));
        return p;
    }

    /**
     * Presents the card before connecting, then fetches with amount 12.00 and returns the resolved
     * card map.
     */
    private ReadableMap fetchCard(int how, String... data) {
        BlueManager.presentCard(how, card(data));
        call(p -> module.connect(READER, p));
        return (ReadableMap) call(p -> module.fetchCardInfo("12.00", p)).resolved;
    }

    @Test
    public void startScanSettlesWithTheBondedReadersWhenTheScanStops() {
        TestPromise p = new TestPromise();
        module.startScan(p);
        // Advances 10 s of looper time so the scan's end runs; only then does the promise resolve,
        // with the bonded readers.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(p.await(5000));
        ReadableArray found = (ReadableArray) p.resolved;
        assertEquals(1, found.size());
        assertEquals("P84-0001", found.getMap(0).getString("name"));
        assertEquals(READER, found.getMap(0).getString("address"));
    }

    @Test
    public void connectReachesABondedReaderOnly() {
        // An unbonded address rejects with ERROR_DEVICE_CONNECT, while the bonded one resolves
        // with no rejection.
        assertEquals("ERROR_DEVICE_CONNECT", call(p -> module.connect("66:77:88:99:AA:BB", p)).message());
        assertNull(call(p -> module.connect(READER, p)).rejected);
        assertTrue(swiper.isConnected());
    }

    @Test
    public void disconnect() {
        call(p -> module.connect(READER, p));
        assertNull(call(p -> module.disconnect(p)).rejected);
        assertFalse(swiper.isConnected());
    }

    @Test
    public void cancelCurrentOperationEndsTheWaitForACard() {
        call(p -> module.connect(READER, p));
        TestPromise fetch = new TestPromise(), cancel = new TestPromise();
        module.fetchCardInfo("12.00", fetch);
        // fetch.await(50) both paces the retries and stops them once the fetch settles, so there
        // are at most 100 tries, about 5 s.
        for (int i = 0; i < 100 && !fetch.await(50); i++) {
            module.cancelCurrentOperation(cancel); // until the reader has begun to wait
        }
        assertEquals("ERROR_FETCH_CARD_INFO_CANCELED", fetch.message());
        // settled counts settlements, so a count above zero with no rejection means at least one
        // cancel resolved.
        assertTrue(cancel.settled.get() > 0);
        assertNull(cancel.rejected);
    }

    @Test
    public void fetchCardInfoReadsAChipCard() {
        // The chip card carries 5A with the PAN and F filler, 5F24, 5F34, 57, 9F26, and DF75 09,
        // one of the values that CDCSwipeControllerTest shows being read successfully.
        ReadableMap card = fetchCard(BlueManager.INSERTED, "5A", PAN + "F", "5F24", "251231", "5F34", "01",
                "57", PAN + "D2512101", "9F26", "1122334455667788", "DF75", "09");
        assertEquals("IC_CARD", card.getString("type"));
        // card_number drops the F filler of 5A, and the expiry is the first four digits of 5F24.
        assertEquals(PAN, card.getString("card_number"));
        assertEquals("01", card.getString("card_sequence_number"));
        assertEquals("2512", card.getString("card_expiration_date"));
        assertEquals(PAN + "D2512101", card.getString("track_2_eqv_data"));
        String tlv = card.getString("tlv_package");
        // The package opens with 9F26 exactly as given and carries 9F02 with 000000001200, the
        // 12.00 amount written as twelve digits with two decimals.
        assertTrue(tlv, tlv.startsWith("9F26081122334455667788") && tlv.contains("9F0206000000001200"));
    }

    @Test
    public void fetchCardInfoReadsAMagneticCard() {
        ReadableMap card = fetchCard(BlueManager.SWIPED, "TRACK2", TRACK2, "TRACK3", "99" + PAN + "=156");
        assertEquals("MAGNETIC_CARD", card.getString("type"));
        assertEquals(PAN, card.getString("card_number"));
        // valid_date is the four digits after = in track 2.
        assertEquals("2512", card.getString("valid_date"));
        assertEquals(TRACK2, card.getString("second_track_data"));
        assertEquals("99" + PAN + "=156", card.getString("third_track_data"));
    }

    @Test
    public void fetchDeviceInfoSettlesWithWhatTheReaderReports() {
        call(p -> module.connect(READER, p));
        ReadableMap info = (ReadableMap) call(p -> module.fetchDeviceInfo(p)).resolved;
        // Each key is taken from the device info text the reader reports.
        assertEquals("00112233445500000000", info.getString("KSN"));
        assertEquals("V1.00", info.getString("VERSION"));
        assertEquals("P84", info.getString("POSTYPE"));
    }

    @Test
    public void callDeviceKeyboardInputSettlesWithThePinBlockOfTheTypedPin() {
        fetchCard(BlueManager.SWIPED, "TRACK2", TRACK2);
        // Keys are loaded after the card is read and before the PIN is typed; typePin supplies the
        // digits entered on the reader's keypad.
        loadKeys();
        BlueManager.typePin("123456");
        // The expected block is the length 06, then the digits 123456, then F filler to 8 bytes,
        // encrypted under PIN_KEY in ECB.
        assertEquals(tdes("ECB", PIN_KEY, "06123456FFFFFFFF"), call(p -> module.callDeviceKeyboardInput(p)).resolved);
    }

    @Test
    public void callsWithoutAReaderAreRejected() {
        // No connect is made before this call, so the module rejects instead of asking the reader.
        assertEquals("ERROR_DEVICE_NOT_CONNECTED", call(p -> module.fetchDeviceInfo(p)).message());
    }

    @Test
    public void show() {
        module.show("Insert the card", Toast.LENGTH_LONG);
        assertEquals("Insert the card", ShadowToast.getTextOfLatestToast());
    }
}
