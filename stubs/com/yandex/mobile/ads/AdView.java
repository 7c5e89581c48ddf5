// Stand-in for the Yandex Mobile Ads SDK's AdView (not served): the banner view, a plain View.
package com.yandex.mobile.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
