// Stand-in for the MoPub SDK's MoPub class (not served): starts the SDK (its personal info manager
// at once, the completion on the main looper) and takes the activity lifecycle calls.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

    private static volatile PersonalInfoManager sPersonalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     SdkInitializationListener sdkInitializationListener) {
        System.out.println("MoPub: initializeSdk " + sdkConfiguration);
        synchronized (MoPub.class) {
            if (sPersonalInfoManager == null) {
                sPersonalInfoManager = new PersonalInfoManager(context.getApplicationContext());
            }
        }
        // Completion is reported without starting any network listed in the configuration, while
        // MoPub first initializes each listed adapter.
        new Handler(Looper.getMainLooper()).post(() -> {
            System.out.println("MoPub: SDK initialized");
            if (sdkInitializationListener != null) {
                sdkInitializationListener.onInitializationFinished();
            }
        });
    }

    /**
     * Null until initializeSdk has been called.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        final PersonalInfoManager manager = sPersonalInfoManager;
        return manager != null && manager.canCollectPersonalInformation();
    }

    /**
     * These lifecycle calls only print, while MoPub passes them on to its rewarded video handling.
     */
    public static void onCreate(Activity activity) {
        System.out.println("MoPub: onCreate " + activity);
    }

    public static void onStart(Activity activity) {
        System.out.println("MoPub: onStart " + activity);
    }

    public static void onResume(Activity activity) {
        System.out.println("MoPub: onResume " + activity);
    }

    public static void onPause(Activity activity) {
        System.out.println("MoPub: onPause " + activity);
    }

    public static void onStop(Activity activity) {
        System.out.println("MoPub: onStop " + activity);
    }

    public static void onDestroy(Activity activity) {
        System.out.println("MoPub: onDestroy " + activity);
    }
}
