/*
 * Application entry class that, after the Flutter application's own setup, enables MultiDex,
 * initializes the Mob SDK, then configures Umeng analytics with automatic page collection.
 */
package com.example.szbx_project;

import androidx.multidex.MultiDex;

import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.app.FlutterApplication;

public class SimpleApp extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        MobSDK.init(this);

        UMConfigure.init(this, "UMENG_APP_KEY_PLACEHOLDER", "common", 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);


    }

}
