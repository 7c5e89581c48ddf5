package com.lorrafen.consent.ui;

import androidx.annotation.NonNull;

import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;

import io.reactivex.Observable;

/**
 * Contract between Consent SDK and GDPR UI layer.
 * Implement this interface if you want to display GDPR dialogs by yourself,
 * or use the implementation {@link ConsentUIController}.
 */
public interface UIControllerContract {

    /**
     * Displays the easy consent window.
     *
     * @param page {@link ConsentPage} to be displayed
     */
    void showConsentEasyPage(@NonNull ConsentPage page);

    /**
     * Displays the easy consent options window.
     *
     * @param page {@link ConsentPage} to be displayed
     */
    void showConsentEasyOptionsPage(@NonNull ConsentPage page);

    /**
     * Displays the ads consent window.
     *
     * @param page {@link ConsentPage} to be displayed
     */
    void showConsentAdsPage(@NonNull ConsentPage page);

    /**
     * Displays the ads consent options window.
     *
     * @param page {@link ConsentPage} to be displayed
     */
    void showConsentAdsOptionsPage(@NonNull ConsentPage page);

    /**
     * Displays the ads consent preferences window.
     *
     * @param page {@link ConsentPage} to be displayed
     */
    void showConsentAdsPreferencesPage(@NonNull ConsentPage page);

    /**
     * Returns observable with Consent {@link PageAction}s of user.
     *
     * @return {@link Observable} with {@link PageAction}s
     */
    Observable<PageAction> asPageActionsObservable();

    /**
     * Closes any visible UI.
     */
    void close();

}
