package com.lorrafen.extensions

import android.view.View
import android.view.ViewGroup

/**
 * If this view is attached to a parent, removes it.
 *
 * @param invalidate Whether to invalidate parents layout.
 */
fun View.removeFromParent(invalidate: Boolean = true) {
    if (this.parent is ViewGroup) {
        // False uses removeViewInLayout, which skips asking the parent for a new layout. A parent
        // that is not a ViewGroup leaves the view in place.
        if (invalidate) {
            (parent as ViewGroup).removeView(this)
        } else {
            (parent as ViewGroup).removeViewInLayout(this)
        }
    }
}
