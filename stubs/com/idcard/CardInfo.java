// Stand-in for the bank-card OCR engine SDK (com.idcard): the fields of one read card, as the
// engine's capture screen returns them in its result Intent.
package com.idcard;

import java.io.Serializable;
import java.util.EnumMap;

public class CardInfo implements Serializable {
    private final EnumMap<TFieldID, String> mFields = new EnumMap<>(TFieldID.class);

    /** Copies every field of the engine's last recognition. */
    public CardInfo(TRECAPIImpl engine) {
        for (TFieldID id : TFieldID.values()) {
            mFields.put(id, engine.TR_GetOCRFieldStringBuf(id));
        }
    }

    public String getFieldString(TFieldID id) {
        return mFields.get(id);
    }
}
