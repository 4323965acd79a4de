package com.mob;

import android.content.Context;

/**
 * Stand-in for MobTech's MobSDK (stubs/; not served): init keeps the application context, as the
 * SDK's services would use it; no service is started.
 */
public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }
}
