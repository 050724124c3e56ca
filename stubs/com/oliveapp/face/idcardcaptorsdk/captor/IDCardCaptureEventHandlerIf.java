// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): what the captor reports,
// on the result handler it was given.
package com.oliveapp.face.idcardcaptorsdk.captor;

public interface IDCardCaptureEventHandlerIf {
    /** Every detected frame's status (IDCardStatus). */
    void onFrameResult(int status);

    /** The frame it accepted. */
    void onIDCardCaptured(CapturedIDCardImage capturedIDCardImage);
}
