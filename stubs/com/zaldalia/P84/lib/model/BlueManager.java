// Stand-in for the P84 card reader and its Bluetooth link (the maker's SDK class of this name).
// It reaches the readers the Bluetooth adapter has bonded, filtered by name, and answers each
// command as the reader would, from its own state: the keys loaded into it, the card presented to
// it and the PIN typed on its keypad (presentCard and typePin: what a user's hands supply), its
// battery (setBattery) and the firmware sent to it. Every answer is a map whose "0000" is the
// status: "0000" done, "0001" failed (also whenever no reader is linked), "0002" timed out,
// "0003" no card to work on; the firmware's last part may answer "4131" (more data than
// announced), "4132" (its SHA-1 differs) or "4133" (its signature differs).
package com.zaldalia.P84.lib.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.inter.BlueStateListener;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.DCPackageOrder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BlueManager {
    /** How a card is presented: its stripe swiped, its chip inserted, or tapped. */
    public static final int SWIPED = 1, INSERTED = 2, TAPPED = 3;
    /** Chip tags the reader answers on their own; the card's other tags go into field 55. */
    private static final List<String> OWN_TAGS = Arrays.asList("57", "5A", "5F24", "5F34", "DF75");

    private static final Object slot = new Object();
    private static int presented;
    private static Map<String, String> card;
    private static String pin;
    private static boolean pinEntered;
    private static volatile int battery = 3;

    /**
     * A card presented to the reader: how (SWIPED, INSERTED, TAPPED) and what it holds: on its
     * stripe "TRACK2" and "TRACK3" (PAN=YYMM...; track 3 after a two-digit format code); in its
     * chip EMV tags in hex, among them DF75, the chip's verdict on the sale. The next read takes it.
     */
    public static void presentCard(int how, Map<String, String> data) {
        synchronized (slot) {
            presented = how;
            card = data;
            slot.notifyAll();
        }
    }

    /** A PIN typed on the keypad and confirmed; null: the cancel key. */
    public static void typePin(String digits) {
        synchronized (slot) {
            pin = digits;
            pinEntered = true;
            slot.notifyAll();
        }
    }

    /** The battery's charge in bars, 0 to 3. */
    public static void setBattery(int bars) {
        battery = bars;
    }

    private final BlueStateListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final byte[] deviceKey = new byte[16];
    private final List<DcBleDevice> found = new ArrayList<>();
    private List<String> nameFilter;
    private boolean scanning;
    private volatile DcBleDevice connected;
    private String sn = "", ksn = "";
    private volatile boolean cancelled;
    private byte[] mainKey, pinKey, macKey;
    private Map<String, String> read;
    private String version = "V1.00", transportKey = "";
    private ByteArrayOutputStream firmware;
    private long firmwareLength;
    private String firmwareSign, firmwareVersion, firmwareSha1;

    private BlueManager(BlueStateListener listener) {
        this.listener = listener;
        random.nextBytes(deviceKey);
    }

    public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
        return new BlueManager(listener);
    }

    public void setNameFilter(List<String> names) {
        nameFilter = names;
    }

    /** Reports each bonded reader whose name the filter takes; stops after millis. */
    public void startDiscovery(long millis) {
        found.clear();
        scanning = true;
        for (BluetoothDevice b : bonded()) {
            if (wanted(b.getName())) {
                found.add(new DcBleDevice(b.getName(), b.getAddress()));
                listener.scanDeviceState(1, found.get(found.size() - 1));
            }
        }
        main.postDelayed(this::stopDiscovery, millis);
    }

    public void stopDiscovery() {
        main.removeCallbacksAndMessages(null);
        if (scanning) {
            scanning = false;
            listener.scanDeviceState(0, null);
        }
    }

    public List<DcBleDevice> getDeviceList() {
        return found;
    }

    public void startConnect(String address, long millis) {
        connected = null;
        for (BluetoothDevice b : bonded()) {
            if (b.getAddress().equals(address)) {
                connected = new DcBleDevice(b.getName(), address);
                sn = "P84" + address.replace(":", "");
                ksn = address.replace(":", "") + "00000000";
            }
        }
        listener.conDeviceState(connected == null ? 0 : 1, connected);
    }

    public void disconnectDevice() {
        DcBleDevice was = connected;
        synchronized (slot) {
            connected = null;
            slot.notifyAll();
        }
        if (was != null) {
            listener.conDeviceState(2, was);
        }
    }

    public boolean isConnected() {
        return connected != null;
    }

    public DcBleDevice getConnectedDevice() {
        return connected;
    }

    public void onDestroy() {
        stopDiscovery();
        disconnectDevice();
    }

    /** Ends the wait for a card or a PIN under way. */
    public void cancelTrans() {
        synchronized (slot) {
            cancelled = true;
            slot.notifyAll();
        }
    }

    public Map<String, String> getDeviceInfo() {
        Map<String, String> m = answer("0000");
        m.put("01", sn);
        m.put("06", ksn);
        m.put("07", version);
        m.put("08", "P84");
        m.put("0C", "01");
        m.put("0E", "50010000");
        return m;
    }

    public Map<String, String> getBatteryStatus() {
        Map<String, String> m = answer("0000");
        m.put("01", String.format("00%02X", battery));
        return m;
    }

    /** Waits up to timeout seconds for a card; "01" tells its kind (1 stripe, 2 chip, 3 tapped, 4 cancelled). */
    public Map<String, String> startCSwiper(int transType, String amount, char mode, int timeout) {
        if (!amount.matches("\\d+(\\.\\d{1,2})?")) {
            return answer("0001");
        }
        Map<String, String> m = answer(waitFor(() -> card != null, timeout));
        synchronized (slot) {
            if (cancelled) {
                m.put("01", "\u0004");
            } else if (card != null && "0000".equals(m.get("0000"))) {
                read = card;
                card = null;
                m.put("01", String.valueOf((char) presented));
                m.put("02", ksn);
            }
        }
        return m;
    }

    /** The stripe of the card read: its PAN (from track 2, else track 3), expiry and tracks. */
    public Map<String, String> getCardNumber() {
        String t2 = field("TRACK2"), t3 = field("TRACK3");
        int e2 = t2.indexOf('='), e3 = t3.indexOf('=');
        String pan = e2 > 0 ? t2.substring(0, e2) : e3 > 2 ? t3.substring(2, e3) : "";
        Map<String, String> m = answer("0000");
        m.put("01", pan.isEmpty() ? "01" : "00");
        m.put("04", DCCharUtils.showResult16Str(bytes(8)));
        m.put("05", pan.length() % 2 == 0 ? pan : pan + "F");
        if (e2 > 0 && t2.length() >= e2 + 5) {
            m.put("06", t2.substring(e2 + 1, e2 + 5));
        }
        m.put("08", String.format("%02X", t2.length()));
        m.put("09", String.format("%02X", t3.length()));
        m.put("0A", t2);
        m.put("0B", t3);
        return m;
    }

    /** The chip's sale: its own tags, and field 55 from its other tags with the amount and a random. */
    public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
        if (read == null) {
            return answer("0003");
        }
        Map<String, String> tags = new LinkedHashMap<>(read);
        tags.put("9F02", String.format("%012d", new BigDecimal(amount).movePointRight(2).longValue()));
        tags.put("9F37", DCCharUtils.showResult16Str(bytes(4)));
        Map<String, String> m = answer("0000");
        StringBuilder f55 = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            if (OWN_TAGS.contains(tag.getKey())) {
                m.put(tag.getKey(), tag.getValue());
            } else if (tag.getKey().matches("[0-9A-F]{2,4}")) {
                f55.append(tag.getKey()).append(String.format("%02X", tag.getValue().length() / 2)).append(tag.getValue());
            }
        }
        m.put("55", f55.toString());
        return m;
    }

    public Map<String, String> dealPBOCStandTransEMV(int transType, String amount) {
        return dealPBOCStandTrans(transType, amount);
    }

    /** A main key of 8, 16 or 24 bytes, in clear. */
    public boolean loadMainKey(int index, byte[] key, byte[] checkValue) {
        if (connected == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return false;
        }
        mainKey = key;
        return true;
    }

    /** Working keys of 16 bytes each, encrypted under the main key: PIN key, MAC key, data key. */
    public boolean loadWorkKey(int index, byte[] keys, byte[] checkValue) {
        if (connected == null || mainKey == null || keys.length == 0 || keys.length % 16 != 0) {
            return false;
        }
        byte[] clear = tdes(Cipher.DECRYPT_MODE, "ECB", mainKey, keys);
        pinKey = Arrays.copyOfRange(clear, 0, 16);
        macKey = clear.length >= 32 ? Arrays.copyOfRange(clear, 16, 32) : null;
        return true;
    }

    /** "01": the triple-DES CBC MAC (zero IV, zero padding) of data under the MAC key. */
    public Map<String, String> calcMac(int index, byte[] data, boolean pad) {
        Map<String, String> m = answer(macKey == null || data.length == 0 ? "0001" : "0000");
        if (macKey != null && data.length > 0) {
            m.put("01", DCCharUtils.showResult16Str(cbcMac(macKey, data)));
        }
        return m;
    }

    /** "01": the 8-byte clear PIN block encrypted under the PIN key. */
    public Map<String, String> getPinBlock(byte[] clearBlock, int type) {
        String block = encrypt(clearBlock);
        Map<String, String> m = answer(block == null ? "0001" : "0000");
        m.put("01", block);
        return m;
    }

    /** Waits up to timeout seconds for the keypad: "01" "00" cancelled, "01" with "02" the PIN block. */
    public Map<String, String> getPinBlock(int type, int transType, String amount, int timeout) {
        Map<String, String> m = answer(waitFor(() -> pinEntered, timeout));
        synchronized (slot) {
            if (cancelled || (pinEntered && pin == null)) {
                m.put("01", "00");
            } else if (pinEntered) {
                String block = encrypt(DCCharUtils.hexString2ByteArray(DCPackageOrder.getPinBlockNoPan(pin)));
                if (block == null) {
                    m.put("0000", "0001");
                }
                m.put("01", "01");
                m.put("02", block);
            }
            pinEntered = false;
        }
        return m;
    }

    /** Field 59's terminal data: "01" serial, "02" a random, "03" both signed with the reader's own key. */
    public Map<String, String> get59() {
        String rnd = DCCharUtils.showResult16Str(bytes(8));
        Map<String, String> m = answer("0000");
        m.put("01", sn);
        m.put("02", rnd);
        m.put("03", DCCharUtils.showResult16Str(cbcMac(deviceKey, (sn + rnd).getBytes(StandardCharsets.UTF_8))));
        return m;
    }

    /** What an upgrade request sends: serial, sealed device data, sealed transport key, firmware version. */
    public Map<String, String> get1F01() {
        byte[] tk = bytes(16);
        transportKey = DCCharUtils.showResult16Str(tdes(Cipher.ENCRYPT_MODE, "ECB", deviceKey, tk));
        byte[] info = pad8((sn + version).getBytes(StandardCharsets.UTF_8));
        Map<String, String> m = answer("0000");
        m.put("01", sn);
        m.put("02", DCCharUtils.showResult16Str(tdes(Cipher.ENCRYPT_MODE, "ECB", tk, info)));
        m.put("03", transportKey);
        m.put("04", DCCharUtils.showResult16Str(version.getBytes(StandardCharsets.UTF_8)));
        return m;
    }

    /** Announces a firmware image: its size, signature (SHA-256), version and SHA-1, all hex. */
    public Map<String, String> get1F02(int length, long dataLength, String sign, String newVersion, String fileSHA1) {
        boolean ok = length > 0 && length == dataLength && !newVersion.isEmpty();
        firmware = ok ? new ByteArrayOutputStream() : null;
        firmwareLength = length;
        firmwareSign = sign;
        firmwareVersion = newVersion;
        firmwareSha1 = fileSHA1;
        return answer(ok ? "0000" : "0001");
    }

    /** A part of the announced image; the last one is checked and, if sound, installed. */
    public Map<String, String> sendBinData(String hex) {
        if (firmware == null) {
            return answer("0001");
        }
        byte[] part = DCCharUtils.hexString2ByteArray(hex);
        firmware.write(part, 0, part.length);
        Map<String, String> m = answer("0000");
        if (firmware.size() < firmwareLength) {
            return m;
        }
        byte[] image = firmware.toByteArray();
        firmware = null;
        String sha1 = DCCharUtils.showResult16Str(digest("SHA-1", image));
        if (image.length > firmwareLength) {
            m.put("0000", "4131");
        } else if (!sha1.equalsIgnoreCase(firmwareSha1)) {
            m.put("0000", "4132");
        } else if (!DCCharUtils.showResult16Str(digest("SHA-256", image)).equalsIgnoreCase(firmwareSign)) {
            m.put("0000", "4133");
        } else {
            version = new String(DCCharUtils.hexString2ByteArray(firmwareVersion), StandardCharsets.UTF_8);
            m.put("02", sha1);
            m.put("03", transportKey);
        }
        return m;
    }

    private Map<String, String> answer(String status) {
        Map<String, String> m = new HashMap<>();
        m.put("0000", connected == null ? "0001" : status);
        return m;
    }

    /** Waits for the card slot or the keypad until done, cancelled or unlinked: "0000", or "0002" when time is up. */
    private String waitFor(BooleanSupplier done, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        synchronized (slot) {
            cancelled = false;
            try {
                while (!done.getAsBoolean() && !cancelled && connected != null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return "0002";
                    }
                    slot.wait(left);
                }
            } catch (InterruptedException e) {
                return "0001";
            }
            return "0000";
        }
    }

    private boolean wanted(String name) {
        if (nameFilter == null) {
            return true;
        }
        for (String prefix : nameFilter) {
            if (name != null && name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static Set<BluetoothDevice> bonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    private String field(String key) {
        String value = read == null ? null : read.get(key);
        return value == null ? "" : value;
    }

    private String encrypt(byte[] clearBlock) {
        return pinKey == null || clearBlock.length != 8 ? null
                : DCCharUtils.showResult16Str(tdes(Cipher.ENCRYPT_MODE, "ECB", pinKey, clearBlock));
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] pad8(byte[] data) {
        return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
    }

    private static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] c = tdes(Cipher.ENCRYPT_MODE, "CBC", key, pad8(data));
        return Arrays.copyOfRange(c, c.length - 8, c.length);
    }

    /** Triple DES without padding; an 8- or 16-byte key is repeated to 24 bytes. */
    private static byte[] tdes(int mode, String chaining, byte[] key, byte[] data) {
        byte[] k = new byte[24];
        for (int i = 0; i < k.length; i++) {
            k[i] = key[i % key.length];
        }
        try {
            Cipher c = Cipher.getInstance("DESede/" + chaining + "/NoPadding");
            if ("CBC".equals(chaining)) {
                c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                c.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
