/*
 * Exposes fullscreen display states and a visibility flag as RxJava streams.
 */
package com.lorrafen.ads.fullscreen;

import io.reactivex.Observable;

public interface FullscreenAdController {

    Observable<Integer> getAdStateObservable();

    Observable<Boolean> getAdVisibilityObservable();
}
