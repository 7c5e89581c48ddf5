package com.lorrafen.extensions

import android.app.Activity
import android.os.Build
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single

/**
 * Checks if Activity is allowed to show fragments.
 */
fun FragmentActivity.isAllowedToShowFragment(): Single<Boolean> =
    Single.just(checkStateOk())

/**
 * Checks if Activity is allowed to show fragments with no duplicates for definite [tag].
 */
fun FragmentActivity.isAllowedToShowFragment(tag: String): Single<Boolean> =
    Single.just(checkStateOk() && !isFragmentAlreadyAdded(tag))

/**
 * Checks if target fragment already added to Activity.
 *
 * @param tag [String] with fragment's tag.
 *
 * @return `true` if a fragment with the given tag is found, `false` otherwise.
 */
fun FragmentActivity.isFragmentAlreadyAdded(tag: String): Boolean {
    val fragment = supportFragmentManager.findFragmentByTag(tag)

    // Any fragment registered under the tag counts, whether or not it is visible.
    return (fragment != null)
}

/**
 * Removes fragment from container.
 *
 * @param tag [String] with fragment's tag.
 */
fun FragmentActivity.removeFragment(tag: String) {
    val fragmentManager = supportFragmentManager
    // The fragment is looked up before any transaction; an unknown tag makes this a no-op.
    val fragment = fragmentManager.findFragmentByTag(tag)

    fragmentManager.run {
        if (fragment != null) {
            // This commits synchronously and skips the state-saved check, so removal happens even
            // after onSaveInstanceState and may be lost on restore.
            beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        }
    }
}

/**
 * Checks if activity are dead and should be immediately removed from all workflows.
 */
fun Activity.isActivityDead(): Boolean =
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) || isFinishing

/**
 * Checks if we can safely call commit() on this activity.
 */
fun FragmentActivity.checkStateOk() = when {
    /**
     * Activity can be dead.
     */
    isActivityDead() -> false
    /**
     * Fragment Manager can be destroyed or has already saved the current state.
     */
    !this.supportFragmentManager.let { !it.isDestroyed && !it.isStateSaved } -> false
    else -> true
}
