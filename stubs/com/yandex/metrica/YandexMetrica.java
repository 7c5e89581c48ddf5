// Stand-in for Yandex Metrica's YandexMetrica (not served): prints each setting it receives.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {

    /**
     * The context is ignored and nothing is switched, whereas in Yandex Metrica this call turns
     * location tracking on or off.
     */
    public static void setLocationTracking(Context context, boolean enabled) {
        System.out.println("YandexMetrica setLocationTracking " + enabled);
    }

    /**
     * Only prints the flag, whereas in Yandex Metrica this call turns the sending of statistics on
     * or off.
     */
    public static void setStatisticsSending(Context context, boolean enabled) {
        System.out.println("YandexMetrica setStatisticsSending " + enabled);
    }
}
