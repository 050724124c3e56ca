// Stand-in for the bank-card OCR engine SDK (com.idcard): the fields it reads off a bank card.
package com.idcard;

public enum TFieldID {
    TBANK_NUM,
    TBANK_NAME,
    TBANK_ORGCODE,
    TBANK_CLASS,
    TBANK_CARD_NAME
}
