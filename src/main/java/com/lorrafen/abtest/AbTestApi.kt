package com.lorrafen.abtest

import com.lorrafen.PublicApi
import io.reactivex.Observable

/**
 * Groups are keyed by test name. AbTestManager keeps the first group a test gets, so applying
 * again for a known test changes nothing.
 */
@PublicApi
interface AbTestApi {
    /**
     * Provides information about current split tests.
     *
     * @return [Observable]
     *      :[Map] - key: testName, value: abTestGroup.
     *      Observable will be updated when split tests will be changed.
     */
    fun getAllAbTests(): Observable<Map<String, String>>

    /**
     * Provides information about current ab test group.
     *
     * @return [Observable]
     *      : abTestGroup.
     *      Observable will be updated when current split test will be changed.
     */
    fun getAbTestGroup(testGroup: String): Observable<String>

    /**
     * Apply provided ab test group.
     *
     * @param testName test the group belongs to.
     * @param groupName group for applying.
     */
    fun applyAbGroup(testName: String, groupName: String)
}
