/*
 * Base class for one rewarded ad unit. It holds the unit's lifecycle state in an AtomicInteger and
 * a log prefix built from its serial number. attemptStateTransition checks a requested move with
 * range comparisons on the numeric RewardedState values, then delegates to setState. setState logs
 * the move and reports loading, loaded, playing, clicked and complete to the subclass's logger.
 * The query methods all read the same state; the base cache and show only log and return false,
 * and show also records the placement for getPlacement.
 */
package com.lorrafen.ads.rewarded;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.analytics.event.Event;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Rewarded {

    /**
     * Starts at STATE_IDLE; every query and transition below reads this one value.
     */
    @NonNull
    protected final AtomicInteger mState;

    protected final int mSerialNumber;

    @NonNull
    private final String mLogPrefix;

    @NonNull
    private String mPlacement;

    public Rewarded(int serialNumber) {
        mSerialNumber = serialNumber;
        mState = new AtomicInteger(RewardedState.STATE_IDLE);

        // For example, serial number 3 gives the prefix "[3] ".
        mLogPrefix = "[" + mSerialNumber + "] ";
        // Stays "default" until show is called with a placement id.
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
        // The range checks below compare the numeric values of RewardedState constants, so the
        // relative order of those constants decides which moves pass.
        int currentState = mState.get();

        if (currentState == newState) {
            return false;
        }

        // Check if we could move state to initialized
        if (newState == RewardedState.STATE_INITIALIZED && currentState != RewardedState.STATE_IDLE) {
            // Only a unit still in IDLE may become INITIALIZED.
            return false;
        }

        // Check if we should transition state to loading
        if (newState == RewardedState.STATE_LOADING && !canCache()) {
            // LOADING is allowed only from the states canCache accepts: INITIALIZED, LOAD_FAILED,
            // PLAYBACK_ERROR or CLOSED.
            return false;
        }

        // Check if we could move state to playing
        if (newState == RewardedState.STATE_PLAYING && currentState >= RewardedState.STATE_PLAYING) {
            // PLAYING is refused when the current value is PLAYING or any numerically higher
            // state.
            return false;
        }

        // Check if we could move state to clicked
        if (newState == RewardedState.STATE_CLICKED) {
            // CLICKED needs a current value from PLAYING to COMPLETE inclusive, so a click is
            // still accepted once COMPLETE is reached.
            if (currentState < RewardedState.STATE_PLAYING || currentState > RewardedState.STATE_COMPLETE) {
                return false;
            }
        }

        // Check if we could move state to complete
        if (newState == RewardedState.STATE_COMPLETE) {
            // COMPLETE needs at least PLAYING and a value below COMPLETE, so a second completion
            // is refused.
            if (currentState < RewardedState.STATE_PLAYING || currentState >= RewardedState.STATE_COMPLETE) {
                return false;
            }
        }

        // Check if we could move state to closed
        if (newState == RewardedState.STATE_CLOSED) {
            // CLOSED is refused while the current value is numerically below SHOW_REQUESTED.
            if (currentState < RewardedState.STATE_SHOW_REQUESTED) {
                return false;
            }
        }

        // States with no rule above, such as LOADED, LOAD_FAILED, SHOW_REQUESTED or
        // PLAYBACK_ERROR, are accepted from any different state.
        setState(newState);
        return true;

    }

    /**
     * Set state without any checks
     * @param newState new state that should be set
     */
    public void setState(int newState) {
        // Unlike attemptStateTransition, this always applies and reports the state, even when it
        // equals the current one.
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "State update: " +
                getStateString(mState.get()) + "->" + getStateString(newState));
        mState.set(newState);
        reportState(newState);
    }

    public int getState() {
        return mState.get();
    }

    public boolean isCached() {
        // Only LOADED counts as cached, so a unit that is LOADING or SHOW_REQUESTED is not.
        return mState.get() == RewardedState.STATE_LOADED;
    }

    public boolean canCache() {
        int state = mState.get();
        return state == RewardedState.STATE_INITIALIZED || state == RewardedState.STATE_LOAD_FAILED
                || state == RewardedState.STATE_PLAYBACK_ERROR || state == RewardedState.STATE_CLOSED;
    }

    boolean isLoading() {
        return mState.get() == RewardedState.STATE_LOADING;
    }

    public boolean isShowRequested() {
        return mState.get() == RewardedState.STATE_SHOW_REQUESTED;
    }

    public boolean isShowing() {
        int state = mState.get();
        // SHOW_REQUESTED counts as showing even before playback starts.
        return state == RewardedState.STATE_SHOW_REQUESTED || state == RewardedState.STATE_PLAYING
                || state == RewardedState.STATE_CLICKED || state == RewardedState.STATE_COMPLETE;
    }

    public boolean isClosed() {
        return mState.get() == RewardedState.STATE_CLOSED;
    }

    public boolean isFinished() {
        return mState.get() == RewardedState.STATE_COMPLETE;
    }

    private void reportState(int newState) {
        // Only these five states reach the logger; IDLE, INITIALIZED, LOAD_FAILED, SHOW_REQUESTED,
        // PLAYBACK_ERROR and CLOSED appear only in setState's log line.
        switch (newState) {
            case RewardedState.STATE_LOADING:
                getLogger().logRequest();
                break;

            case RewardedState.STATE_LOADED:
                getLogger().logLoaded();
                break;

            case RewardedState.STATE_PLAYING:
                getLogger().logImpression();
                break;

            case RewardedState.STATE_CLICKED:
                getLogger().logClicked();
                break;

            case RewardedState.STATE_COMPLETE:
                getLogger().logFinished();
                break;
        }
    }

    @NonNull
    protected abstract RewardedLogger getLogger();

    public boolean cache(@NonNull String placementId) {
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "Cache");
        // The base version logs and reports that no load was started.
        return false;
    }

    public boolean show(@NonNull String placementId) {
        AdLog.i(LogTag.REWARDED, getLogPrefix() + "Show");

        // Stored on every call to this base method, whatever the result.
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
        // Names used only in the log; a value that matches no constant prints UNKNOWN.
        switch (state) {
            case RewardedState.STATE_IDLE:
                return "STATE_IDLE";
            case RewardedState.STATE_INITIALIZED:
                return "STATE_INITIALIZED";
            case RewardedState.STATE_LOADING:
                return "STATE_LOADING";
            case RewardedState.STATE_LOADED:
                return "STATE_LOADED";
            case RewardedState.STATE_LOAD_FAILED:
                return "STATE_LOAD_FAILED";
            case RewardedState.STATE_SHOW_REQUESTED:
                return "STATE_SHOW_REQUESTED";
            case RewardedState.STATE_PLAYING:
                return "STATE_PLAYING";
            case RewardedState.STATE_PLAYBACK_ERROR:
                return "STATE_PLAYBACK_ERROR";
            case RewardedState.STATE_CLICKED:
                return "STATE_CLICKED";
            case RewardedState.STATE_COMPLETE:
                return "STATE_COMPLETE";
            case RewardedState.STATE_CLOSED:
                return "STATE_CLOSED";
            default:
                return "UNKNOWN";
        }
    }

}
