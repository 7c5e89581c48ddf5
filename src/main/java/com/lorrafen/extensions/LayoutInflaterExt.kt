package com.lorrafen.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates the layout and attaches to [ViewGroup] or not with [attachToRoot] property.
 *
 * @param layoutId  layout to inflate
 * @param attachToRoot    attach layout to attachToRoot view or not
 */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    // With attachToRoot false, this group only supplies layout params and the new view is returned
    // unattached. With true, this group itself is returned.
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)!!
}

/**
 * Inflates the layout and attaches to [ViewGroup] or not with [attachToRoot] property.
 *
 * @param layoutId  layout to inflate
 * @param viewGroup [ViewGroup] container to attach
 * @param attachToRoot    attach layout to attachToRoot view or not
 */
fun Context.inflate(layoutId: Int, viewGroup: ViewGroup? = null, attachToRoot: Boolean = false): View {
    // A null viewGroup gives the root no parent layout params.
    return LayoutInflater.from(this).inflate(layoutId, viewGroup, attachToRoot)!!
}
