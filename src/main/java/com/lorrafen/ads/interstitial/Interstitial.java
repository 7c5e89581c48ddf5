package com.lorrafen.ads.interstitial;

import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.analytics.event.Event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * attemptStateTransition compares state constants numerically, so their order matters. Renumbering
 * changes which transitions are allowed.
 */
public abstract class Interstitial {

    /**
     * Ad unit just created and can't be shown
     */
    private static final int STATE_IDLE = 0;

    /**
     * Mediation SDK initialized and ad can be cached
     */
    private static final int STATE_INITIALIZED = 1;

    /**
     * Ad loading has been requested
     */
    private static final int STATE_LOADING = 2;

    /**
     * Ad is loaded and ready to be shown
     */
    private static final int STATE_LOADED = 3;

    /**
     * Ad loading failed
     */
    private static final int STATE_LOAD_FAILED = 4;

    /**
     * Ad show has been requested
     */
    private static final int STATE_SHOW_REQUESTED = 5;

    /**
     * Ad is currently showing to user
     */
    private static final int STATE_PLAYING = 6;

    /**
     * Error occurred during playback
     */
    private static final int STATE_PLAYBACK_ERROR = 7;

    /**
     * Ad has been clicked
     */
    private static final int STATE_CLICKED = 8;

    /**
     * Ad has been closed
     */
    private static final int STATE_CLOSED = 9;

    private final int mSerialNumber;
    protected final AtomicInteger mState;
    private final String mLogPrefix;
    private String mPlacement;

    public Interstitial(int serialNumber) {
        this.mSerialNumber = serialNumber;
        this.mState = new AtomicInteger(STATE_IDLE);
        this.mLogPrefix = "[" + mSerialNumber + "] ";
        mPlacement = "default";
    }

    /**
     * @return Interstitial serial number
     */
    public int getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * @return prefix for Interstitial log messages
     */
    protected String getLogPrefix() {
        return mLogPrefix;
    }

    /**
     * Attempt to update state of interstitial.
     *
     * @param newState desired new state.
     * @return true if state is updated, false otherwise.
     */
    public boolean attemptStateTransition(int newState) {
        // The numeric rules work out as follows. PLAYING is accepted from any state below 6.
        // CLICKED is accepted only from PLAYING or PLAYBACK_ERROR, since CLICKED to CLICKED is
        // caught as no change. CLOSED is accepted from SHOW_REQUESTED through CLICKED. LOAD_FAILED
        // (4) sits below SHOW_REQUESTED, so it cannot move to CLOSED.
        int currentState = mState.get();

        //Not changing state
        if (currentState == newState) {
            return false;
        }

        //Can't set INITIALIZED state anymore
        if (newState == STATE_INITIALIZED && currentState != STATE_IDLE)
            return false;

        //Can't set LOADING state if AD can't be cached
        if (newState == STATE_LOADING && !canCache())
            return false;

        //Can't set PLAYING state if current ad is already playing
        if (newState == STATE_PLAYING && currentState >= STATE_PLAYING)
            return false;

        //Can't set CLICKED state if current state is closed or not playing
        if (newState == STATE_CLICKED && (currentState < STATE_PLAYING || currentState >= STATE_CLOSED))
            return false;

        //Can't set CLOSED state if current state is not showing
        if (newState == STATE_CLOSED && currentState < STATE_SHOW_REQUESTED)
            return false;

        setState(newState);
        return true;
    }

    /**
     * Applies the state without any transition checks, then logs and reports it even when it
     * equals the current state.
     */
    public void setState(int newState) {
        AdLog.i(LogTag.INTER, getLogPrefix() + "State update: " + getStateString(mState.get()) + "->" + getStateString(newState));
        mState.set(newState);
        reportState(newState);
    }

    public int getState() {
        return mState.get();
    }

    public boolean isCached() {
        return mState.get() == STATE_LOADED;
    }

    public boolean canCache() {
        int state = mState.get();
        // Cacheable states are the one reached after SDK setup and the three end states. LOADING,
        // LOADED and every showing state are excluded.
        return state == STATE_INITIALIZED || state == STATE_LOAD_FAILED || state == STATE_PLAYBACK_ERROR || state == STATE_CLOSED;
    }

    public boolean isLoading() {
        return mState.get() == STATE_LOADING;
    }

    public boolean isShowRequested() {
        return mState.get() == STATE_SHOW_REQUESTED;
    }

    public boolean isShowing() {
        int state = mState.get();
        // CLICKED still counts as showing. PLAYBACK_ERROR does not.
        return state == STATE_SHOW_REQUESTED || state == STATE_PLAYING || state == STATE_CLICKED;
    }

    public boolean isClosed() {
        return mState.get() == STATE_CLOSED;
    }

    private void reportState(int newState) {
        // Only these four states reach the logger. Other states only appear in the log line.
        switch (newState) {
            case STATE_LOADING:
                getLogger().logRequest();
                break;
            case STATE_LOADED:
                getLogger().logLoaded();
                break;
            case STATE_CLICKED:
                getLogger().logClicked();
                break;
            case STATE_PLAYING:
                getLogger().logImpression();
                break;
        }
    }

    /**
     * The base version only logs and returns false, which callers read as not started.
     */
    public boolean cache(String placement) {
        AdLog.i(LogTag.INTER, getLogPrefix() + "Cache");
        return false;
    }

    public boolean show(String placement) {
        AdLog.i(LogTag.INTER, getLogPrefix() + "Show");
        // The placement is stored before returning, so getPlacement reflects the latest request
        // even when show returns false.
        mPlacement = placement;
        return false;
    }

    protected abstract InterstitialLogger getLogger();

    public final Event getCreativeInfo() {
        return getLogger().getCreativeInfo();
    }

    @Nullable
    public final String getPlacement() {
        return mPlacement;
    }

    private String getStateString(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_INITIALIZED:
                return "STATE_INITIALIZED";
            case STATE_LOADING:
                return "STATE_LOADING";
            case STATE_LOADED:
                return "STATE_LOADED";
            case STATE_SHOW_REQUESTED:
                return "STATE_SHOW_REQUESTED";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_PLAYBACK_ERROR:
                return "STATE_PLAYBACK_ERROR";
            case STATE_CLICKED:
                return "STATE_CLICKED";
            case STATE_CLOSED:
                return "STATE_CLOSED";
            case STATE_LOAD_FAILED:
                return "STATE_LOAD_FAILED";
        }

        // Reached for any value outside the ten constants.
        return "UNKNOWN";
    }

}
