package com.lorrafen.lifecycle.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorrafen.PublicApi
import io.reactivex.Observable

/**
 * Each emitted pair holds a FragmentState value first and the fragment second.
 */
interface FragmentTracker {

    /**
     * Allows to subscribe to [Fragment] states changes from [activity].
     * @param activity parent activity holding fragment.
     */
    @PublicApi
    fun asObservable(activity: FragmentActivity): Observable<Pair<Int, Fragment>>
}
