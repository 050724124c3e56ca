// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): the area of a frame in
// which the captor verifies the card.
package com.oliveapp.face.idcardcaptorsdk.nativecode.session_manager;

public class ImageForVerifyConf {
    /** Height of the area as a share of the frame's height; the area is centred vertically. */
    public final float heightRatio;
    /** Left margin of the area as a share of the frame's width; the right margin is the same. */
    public final float leftRatio;

    /**
     * The frame and shown sizes, the rotation and the last two settings are taken as the SDK takes
     * them; this stand-in frames the area by the two ratios alone.
     */
    public ImageForVerifyConf(int imageWidth, int imageHeight, int showWidth, int showHeight,
            float heightRatio, float leftRatio, int preRotateDegree, int reserved, boolean mirror) {
        this.heightRatio = heightRatio;
        this.leftRatio = leftRatio;
    }
}
