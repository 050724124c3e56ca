/*
 * Parses an upgrade-response JSON string into fields and can check its integrity. The constructor
 * calls fromJson at once, and fromJson branches on "code". On "10000" it decodes the firmware,
 * signature, version and SHA1 fields from Base64 into hex text. Otherwise it decodes prompt and
 * desc into UTF-8 text. digestSHA then hashes the hex fields and compares the result with digest.
 */
package com.zaldalia.P84.lib.model;

import com.zaldalia.P84.lib.util.BASE64Code;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.HexStr;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filename: UpGradeEntity
 * Description: 处理模块更新返回的json 实体类。
 */
public class UpGradeEntity {
    /**
     * Holds "10000" on success; every other value sends fromJson to the prompt/desc branch.
     */
    private String code = "";
    /**
     * encFirmwareData, signData, version and fileSHA1 hold the text HexStr.bcd2Str makes from the
     * Base64-decoded bytes, and digestSHA turns it back into bytes with str2Bcd.
     */
    private String encFirmwareData = "";
    private String signData = "";
    private String version = "";
    private String digest = "";
    /**
     * Only set in the "10000" branch; otherwise it stays 0.
     */
    private long dataLength;
    private String fileSHA1 = "";
    private String desc = "";
    private String prompt = "";

    private String TAG = "UpGradeEntity";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEncFirmwareData() {
        return encFirmwareData;
    }

    public void setEncFirmwareData(String encFirmwareData) {
        this.encFirmwareData = encFirmwareData;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public String getFileSHA1() {
        return fileSHA1;
    }

    public void setFileSHA1(String fileSHA1) {
        this.fileSHA1 = fileSHA1;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Does not throw on bad JSON: fromJson catches every exception, so fields it did not reach
     * keep their "" or 0 defaults.
     */
    public UpGradeEntity(String jsonUpgrade) {
        super();
        fromJson(jsonUpgrade);
    }


    /**
     * code 为 "10000" 时解析全部更新参数，
     * 否则只解析 prompt 和 desc
     */
    public void fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString and getLong throw JSONException when a key is missing. Parsing then stops
            // at that key and later fields are left as they were.
            code = jsonObject.getString("code");
            if (!"10000".equals(code)) {
                prompt = jsonObject.getString("prompt");
                if (!Global.isEmpty(prompt)) {
                    // Base64 text decoded to bytes and read as UTF-8.
                    prompt = new String(BASE64Code.decodeBase64(prompt), "UTF-8");
                    DCCharUtils.showLogW(TAG, "prompt" + prompt);
                }
                desc = jsonObject.getString("desc");
                if (!Global.isEmpty(desc)) {
                    desc = new String(BASE64Code.decodeBase64(desc), "UTF-8");
                    DCCharUtils.showLogW(TAG, "desc" + desc);
                }
            } else {
                DCCharUtils.showLogW(TAG, code);
                encFirmwareData = jsonObject.getString("encFirmwareData");
                if (!Global.isEmpty(encFirmwareData)) {
                    encFirmwareData = HexStr.bcd2Str(BASE64Code.decodeBase64(encFirmwareData));
                }
                signData = jsonObject.getString("signData");
                if (!Global.isEmpty(signData)) {
                    signData = HexStr.bcd2Str(BASE64Code.decodeBase64(signData));
                }
                version = jsonObject.getString("version");
                if (!Global.isEmpty(version)) {
                    version = HexStr.bcd2Str(BASE64Code.decodeBase64(version));
                }
                // Digest is stored as received, with no decoding, because digestSHA compares it
                // against hex text.
                digest = jsonObject.getString("digest");
                dataLength = jsonObject.getLong("dataLength");
                fileSHA1 = jsonObject.getString("fileSHA1");
                if (!Global.isEmpty(fileSHA1)) {
                    fileSHA1 = HexStr.bcd2Str(BASE64Code.decodeBase64(fileSHA1));
                }
                DCCharUtils.showLogW(TAG, code);
                DCCharUtils.showLogW(TAG, encFirmwareData);
                DCCharUtils.showLogW(TAG, signData);
                DCCharUtils.showLogW(TAG, version);
                DCCharUtils.showLogW(TAG, digest);
                DCCharUtils.showLogW(TAG, dataLength + "");
                DCCharUtils.showLogW(TAG, fileSHA1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对固件数据、签名数据和版本做 SHA1，校验是否与 digest 一致
     */
    public boolean digestSHA() {
        // Stays "" if hashing throws, so the comparison below fails whenever digest is non-empty.
        String jsonSHA = "";
        boolean res = false;
        // With an empty digest the check is skipped and the method returns false.
        if (!Global.isEmpty(digest)) {
            try {
                // The hash covers firmware, then signature, then version, in that order;
                // dataLength and fileSHA1 are not included.
                byte[] bs = HexStr.str2Bcd(encFirmwareData + signData + version);
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(bs);
                byte[] re = md.digest();
                jsonSHA = HexStr.bcd2Str(re);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both sides are upper-cased, so the match ignores hex letter case.
            res = jsonSHA.toUpperCase().equals(digest.toUpperCase());
        }
        return res;
    }


    @Override
    public String toString() {
        // Gives only the default Object text and none of the fields.
        return super.toString();
    }
}
