// Stand-in for the ID-card captor SDK's camera layer (com.oliveapp.camerasdk): the context the SDK
// keeps while a PhotoModule is in use.
package com.oliveapp.camerasdk.utils;

import android.content.Context;

public class CameraUtil {
    public static Context sContext;
}
