/*
 * Shows every consent page in one ConsentDialog on a FragmentActivity and forwards the dialog's
 * user actions into the shared action subject. Each show method hands its page to showPage.
 * showPage emits an OPEN action, then does one of three things: it updates the dialog it already
 * holds, reuses a dialog found in the fragment manager by its class-name tag, or creates a new
 * dialog. close dismisses the dialog, clears the field and flushes local leaks on the current
 * looper, so the next page starts a fresh lookup.
 */
package com.lorrafen.consent.ui;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.ConsentDialog;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;
import com.lorrafen.consent.model.PageActionEvent;
import com.lorrafen.extensions.DialogExtKt;
import com.lorrafen.extensions.LifecycleExtKt;

/**
 * UI Controller that displays consent pages as dialogs on Android devices.
 */
public class ConsentUIController extends BaseUIController {

    //We use a single dialog to display all consent pages.
    private ConsentDialog mConsentAcquireDialog;
    private final Activity mActivity;

    public ConsentUIController(@NonNull Activity activity) {
        mActivity = activity;
    }

    private void showPage(@NonNull ConsentPage page) {
        // Pages are dropped without an OPEN action when the activity is dead or is not a
        // FragmentActivity, since the dialog needs the support fragment manager.
        if (LifecycleExtKt.isActivityDead(mActivity) || !(mActivity instanceof FragmentActivity)) {
            return;
        }
        final FragmentActivity activity = (FragmentActivity) mActivity;

        // OPEN is emitted before the state check, so it is sent even when the dialog cannot be
        // shown and only an error is logged.
        mActionSubject.onNext(new PageAction(page, PageActionEvent.OPEN));

        if (LifecycleExtKt.checkStateOk(activity)) {
            if (mConsentAcquireDialog != null && mConsentAcquireDialog.isAdded()) {
                mConsentAcquireDialog.updateConsentPage(page);
            } else {
                // A dialog already attached under the class-name tag but not held in the field is
                // reused instead of adding a second one.
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(ConsentDialog.class.getSimpleName());
                if (f instanceof ConsentDialog) {
                    mConsentAcquireDialog = (ConsentDialog) f;
                    mConsentAcquireDialog.updateConsentPage(page);
                } else {
                    mConsentAcquireDialog = ConsentDialog.show(activity, page);
                }

                // Subscribing only when the dialog has no observers keeps a reused dialog from
                // forwarding each action twice.
                if (!mConsentAcquireDialog.hasObservers()) {
                    mConsentAcquireDialog.asActionObservable()
                            .doOnNext(mActionSubject::onNext)
                            .doOnError(e -> ConsentLog.e("Error on Consent ConsentFlow", e))
                            .subscribe();
                }
            }
        } else {
            ConsentLog.e("Error on Consent ConsentFlow. Activity state");
        }
    }

    @Override
    public void showConsentEasyPage(@NonNull ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showConsentEasyOptionsPage(@NonNull ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showConsentAdsPage(@NonNull ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showConsentAdsOptionsPage(@NonNull ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showConsentAdsPreferencesPage(@NonNull ConsentPage page) {
        showPage(page);
    }

    @Override
    public void close() {
        if (mConsentAcquireDialog != null) {
            mConsentAcquireDialog.dismiss();
            mConsentAcquireDialog = null;
            DialogExtKt.flushStackLocalLeaks(Looper.myLooper());
        }
    }

}
