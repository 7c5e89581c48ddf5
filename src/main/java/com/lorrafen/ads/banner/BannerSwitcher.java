package com.lorrafen.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 *	ViewSwitcher that shows only one child at a time.
 */
public class BannerSwitcher extends ViewSwitcher
{
    public BannerSwitcher(Context context)
    {
        super(context);
    }

    public BannerSwitcher(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     *	Switch to a particular view and hide the rest. An index past the end shows the first child,
     *	a negative index shows the last one.
     *	@param index the index to be shown.
     *	@param animate true to animate the change, false if we should change without any animation.
     */
    public void showOnly(int index, boolean animate)
    {
        // These are read once here and compared by identity in the loop.
        Animation in = getInAnimation();
        Animation out = getOutAnimation();

        int numberOfChildren = getChildCount();
        // With no children, the index becomes 0 or -1 and the loop below never runs.
        if(index >= getChildCount())
            index = 0;
        else if(index < 0)
            index = getChildCount() - 1;

        for(int i=0; i<numberOfChildren; i++)
        {
            View v = getChildAt(i);
            if(i == index)
            {
                if(animate && in != null)
                    v.startAnimation(in);

                v.setVisibility(View.VISIBLE);
            }
            else
            {
                // The out-animation plays only on a child that was visible, so children already
                // hidden do not animate again.
                if(animate && out != null && v.getVisibility() == View.VISIBLE)
                    v.startAnimation(out);
                else if(v.getAnimation() == in)
                    v.clearAnimation(); // Drop a pending in-animation on a child that is being hidden.

                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the first VISIBLE child, or -1 if there is none. INVISIBLE children are never
     * matched.
     */
    public int getVisibleChildIndex()
    {
        int numberOfChildren = getChildCount();
        for(int i = 0; i < numberOfChildren; i++)
        {
            View v = getChildAt(i);
            if(v.getVisibility() == View.VISIBLE)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first GONE child. INVISIBLE children are never matched, and -1 means none is
     * GONE.
     */
    public int getInvisibleChildIndex()
    {
        int numberOfChildren = getChildCount();
        for(int i = 0; i < numberOfChildren; i++)
        {
            View v = getChildAt(i);
            if(v.getVisibility() == View.GONE)
            {
                return i;
            }
        }

        return -1;
    }
}
