/*
 * Contract for a bid source that is queried per ad type and can be switched off.
 */
package com.lorrafen.ads.hb;

import com.lorrafen.ads.AdType;

public interface HeaderBiddingSdk<T> {

    T getBid(AdType adType);

    boolean isEnabled();
}
