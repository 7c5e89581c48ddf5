// Stand-in for the ad shell's SDKAssist (not served): prints what it is asked; its video ad is a plain full-screen
// view over the game's current activity that counts its seconds down and then removes itself.
package com.kuaiyouxi.gamepad.sdk.shell.assist;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class SDKAssist {

    private static final int VIDEO_SECONDS = 15;

    public static void showBanner() {
        System.out.println("SDKAssist showBanner");
    }

    public static void showVideoAd() {
        System.out.println("SDKAssist showVideoAd");
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            System.out.println("SDKAssist video not shown: no activity");
            return;
        }
        activity.runOnUiThread(() -> {
            final TextView video = new TextView(activity);
            video.setGravity(Gravity.CENTER);
            video.setTextColor(Color.WHITE);
            video.setBackgroundColor(Color.BLACK);
            activity.addContentView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            System.out.println("SDKAssist video shown");
            countDown(video, VIDEO_SECONDS);
        });
    }

    private static void countDown(TextView video, int secondsLeft) {
        if (secondsLeft == 0) {
            ((ViewGroup) video.getParent()).removeView(video);
            System.out.println("SDKAssist video closed");
            return;
        }
        video.setText("SDKAssist video ad\n" + secondsLeft);
        video.postDelayed(() -> countDown(video, secondsLeft - 1), 1000);
    }
}
