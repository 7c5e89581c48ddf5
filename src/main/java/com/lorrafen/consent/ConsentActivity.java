package com.lorrafen.consent;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.ui.XiaomiCutout;

import io.reactivex.disposables.Disposable;

/**
 * User should override {@link #startMainActivity()} to show the next
 * activity. You should not call {@link #finish()} manually. This is made
 * in {@link #startMainActivity()}
 */
public class ConsentActivity extends AppCompatActivity {

    /**
     * ConsentActivity is the screen that hosts the consent flow and calls startMainActivity once
     * consent is held.
     */
    public static final String ACTION_FORCE_ACQUIRE = "com.lorrafen.consent.ACTION_FORCE_ACQUIRE";
    private Disposable mConsentDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaomiCutout.applyFix(getWindow());
        // This activity is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String action = getIntent() != null ? getIntent().getAction() : null;

        // With this action, acquisition is forced even after GDPR was passed. startMainActivity
        // runs on each true emission.
        mConsentDisposable = Consent.getInstance().acquireConsentAsObservable(this, ACTION_FORCE_ACQUIRE.equals(action))
                .doOnNext(g -> ConsentLog.v("ConsentActivity. hasConsent " + g))
                .filter(g -> g)
                .doOnNext(hasConsent -> startMainActivity())
                .doOnError(e -> ConsentLog.e("Error on consent acquire", e))
                .subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing also resets the flow manager through doOnDispose in
        // acquireConsentAsObservable.
        if (mConsentDisposable != null) {
            mConsentDisposable.dispose();
            mConsentDisposable = null;
        }
    }

    /**
     * Overriding this method, start next screen with your code.
     * Remember, that you should not call {@link #finish()} by yourself - use {@link #startMainActivity()} carefully.
     */
    protected void startMainActivity() {
        Log.i("ConsentModule", "Start next screen finish " + this);
        // Overrides should keep this finish call, or this activity stays in the back stack.
        finish();
    }
}
