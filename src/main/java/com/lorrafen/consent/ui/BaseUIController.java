/*
 * Gives UI controllers one shared action subject that subclasses push PageAction events into, and
 * leaves every page-showing method and close abstract. Callers receive that same subject as an
 * Observable from asPageActionsObservable.
 */
package com.lorrafen.consent.ui;

import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public abstract class BaseUIController implements UIControllerContract {

    /**
     * A PublishSubject delivers only events emitted after a subscriber joins, so actions pushed
     * before anyone subscribes are lost.
     */
    protected final PublishSubject<PageAction> mActionSubject = PublishSubject.create();

    @Override
    public Observable<PageAction> asPageActionsObservable() {
        return mActionSubject;
    }

    @Override
    public abstract void close();

    @Override
    public abstract void showConsentAdsOptionsPage(ConsentPage page);

    @Override
    public abstract void showConsentAdsPage(ConsentPage page);

    @Override
    public abstract void showConsentAdsPreferencesPage(ConsentPage page);

    @Override
    public abstract void showConsentEasyOptionsPage(ConsentPage page);

    @Override
    public abstract void showConsentEasyPage(ConsentPage page);

}
