// Stand-in for the ID-card captor SDK's logging helper (com.oliveapp.libcommon): writes to logcat.
package com.oliveapp.libcommon.utility;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
