/*
 * Builds the field-55 string from a map of card tag values keyed by tag name. get55Reg fetches
 * each tag through getTagValue and joins them as TLV items through pack55PartTlv in a fixed tag
 * order. The order and tag set depend on tradeType; codes 2 and 4 produce the same output.
 */
package com.zaldalia.P84.lib.model;

import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.Global;

import java.util.Map;

public class Command1C05Entity {

    /**
     * 获得处理好的55域
     *
     * @param tm map参数集合
     * @param tradeType 交易方式
     */
    public static String get55Reg(Map<String, String> tm, int tradeType) {
        // Source of the zero digits used to left-pad 9F41; the padding takes as many leading zeros
        // as 9F41 lacks to reach eight characters.
        String zore8 = "00000000";
        String C5 = "";
        // Missing or empty tags become "", so pack55PartTlv still emits them, with a zero length
        // and no value bytes; a null map throws NullPointerException here.
        String t82 = getTagValue(tm.get("82"));
        String t84 = getTagValue(tm.get("84"));
        String t95 = getTagValue(tm.get("95"));
        String t9A = getTagValue(tm.get("9A"));
        String t9C = getTagValue(tm.get("9C"));
        String t5F2A = getTagValue(tm.get("5F2A"));
        String t9F02 = getTagValue(tm.get("9F02"));
        String t9F03 = getTagValue(tm.get("9F03"));
        String t9F10 = getTagValue(tm.get("9F10"));
        String t9F1A = getTagValue(tm.get("9F1A"));
        String t9F26 = getTagValue(tm.get("9F26"));
        String t9F27 = getTagValue(tm.get("9F27"));
        String t9F33 = getTagValue(tm.get("9F33"));
        String t9F34 = getTagValue(tm.get("9F34"));
        String t9F35 = getTagValue(tm.get("9F35"));
        String t9F36 = getTagValue(tm.get("9F36"));
        String t9F37 = getTagValue(tm.get("9F37"));
        String t9F41 = getTagValue(tm.get("9F41"));
        // Any tradeType other than 2, 3 or 4 matches no branch and returns "".
        if (tradeType == 4) {
            // 9F41 左补零到 8 位
            t9F41 = zore8.substring(0, 8 - t9F41.length()) + t9F41;
            C5 = pack55PartTlv("9F33", t9F33)
                    + pack55PartTlv("95", t95) + pack55PartTlv("9F1A", t9F1A)
                    + pack55PartTlv("9A", t9A) + pack55PartTlv("9F37", t9F37)
                    + pack55PartTlv("82", t82) + pack55PartTlv("9F36", t9F36)
                    + pack55PartTlv("9F26", t9F26) + pack55PartTlv("9F10", t9F10)
                    + pack55PartTlv("9C", t9C) + pack55PartTlv("9F02", t9F02)
                    + pack55PartTlv("5F2A", t5F2A) + pack55PartTlv("9F03", t9F03)
                    + pack55PartTlv("9F34", t9F34) + pack55PartTlv("9F27", t9F27)
                    + pack55PartTlv("84", t84) + pack55PartTlv("9F35", t9F35)
                    + pack55PartTlv("9F41", t9F41)
                    + "9F090200019F1E083132333435363738";//模拟厂商终端信息
        }else if(tradeType == 2){
            t9F41 = zore8.substring(0, 8 - t9F41.length()) + t9F41;
            C5 = pack55PartTlv("9F33", t9F33)
                    + pack55PartTlv("95", t95) + pack55PartTlv("9F1A", t9F1A)
                    + pack55PartTlv("9A", t9A) + pack55PartTlv("9F37", t9F37)
                    + pack55PartTlv("82", t82) + pack55PartTlv("9F36", t9F36)
                    + pack55PartTlv("9F26", t9F26) + pack55PartTlv("9F10", t9F10)
                    + pack55PartTlv("9C", t9C) + pack55PartTlv("9F02", t9F02)
                    + pack55PartTlv("5F2A", t5F2A) + pack55PartTlv("9F03", t9F03)
                    + pack55PartTlv("9F34", t9F34) + pack55PartTlv("9F27", t9F27)
                    + pack55PartTlv("84", t84) + pack55PartTlv("9F35", t9F35)
                    + pack55PartTlv("9F41", t9F41)
                    + "9F090200019F1E083132333435363738";
        }else if(tradeType == 3){
            // 9F74 bypasses getTagValue and only replaces null with "". This branch leaves out
            // 9F35, 9F41 and the fixed trailer that codes 2 and 4 add.
            String t9F74 = tm.get("9F74") == null ? "" : tm.get("9F74");
            C5 = pack55PartTlv("9F33", t9F33)
                    + pack55PartTlv("95", t95) + pack55PartTlv("9F1A", t9F1A)
                    + pack55PartTlv("9A", t9A) + pack55PartTlv("9F37", t9F37)
                    + pack55PartTlv("82", t82) + pack55PartTlv("9F36", t9F36)
                    + pack55PartTlv("9F26", t9F26) + pack55PartTlv("9F10", t9F10)
                    + pack55PartTlv("9C", t9C) + pack55PartTlv("9F02", t9F02)
                    + pack55PartTlv("5F2A", t5F2A) + pack55PartTlv("9F03", t9F03)
                    + pack55PartTlv("9F34", t9F34) + pack55PartTlv("9F27", t9F27)
                    + pack55PartTlv("84", t84)
                    + pack55PartTlv("9F74", t9F74);
        }
        return C5;
    }

    /**
     * Returns "" whenever Global.isEmpty reports the value empty, and otherwise returns the value
     * unchanged.
     */
    private static String getTagValue(String val) {
        if (Global.isEmpty(val))
            return "";
        else
            return val;
    }

    // 组装 TLV：标签 + 一字节长度（十六进制） + 值
    private static String pack55PartTlv(String t, String v) {
        // The value is taken as hex text, so its byte count is half its character count; for
        // example "0001" gives 2, and an odd length rounds down. The count is held as a single
        // char so that DCCharUtils can turn it into the text that sits between tag and value.
        String s = "" + (char) (v.length() / 2);
        byte[] bs = DCCharUtils.StringToByteArray(s);
        return t + DCCharUtils.showResult16Str(bs) + v;
    }
}
