package com.lorrafen.abtest.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.lorrafen.abtest.utils.GsonHelper
import com.lorrafen.extensions.prefs
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Observable

/**
 * Provides access to the AbTestSettings store.
 */
internal class AbTestSettings(
    context: Context,
    private val gsonHelper: GsonHelper
) {

    private val prefs: SharedPreferences = context.prefs(SETTINGS_NAME)
    private val rxPrefs: RxSharedPreferences = RxSharedPreferences.create(prefs)

    /**
     * Observable [SharedPreferences] string that contains the stored current AB groups.
     *
     * @return Observable JSON string for the current AB groups.
     */
    fun getCurrentAbGroupsObservable(): Observable<String> {
        // Emits an empty string, not "{}", while no current groups have been stored.
        return rxPrefs.getString(KEY_CURRENT_AB_GROUPS, "")
            .asObservable()
    }

    /**
     * Stores AB groups that are applied to current config.
     *
     * @param [abGroups] A map with applied experiments.
     *
     * Gets all stored AB groups.
     *
     * @return Map with AB groups aggregated by their names and stored values.
     */
    var currentAbGroups: Map<String, String>
        get() = getJsonMap(KEY_CURRENT_AB_GROUPS)
        set(abGroups) {
            // An empty map is still written as "{}", so hasCurrentGroups() stays true after storing no
            // groups.
            saveJsonMap(KEY_CURRENT_AB_GROUPS, abGroups, false)
        }


    /**
     * Checks if current AB test groups have been stored.
     * @return true if current groups are stored.
     */
    fun hasCurrentGroups(): Boolean =
        prefs.contains(KEY_CURRENT_AB_GROUPS)


    /**
     * Stores AB groups that are applied to current config.
     * An empty map removes the stored value.
     *
     * @param abGroups Map with applied experiments.
     *
     * Gets all AB groups that have been applied.
     *
     * @return Map with applied AB groups.
     */
    var appliedAbGroups: Map<String, String>
        get() = getJsonMap(KEY_APPLIED_AB_GROUPS)
        set(abGroups) = saveJsonMap(KEY_APPLIED_AB_GROUPS, abGroups)

    /**
     * Stores the AB groups that can not be applied to current model.
     * An empty map removes the stored value.
     *
     * @param [abGroups] Map with unapplied AB groups.
     *
     * Gets all AB groups that can not be applied to current model.
     *
     * @return Map with unapplied AB groups.
     */
    var divergentAbGroups: Map<String, String>
        get() = getJsonMap(KEY_DIVERGENT_AB_GROUPS)
        set(abGroups) = saveJsonMap(KEY_DIVERGENT_AB_GROUPS, abGroups)


    private fun getJsonMap(key: String): Map<String, String> {
        // A missing key reads as "{}", so the getters return an empty map rather than null.
        val json = prefs.getString(key, EMPTY_OBJECT) ?: EMPTY_OBJECT
        return gsonHelper.jsonToMap(json)
    }

    private fun saveJsonMap(key: String, map: Map<String, String>, removeIfEmpty: Boolean = true) {
        // Applied and divergent groups treat empty as "nothing stored"; current groups pass false
        // to keep the key.
        if (map.isEmpty() && removeIfEmpty) {
            prefs.edit { remove(key) }
        } else {
            prefs.edit { putString(key, gsonHelper.mapToJson(map)) }
        }
    }

}

private const val EMPTY_OBJECT = "{}"

private const val SETTINGS_NAME = "com.lorrafen.ads.SETTINGS"

private const val KEY_CURRENT_AB_GROUPS = "current_ab_groups"
private const val KEY_APPLIED_AB_GROUPS = "applied_ab_groups"
private const val KEY_DIVERGENT_AB_GROUPS = "divergent_ab_groups"
