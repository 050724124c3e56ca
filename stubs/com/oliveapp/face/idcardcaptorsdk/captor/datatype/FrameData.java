// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): where in each frame the
// captor looks for the card, set by the host.
package com.oliveapp.face.idcardcaptorsdk.captor.datatype;

import com.oliveapp.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;

public class FrameData {
    public static ImageForVerifyConf sImageConfigForVerify;
}
