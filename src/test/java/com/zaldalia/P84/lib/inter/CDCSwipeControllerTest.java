/*
 * Tests the reader controller against the P84 behaviour that BlueManager drives. Each test
 * connects to the bonded reader from ReaderTest, sets up a card, battery level or PIN entry
 * through BlueManager, and then waits for the callback the controller posts. Firmware upgrade and
 * check21 verification talk to a local UpgradeServer whose address is saved under the HTTP key in
 * SharedFile. Callbacks from IResult and from the listener land in the same events list, so await
 * takes them by name in the order they are expected.
 */
package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.WebAPI.UpgradeServer;
import com.zaldalia.P84.lib.model.BlueManager;
import com.zaldalia.P84.lib.util.SharedFile;
import com.zaldalia.ReaderTest;

import org.junit.Test;

import java.util.Random;

import static com.zaldalia.P84.lib.model.BlueManager.INSERTED;
import static com.zaldalia.P84.lib.model.BlueManager.SWIPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CDCSwipeControllerTest extends ReaderTest {
    /**
     * Records the outcomes of checkRefresh, sendData and check21 in the same events list as the
     * listener callbacks.
     */
    private final IResult result = record(IResult.class);

    /** Presents the card and runs a sale of 1.00 on it: the card's data or the error. */
    private String swipe(int how, String... card) throws InterruptedException {
        // The card must be presented before startSwiper; the helper returns whichever of
        // onReturnCardInfo or onError arrives first, with its arguments.
        BlueManager.presentCard(how, card(card));
        swiper.setSwiperParameters(1, 2);
        // The second argument is the wait for a card; the timeout tests pass 1 to provoke
        // onTimeout.
        swiper.startSwiper("1.00", 5);
        return await("onReturnCardInfo", "onError");
    }

    private void checkRefresh(String http) {
        SharedFile.putStringData(app, "HTTP", http);
        swiper.checkRefresh(result);
    }

    @Test
    public void scanRunsUntilStopped() throws Exception {
        swiper.startScan(new String[]{"P84"}, 60);
        await("onDeviceListRefresh");
        swiper.stopScan();
        await("onDeviceScanStopped");
    }

    @Test
    public void batteryLevels() throws Exception {
        // Before any connection there is no reader to ask, so the failure code comes back.
        assertEquals(CDCSwipeController.DCSWIPER_ERROR_FAILED, swiper.getBatteryStatus());
        connect();
        // Expected status for each bar count: 0 bars gives -1, 1 gives 0, and 2 or 3 both give 1.
        int[] status = {-1, 0, 1, 1};
        for (int bars = 0; bars < status.length; bars++) {
            BlueManager.setBattery(bars);
            assertEquals(status[bars], swiper.getBatteryStatus());
        }
    }

    @Test
    public void macIsComputedUnderTheLoadedMacKey() throws Exception {
        connect();
        loadKeys();
        // The 10-byte input is zero-padded to 16 bytes and CBC-encrypted under the MAC key with a
        // zero IV. The last 8-byte block, hex characters 16 to 32, is the MAC the controller must
        // return.
        String cbc = tdes("CBC", MAC_KEY, "0102030405060708090A000000000000");
        assertEquals(cbc.substring(16), swiper.calcMac("0102030405060708090A"));
    }

    @Test
    public void pinIsEncryptedUnderTheLoadedPinKey() throws Exception {
        connect();
        loadKeys();
        // A card must have been read before encryptPin is called.
        swipe(SWIPED, "TRACK2", PAN + "=2512101");
        // The clear block is the PIN length 04, then the digits 1234, then F filler up to 8 bytes,
        // encrypted under the PIN key in ECB.
        assertEquals(tdes("ECB", PIN_KEY, "041234FFFFFFFFFF"), swiper.encryptPin("1234"));
    }

    @Test
    public void firmwareIsCheckedThenSentToTheReader() throws Exception {
        // Random bytes are seeded, so the image is the same on every run; 3000 is also the total
        // expected in the final progress event.
        byte[] firmware = new byte[3000];
        new Random(1).nextBytes(firmware);
        UpgradeServer server = new UpgradeServer(firmware, "V2.00");
        connect();
        // checkRefresh fetches the upgrade from the server and reports onSuccess; only after that
        // does sendData write it, reporting bytes sent out of the 3000.
        checkRefresh(server.url());
        await("onSuccess");
        swiper.sendData(result);
        await("onProgress[3000, 3000]");
        await("onSuccess");
        // After the transfer, the reader reports the version that the server offered.
        swiper.getDeviceInfo();
        assertTrue(await("onReturnDeviceInfo").contains("VERSION=V2.00"));
        // The server receives its notification asynchronously, so the test polls up to 500 times
        // at 10 ms before checking.
        for (int i = 0; i < 500 && server.notified == null; i++) {
            Thread.sleep(10);
        }
        // notified also serves as the assertion message, so a failure shows the body that actually
        // arrived.
        assertTrue(server.notified, server.notified.contains("\"isEnc\":\"1\""));
        // the upgrade state is dropped, the server's address kept
        assertEquals("", SharedFile.getStringData(app, "UPGRADE"));
        assertEquals(server.url(), SharedFile.getStringData(app, "HTTP"));
        server.stop();
    }

    @Test
    public void check21HasTheServerVerifyTheReader() throws Exception {
        // With null firmware and version, the server serves only the check21 answer.
        UpgradeServer server = new UpgradeServer(null, null);
        SharedFile.putStringData(app, "HTTP", server.url());
        connect();
        swiper.check21(result);
        await("onSuccess");
        server.stop();
    }

    @Test
    public void resetReleasesTheReader() throws Exception {
        connect();
        swiper.resetSwiperController();
        await("onDeviceDisconnected");
        assertFalse(swiper.isConnected());
        // the next controller connects and reads a card
        swiper = DCSwiper.getInstance(app);
        swiper.setM_swiperControllerListener(record(DCSwiperControllerListener.class));
        connect();
        assertTrue(swipe(SWIPED, "TRACK2", PAN + "=2512101").contains(PAN));
    }

    @Test
    public void chipVerdictDF75() throws Exception {
        connect();
        // Each pair is a DF75 value and the text the result must contain: 09 and 03 read the card
        // with NEEDPIN 01 and 00, while 02 and 05 end in errors 2000 and 2001.
        String[][] cases = {{"09", "NEEDPIN=01"}, {"03", "NEEDPIN=00"}, {"02", "onError[2000]"}, {"05", "onError[2001]"}};
        for (String[] c : cases) {
            // The chip card carries 57 with the PAN, separator D and expiry, 5A with the PAN
            // padded by F, and the DF75 value under test.
            assertTrue(c[0], swipe(INSERTED, "57", PAN + "D2512", "5A", PAN + "F", "DF75", c[0]).contains(c[1]));
        }
    }

    @Test
    public void magneticTrackChecks() throws Exception {
        connect();
        // A swipe with only track 3 fails with 1004, and a swipe with no tracks fails with 1002.
        assertEquals("onError[1004]", swipe(SWIPED, "TRACK3", "99" + PAN + "=156"));
        assertEquals("onError[1002]", swipe(SWIPED));
    }

    @Test
    public void timeoutAndCancelKey() throws Exception {
        connect();
        swipe(SWIPED, "TRACK2", PAN + "=2512101");
        swiper.getPinBlock(5);
        // Passing null to typePin cancels at the PIN prompt, which reports onPressCancelKey; the
        // following 1 s swipe wait ends in onTimeout.
        BlueManager.typePin(null);
        await("onPressCancelKey");
        swiper.startSwiper("1.00", 1);
        await("onTimeout");
    }

    @Test
    public void aBusyReaderRefusesAnotherCall() throws Exception {
        connect();
        // While this 1 s swipe is pending, getDeviceInfo is refused with error 1007, and the swipe
        // still times out afterwards.
        swiper.startSwiper("1.00", 1);
        swiper.getDeviceInfo();
        await("onError[1007]");
        await("onTimeout");
    }

    @Test
    public void upgradeFailureCodes() throws Exception {
        // closed is stopped before use, so its address refuses connections; none offers no
        // firmware; current offers V1.00, the version the reader already reports.
        UpgradeServer closed = new UpgradeServer(null, null), none = new UpgradeServer(null, null);
        UpgradeServer current = new UpgradeServer(new byte[8], "V1.00");
        String nowhere = closed.url();
        closed.stop();
        connect();
        // Each row pairs an address with the code onFail must carry: 100 for an unreachable
        // server, 500 for a wrong path, the server's no-firmware message with 20001, and 103 for
        // an unchanged version.
        String[][] cases = {{nowhere, "100"}, {none.url() + "x/", "500"}, {none.url(), "No firmware(20001)"}, {current.url(), "103"}};
        for (String[] c : cases) {
            checkRefresh(c[0]);
            assertEquals("onFail[" + c[1] + "]", await("onFail"));
        }
        none.stop();
        current.stop();
    }
}
