/*
 * Checks that Identification emits each id from its provider and that its three completables all
 * finish. Every observer subscribes before the wait, so no emission is missed.
 */
package com.lorrafen.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrafen.web.identification.Identification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.observers.TestObserver;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class IdentificationTest extends AppTestBase {

    @Test
    public void idsArriveFromTheirProvidersAndTheCompletablesComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Identification identification = Identification.getInstance();
        TestObserver<String> adId = identification.getGoogleAdId().test();
        TestObserver<String> instanceId = identification.getFirebaseInstanceId().test();
        TestObserver<String> adjustId = identification.getAdjustId().test();
        TestObserver<Void> any = identification.asIdentificationCompletable().test();
        TestObserver<Void> main = identification.asIdentificationMainCompletable().test();
        // The full completable is the last to finish, so the loop below waits on it.
        TestObserver<Void> full = identification.asIdentificationFullCompletable().test();
        // The Adjust id is not there until Adjust is created (by the analytics init): the first retry is 2 s later.
        for (int i = 0; i < 40 && full.completions() == 0; i++) {
            // At most 40 settles, ending as soon as the full completable has completed, which
            // leaves time for the Adjust retry.
            settle();
        }
        // Each id must equal the value its own library reports.
        adId.assertValue(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        instanceId.assertValue(FirebaseInstanceId.getInstance().getId());
        adjustId.assertValue(Adjust.getAdid());
        any.assertComplete();
        main.assertComplete();
        full.assertComplete();
    }
}
