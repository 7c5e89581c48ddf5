// Stand-in for the Huawei verifier hook's LoadedApkHuaWei (not served): the hook only matters on
// Huawei devices; this prints the call and the device maker and hooks nothing.
package com.llew.huawei.verifier;

import android.app.Application;
import android.os.Build;

public class LoadedApkHuaWei {

    public static void hookHuaWeiVerifier(Application application) {
        System.out.println("LoadedApkHuaWei hookHuaWeiVerifier " + application.getPackageName() + " on " + Build.MANUFACTURER);
    }
}
