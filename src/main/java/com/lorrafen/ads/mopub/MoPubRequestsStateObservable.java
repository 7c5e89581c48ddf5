/*
 * Reports MoPub ad request outcomes as a stream of state codes. It emits IDLE first, then FAILED
 * on an error response, and SUCCESS on a successful response whose before-load url starts with the
 * attempt endpoint prefix. Subscribing installs a proxy listener on AdLoader, and disposing clears
 * it.
 */
package com.lorrafen.ads.mopub;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.lorrafen.extensions.TextExtKt;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MoPubRequestsStateObservable implements ObservableOnSubscribe<Integer>, Disposable {

    private int state;
    private boolean disposed;

    public static Observable<Integer> asObservable() {
        // startWith emits IDLE before any request result, so combineLatest consumers have a value
        // from the start.
        return Observable.create(new MoPubRequestsStateObservable())
                .startWith(State.IDLE);
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        emitter.setDisposable(this);
        AdLoader.setProxyListener(new AdLoader.Listener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onStateUpdate(emitter, State.FAILED);
            }

            @Override
            public void onSuccess(AdResponse adResponse) {
                if (adResponse == null) {
                    return;
                }

                if (TextExtKt.nonEmpty(adResponse.getBeforeLoadUrl()) && adResponse.getBeforeLoadUrl().startsWith("https://ads.mopub.com/m/attempt")) {
                    onStateUpdate(emitter, State.SUCCESS);
                }
            }
        });
    }

    /**
     * Repeated states are dropped, and nothing follows SUCCESS. For example, IDLE, FAILED, FAILED
     * emits one FAILED, while FAILED, SUCCESS, FAILED emits FAILED and SUCCESS and then stays
     * silent.
     */
    private void onStateUpdate(@NonNull ObservableEmitter<Integer> emitter, @State int newState) {
        if (state == newState) {
            return;
        }

        if (state == State.SUCCESS) {
            return;
        }

        state = newState;
        emitter.onNext(state);
    }

    @Override
    public void dispose() {
        disposed = true;
        AdLoader.setProxyListener(null);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @IntDef({State.IDLE, State.FAILED, State.SUCCESS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        int IDLE = 0;
        int FAILED = -1;
        int SUCCESS = 1;
    }
}
