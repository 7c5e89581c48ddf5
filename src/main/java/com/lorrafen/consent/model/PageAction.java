/*
 * Carries a single consent-page action to its handler. The page and event code are fixed at
 * construction. The data Bundle is created by the first putData and can keep growing through
 * chained calls.
 */
package com.lorrafen.consent.model;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A user action on a consent page: the page, a {@link PageActionEvent} code and optional string
 * data such as "link" or "opt_out".
 */
public class PageAction {

    @NonNull
    private final ConsentPage mPage;
    @PageActionEvent
    private final int mActionEvent;
    @Nullable
    private Bundle mData;

    public PageAction(@NonNull ConsentPage page, @PageActionEvent int actionEvent) {
        this(page, actionEvent, null);
    }

    public PageAction(@NonNull ConsentPage page, @PageActionEvent int actionEvent, @Nullable Bundle data) {
        mPage = page;
        mActionEvent = actionEvent;
        mData = data;
    }

    @NonNull
    public ConsentPage getPage() {
        return mPage;
    }

    @PageActionEvent
    public int getActionEvent() {
        return mActionEvent;
    }

    public boolean hasData() {
        // A bundle that exists but holds no entries counts as no data.
        return mData != null && !mData.isEmpty();
    }

    @Nullable
    public String getData(@NonNull String key) {
        // Returns null both when there is no bundle and when the key is absent.
        return mData != null ? mData.getString(key) : null;
    }

    public PageAction putData(@NonNull String key, @Nullable String value) {
        if (mData == null) {
            mData = new Bundle();
        }
        mData.putString(key, value);
        // Returns this so calls can chain, e.g. new PageAction(page, event).putData("link", url).
        return this;
    }
}
