/*
 * Implements the UI controller contract for custom Unity UI. Every show method serializes the page
 * into an EShowConsentPage message, and close sends ECloseConsentPage; both go to the Unity object
 * named at construction. Unity renders the page itself, and the user's actions come back through
 * sendPageAction, which feeds the inherited action subject.
 */
package com.lorrafen.consent.unity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;

import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;
import com.lorrafen.consent.ui.BaseUIController;
import com.lorrafen.unity.UnityMessage;
import com.lorrafen.unity.UnityReflection;

import org.apache.commons.text.StringEscapeUtils;

public class ConsentUnityUIController extends BaseUIController {

    private final String UNITY_OBJECT;

    public ConsentUnityUIController(String unityObject) {
        UNITY_OBJECT = unityObject;
    }

    /**
     * Wraps the page, the raw action code and the extra params into a PageAction for subscribers
     * of asPageActionsObservable.
     */
    public void sendPageAction(ConsentPage page, int action, Bundle params) {
        mActionSubject.onNext(new PageAction(page, action, params));
    }

    private void sendShowConsentPageMessage(@NonNull ConsentPage page) {
        Activity activity = UnityReflection.getUnityActivity();

        UnityMessage message = new UnityMessage(Constants.EShowConsentPage);
        message.put(Constants.CONSENT_PAGE_ID, page.getId());
        // Without a Unity activity, resources cannot be resolved, so the message carries only the
        // page id.
        if (activity != null) {
            message.put(Constants.CONSENT_PAGE_TITLE, getText(activity, page.getTitle()));
            // Only the message and notes pass through getTextWithRespectToTags, so only they keep
            // their styling as HTML tags.
            message.put(Constants.CONSENT_PAGE_MESSAGE, getTextWithRespectToTags(page.getMessage(activity)));
            message.put(Constants.CONSENT_PAGE_NOTES, getTextWithRespectToTags(getText(activity, page.getNotes())));
            message.put(Constants.CONSENT_PAGE_POSITIVE, getText(activity, page.getBtnPositive()));
            message.put(Constants.CONSENT_PAGE_NEGATIVE, getText(activity, page.getBtnNegative()));
            message.put(Constants.CONSENT_PAGE_OPTIONS, getText(activity, page.getBtnOptions()));
            message.put(Constants.CONSENT_PAGE_SWITCH, getText(activity, page.getSwitch()));
            message.put(Constants.CONSENT_PAGE_SWITCH_CHECKED, page.isSwitchChecked());
        }
        message.send(UNITY_OBJECT);
    }

    /**
     * Converts styled text to HTML markup without paragraph tags and with
     * HTML entities unescaped, so tags like <b> and <i> are kept as text.
     * Text without styling is returned as it is.
     */
    private String getTextWithRespectToTags(CharSequence source) {
        // A null source yields an empty string.
        if (!(source instanceof Spanned)) return source != null ? source.toString() : "";

        // Both branches strip opening and closing p tags with the regex, trim, then unescape
        // entities, so a bold span rendered as <p dir="ltr"><b>Hi</b></p> ends as <b>Hi</b>.
        return StringEscapeUtils.unescapeHtml4(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.toHtml((Spanned) source, Html.FROM_HTML_MODE_LEGACY).replaceAll("(<p[^>]*>)|(<\\/p>)", "").trim() :
                Html.toHtml((Spanned) source).replaceAll("(<p[^>]*>)|(<\\/p>)", "").trim());
    }

    private CharSequence getText(Activity ctx, int resource) {
        // Resource ids of zero or below mean no text, such as an unset button label, and give an
        // empty string.
        return resource > 0 ? ctx.getText(resource) : "";
    }

    @Override
    public void showConsentEasyPage(@NonNull ConsentPage page) {
        sendShowConsentPageMessage(page);
    }

    @Override
    public void showConsentEasyOptionsPage(@NonNull ConsentPage page) {
        sendShowConsentPageMessage(page);
    }

    @Override
    public void showConsentAdsPage(@NonNull ConsentPage page) {
        sendShowConsentPageMessage(page);
    }

    @Override
    public void showConsentAdsOptionsPage(@NonNull ConsentPage page) {
        sendShowConsentPageMessage(page);
    }

    @Override
    public void showConsentAdsPreferencesPage(@NonNull ConsentPage page) {
        sendShowConsentPageMessage(page);
    }

    @Override
    public void close() {
        new UnityMessage(Constants.ECloseConsentPage).send(UNITY_OBJECT);
    }

}
