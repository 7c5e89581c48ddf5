package com.lorrafen.ads.rewarded;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.analytics.event.Event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single rewarded ad whose lifecycle is an int state, 0 to 10, named in getStateString. The
 * public check methods read state groups from that number.
 */
public abstract class Rewarded {

    @NonNull
    protected final AtomicInteger mState;

    protected final int mSerialNumber;

    @NonNull
    private final String mLogPrefix;

    @NonNull
    private String mPlacement;

    public Rewarded(int serialNumber) {
        mSerialNumber = serialNumber;
        mState = new AtomicInteger(0);

        mLogPrefix = "[" + mSerialNumber + "] ";
        // The placement stays "default" until the first show call.
        mPlacement = "default";
    }

    @NonNull
    public String getLogPrefix() {
        return mLogPrefix;
    }

    /**
     * Attempt to set new state if state transition is working
     * @param newState new state that should be set
     * @return true if new state can be set
     */
    public boolean attemptStateTransition(int newState) {
        int currentState = mState.get();

        // Rejecting a same-state request keeps reportState from logging the same analytics event
        // twice in a row.
        if (currentState == newState) {
            return false;
        }

        // Check if we could move state to initialized
        if (newState == 1 && currentState != 0) {
            return false;
        }

        // Check if we should transition state to loading
        if (newState == 2 && !canCache()) {
            return false;
        }

        // Check if we could move state to playing
        if (newState == 6 && currentState >= 6) {
            return false;
        }

        // Check if we could move state to clicked
        if (newState == 8) {
            // A click is accepted from playing, playback error or complete (6, 7, 9). For example,
            // 9 to 8 passes, but 10 to 8 does not.
            if (currentState < 6 || currentState > 9) {
                return false;
            }
        }

        // Check if we could move state to complete
        if (newState == 9) {
            // Complete is accepted once, and only from 6, 7 or 8.
            if (currentState < 6 || currentState >= 9) {
                return false;
            }
        }

        // Check if we could move state to closed
        if (newState == 10) {
            // Closed requires at least show requested (5). A load that was never shown cannot
            // close.
            if (currentState < 5) {
                return false;
            }
        }

        // Targets 0, 3, 4, 5 and 7 pass only the same-state check.
        setState(newState);
        return true;

    }

    /**
     * Set state without any checks
     * @param newState new state that should be set
     */
    public void setState(int newState) {
        // There are no checks here, so the analytics event in reportState fires even for a
        // transition attemptStateTransition would refuse.
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "State update: " +
                getStateString(mState.get()) + "->" + getStateString(newState));
        mState.set(newState);
        reportState(newState);
    }

    public int getState() {
        return mState.get();
    }

    public boolean isCached() {
        return mState.get() == 3;
    }

    public boolean canCache() {
        int state = mState.get();
        // A new load may start only from initialized, load failed, playback error or closed.
        return state == 1 || state == 4
                || state == 7 || state == 10;
    }

    boolean isLoading() {
        return mState.get() == 2;
    }

    public boolean isShowRequested() {
        return mState.get() == 5;
    }

    public boolean isShowing() {
        int state = mState.get();
        // Playback error (7) does not count as showing, even though it can be reached mid-show.
        return state == 5 || state == 6
                || state == 8 || state == 9;
    }

    public boolean isClosed() {
        return mState.get() == 10;
    }

    public boolean isFinished() {
        return mState.get() == 9;
    }

    private void reportState(int newState) {
        // Only states 2, 3, 6, 8 and 9 produce analytics; the other states are only logged.
        switch (newState) {
            case 2:
                getLogger().logRequest();
                break;

            case 3:
                getLogger().logLoaded();
                break;

            case 6:
                getLogger().logImpression();
                break;

            case 8:
                getLogger().logClicked();
                break;

            case 9:
                getLogger().logFinished();
                break;
        }
    }

    @NonNull
    protected abstract RewardedLogger getLogger();

    /**
     * The base implementation starts nothing and returns false.
     */
    public boolean cache(@NonNull String placementId) {
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "Cache");
        return false;
    }

    public boolean show(@NonNull String placementId) {
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "Show");

        // The placement is stored even though this base method returns false.
        mPlacement = placementId;
        return false;
    }

    @Nullable
    public final Event getCreativeInfo() {
        return getLogger().getCreativeInfo();
    }

    @NonNull
    public final String getPlacement() {
        return mPlacement;
    }

    private String getStateString(int state) {
        switch (state) {
            case 0:
                return "STATE_IDLE";
            case 1:
                return "STATE_INITIALIZED";
            case 2:
                return "STATE_LOADING";
            case 3:
                return "STATE_LOADED";
            case 4:
                return "STATE_LOAD_FAILED";
            case 5:
                return "STATE_SHOW_REQUESTED";
            case 6:
                return "STATE_PLAYING";
            case 7:
                return "STATE_PLAYBACK_ERROR";
            case 8:
                return "STATE_CLICKED";
            case 9:
                return "STATE_COMPLETE";
            case 10:
                return "STATE_CLOSED";
            default:
                return "UNKNOWN";
        }
    }

}
