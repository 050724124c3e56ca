// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): frame statuses and the
// hint shown for each.
package com.oliveapp.face.idcardcaptorsdk.captor.datatype;

public class IDCardStatus {
    public static final int NO_CARD = 0;
    public static final int CAPTURED = 1;

    public static String getHintFromStatus(int status) {
        return status == CAPTURED ? "采集成功" : "请将身份证放入框内";
    }
}
