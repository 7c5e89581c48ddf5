// Stand-in for the MoPub SDK's MoPubActivity (not served): shows a full-screen ad (a plain text view
// and a close button) and reports shown, clicked and dismissed; for a rewarded video it counts the
// video's seconds down and reports completion at the end.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubActivity extends Activity {

    interface Listener {
        void onShown();

        void onClicked();

        void onCompleted();

        void onDismissed();
    }

    private static final String EXTRA_SHOW_ID = "com.mopub.mobileads.MoPubActivity.showId";
    private static final String EXTRA_AD_UNIT_ID = "com.mopub.mobileads.MoPubActivity.adUnitId";
    private static final String EXTRA_VIDEO_SECONDS = "com.mopub.mobileads.MoPubActivity.videoSeconds";
    private static final Map<String, Listener> LISTENERS = new ConcurrentHashMap<>();

    /**
     * @param videoSeconds length of the rewarded video, 0 for an interstitial
     */
    static void start(Context context, String adUnitId, int videoSeconds, Listener listener) {
        final String showId = UUID.randomUUID().toString();
        LISTENERS.put(showId, listener);
        final Intent intent = new Intent(context, MoPubActivity.class)
                .putExtra(EXTRA_SHOW_ID, showId)
                .putExtra(EXTRA_AD_UNIT_ID, adUnitId)
                .putExtra(EXTRA_VIDEO_SECONDS, videoSeconds);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        System.out.println("MoPub: starting ad activity for " + adUnitId);
        context.startActivity(intent);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private Listener mListener;
    private String mAdUnitId;
    private TextView mAdView;
    private int mSecondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListener = LISTENERS.get(String.valueOf(getIntent().getStringExtra(EXTRA_SHOW_ID)));
        if (mListener == null) {
            // the show that started this screen is gone (for example with its process)
            finish();
            return;
        }
        mAdUnitId = getIntent().getStringExtra(EXTRA_AD_UNIT_ID);
        mSecondsLeft = getIntent().getIntExtra(EXTRA_VIDEO_SECONDS, 0);

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mAdView = new TextView(this);
        mAdView.setGravity(Gravity.CENTER);
        mAdView.setTextColor(Color.WHITE);
        // A text label takes the place of the creative, where MoPub's MoPubActivity renders the
        // ad's HTML in a web view.
        mAdView.setText("MoPub ad " + mAdUnitId);
        mAdView.setOnClickListener(v -> {
            System.out.println("MoPub: ad clicked " + mAdUnitId);
            mListener.onClicked();
        });
        root.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        System.out.println("MoPub: ad shown " + mAdUnitId);
        mListener.onShown();
        // Playback is only a one-second countdown here, and reaching zero reports completion;
        // MoPub plays real video content in a separate activity.
        if (mSecondsLeft > 0) {
            mAdView.setText("MoPub rewarded video " + mAdUnitId + "\n" + mSecondsLeft);
            mHandler.postDelayed(mTick, 1000);
        }
    }

    private void tick() {
        mSecondsLeft--;
        if (mSecondsLeft > 0) {
            mAdView.setText("MoPub rewarded video " + mAdUnitId + "\n" + mSecondsLeft);
            mHandler.postDelayed(mTick, 1000);
        } else {
            mAdView.setText("MoPub rewarded video " + mAdUnitId + "\nreward earned");
            System.out.println("MoPub: rewarded video completed " + mAdUnitId);
            mListener.onCompleted();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        if (mListener != null) {
            LISTENERS.remove(getIntent().getStringExtra(EXTRA_SHOW_ID));
            System.out.println("MoPub: ad dismissed " + mAdUnitId);
            mListener.onDismissed();
        }
        super.onDestroy();
    }
}
