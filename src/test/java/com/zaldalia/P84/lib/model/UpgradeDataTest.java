/*
 * Checks the HTTP side of the upgrade. ServiceImp posts requests to the server address saved under
 * HTTP in SharedFile, and UpGradeEntity parses the firmware answer and verifies its digest. Before
 * each test a fresh UpgradeServer starts, offering FIRMWARE as version V2.00, and its address is
 * saved before any call is made; the server is stopped after the test. The remaining tests cover
 * field 55 building in Command1C05Entity and the Base64 helper, and they use no server.
 */
package com.zaldalia.P84.lib.model;

import com.zaldalia.P84.lib.WebAPI.ServiceImp;
import com.zaldalia.P84.lib.WebAPI.UpgradeServer;
import com.zaldalia.P84.lib.util.BASE64Code;
import com.zaldalia.P84.lib.util.SharedFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.zaldalia.P84.lib.util.DCCharUtils.showResult16Str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDataTest {
    private static final byte[] FIRMWARE = "P84 firmware image".getBytes();
    /**
     * ServiceImp is obtained through getInstance, so every test here uses that one shared
     * instance.
     */
    private final ServiceImp service = ServiceImp.getInstance();
    private UpgradeServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpgradeServer(FIRMWARE, "V2.00");
        SharedFile.putStringData(RuntimeEnvironment.getApplication(), "HTTP", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String upgrade() {
        return service.onUpgrade(RuntimeEnvironment.getApplication(), Collections.singletonMap("sn", "P84001"));
    }

    @Test
    public void serviceImpReachesTheSavedServer() throws Exception {
        // 10000 is the success code the server returns, for upgrade and check21 alike.
        assertEquals("10000", new JSONObject(upgrade()).getString("code"));
        Map<String, String> check = new HashMap<>();
        check.put("sn", "P84001");
        check.put("randomNum", "0102");
        check.put("encTerminal", "0A0B");
        assertEquals("10000", new JSONObject(service.onCheck21(RuntimeEnvironment.getApplication(), check)).getString("code"));
        // onNotify posts the map as JSON, and the server keeps the last body it received.
        service.onNotify(RuntimeEnvironment.getApplication(), Collections.singletonMap("result", "10002"));
        assertEquals("{\"result\":\"10002\"}", server.notified);
    }

    @Test
    public void upGradeEntityReadsTheFirmwareAnswer() {
        UpGradeEntity entity = new UpGradeEntity(upgrade());
        assertEquals("10000", entity.getCode());
        // Firmware and version come back as the showResult16Str form of their bytes; dataLength is
        // the raw byte count, 18 for this image.
        assertEquals(showResult16Str(FIRMWARE), entity.getEncFirmwareData());
        assertEquals(showResult16Str("V2.00".getBytes()), entity.getVersion());
        assertEquals(FIRMWARE.length, entity.getDataLength());
        // digestSHA holds for the server's answer when nothing in it has been changed.
        assertTrue(entity.digestSHA());
    }

    @Test
    public void theDigestCoversFirmwareSignatureAndVersion() throws Exception {
        for (String field : new String[]{"encFirmwareData", "signData", "version"}) {
            // Each pass replaces one field with other Base64 content; the digest must fail for
            // each of the three fields, which shows that all three are covered.
            JSONObject answer = new JSONObject(upgrade()).put(field, BASE64Code.encodeBase64("changed".getBytes()));
            assertFalse(field, new UpGradeEntity(answer.toString()).digestSHA());
        }
    }

    @Test
    public void get55RegPerTradeType() {
        Map<String, String> tags = new HashMap<>();
        tags.put("9F26", "1122334455667788");
        tags.put("9F41", "12");
        tags.put("9F74", "454343");
        // Trade types 4 and 2 build the same field 55 from the same tags.
        String sale = Command1C05Entity.get55Reg(tags, 4);
        assertEquals(sale, Command1C05Entity.get55Reg(tags, 2));
        // Each tag is written as tag, one-byte length, value. Tags absent from the map get length
        // 00, 9F26 gets 08 and its value, 9F41 is zero-padded to four bytes, and 9F09 and 9F1E
        // carry values the map lacks.
        assertEquals("9F330095009F1A009A009F370082009F36009F26081122334455667788"
                + "9F10009C009F02005F2A009F03009F34009F270084009F35009F410400000012"
                + "9F090200019F1E083132333435363738", sale);
        String cash = Command1C05Entity.get55Reg(tags, 3);
        // Type 3 leaves out 9F41 and ends with an empty 84 followed by 9F74 taken from the map.
        assertTrue(cash, cash.endsWith("8400" + "9F7403454343") && !cash.contains("9F41"));
        // Type 1 yields an empty field 55.
        assertEquals("", Command1C05Entity.get55Reg(tags, 1));
    }

    @Test
    public void base64Code() throws Exception {
        // A round trip: the fixed string is the expected encoding of FIRMWARE, and it decodes back
        // to the same bytes.
        assertEquals("UDg0IGZpcm13YXJlIGltYWdl", BASE64Code.encodeBase64(FIRMWARE));
        assertArrayEquals(FIRMWARE, BASE64Code.decodeBase64("UDg0IGZpcm13YXJlIGltYWdl"));
    }
}
