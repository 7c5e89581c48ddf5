/*
 * A link span drawn without an underline. On click it stores its URL as the clicked view's tag and
 * passes the click to an optional listener, instead of opening the URL.
 */
package com.lorrafen.consent.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class URLSpanNoUnderline extends URLSpan {

        private View.OnClickListener onClickListener;

        public URLSpanNoUnderline(String url, View.OnClickListener onClickListener) {
            super(url);
            this.onClickListener = onClickListener;
        }

        @Override
        public void onClick(View widget) {
            // The tag lets one shared listener tell which URL was tapped.
            widget.setTag(getURL());
            if (onClickListener != null) {
                onClickListener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
