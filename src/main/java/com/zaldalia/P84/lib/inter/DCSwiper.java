package com.zaldalia.P84.lib.inter;

import android.content.Context;

/**
 * Hands out the application's one card-reader controller (a new one only for another
 * application context, or once resetSwiperController has torn it down).
 */
public class DCSwiper {
    private static CDCSwipeController controller = null;
    private static Context application = null;

    public static synchronized CDCSwipeController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (controller == null || app != application) {
            application = app;
            controller = new CDCSwipeController(app) {
                @Override
                public void resetSwiperController() {
                    super.resetSwiperController();
                    synchronized (DCSwiper.class) {
                        if (controller == this) {
                            controller = null;
                        }
                    }
                }
            };
        }
        return controller;
    }
}
