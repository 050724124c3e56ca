package com.zaldalia.P84.lib.inter;

import android.content.Context;

/**
 * Hands out the application's one card-reader controller (a new one only for another
 * application context).
 */
public class DCSwiper {
    private static CDCSwipeController controller = null;
    private static Context application = null;

    public static synchronized CDCSwipeController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (controller == null || app != application) {
            application = app;
            controller = new CDCSwipeController(app);
        }
        return controller;
    }
}
