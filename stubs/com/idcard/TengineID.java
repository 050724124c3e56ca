// Stand-in for the bank-card OCR engine SDK (com.idcard): the kinds of document it can read.
package com.idcard;

public enum TengineID {
    TUNCERTAIN,
    TIDBANK
}
