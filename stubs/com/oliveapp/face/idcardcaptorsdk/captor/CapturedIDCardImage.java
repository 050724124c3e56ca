// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): what it captured.
package com.oliveapp.face.idcardcaptorsdk.captor;

public class CapturedIDCardImage {
    /** The accepted frame as JPEG. */
    public byte[] idcardImageData;
}
