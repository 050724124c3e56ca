// Stand-in for the bank-card OCR engine SDK (com.idcard): the status its calls answer.
package com.idcard;

public enum TStatus {
    TR_OK,
    TR_FAIL,
    TR_TIME_OUT,
    TR_BUILD_ERR
}
