/*
 * Keeps A/B test groups in three maps: groups applied locally, groups currently in force, and
 * applied groups that differ from the server config. Each map is mirrored into AbTestSettings
 * after every change. applyAbGroup records a group for a test that has none yet and sends an
 * ab_apply request. The response clears the divergent groups and is saved as config. Each config
 * with tests rebuilds the current groups, with applied groups winning over config groups, and
 * resends any divergence. Server events reach Analytics only once a session start has allowed
 * sending, and getAllAbTests reads current groups back from the settings' JSON stream.
 */
package com.lorrafen.abtest

import android.content.Context
import com.lorrafen.abtest.config.AbTestConfig
import com.lorrafen.abtest.config.AbTestConfigDeserializerV1
import com.lorrafen.abtest.config.ServerEvent
import com.lorrafen.abtest.log.AbTestLog
import com.lorrafen.abtest.settings.AbTestSettings
import com.lorrafen.abtest.utils.GsonHelper
import com.lorrafen.analytics.Analytics
import com.lorrafen.config.Config
import com.lorrafen.extensions.isNotNullOrEmpty
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.utils.ModuleHolder
import com.lorrafen.web.ConnectionManager
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

class AbTestManager private constructor(context: Context) : AbTestApi {

    /**
     * The private constructor is passed by reference to ModuleHolder, so instances come only
     * through init here.
     */
    companion object : ModuleHolder<AbTestManager, Context>(::AbTestManager) {
        @JvmStatic
        override fun init(arg: Context): AbTestManager = super.init(arg)

        @JvmStatic
        override fun getInstance(): AbTestManager = super.getInstance()
    }

    /**
     * Becomes true on each session start and returns to false once a batch of server events has
     * been sent.
     */
    private var eventsSendingAllowed: Boolean = false

    private val gsonHelper: GsonHelper = GsonHelper()

    private val settings: AbTestSettings = AbTestSettings(context, gsonHelper)
    private val appliedAbGroups: MutableMap<String, String> = mutableMapOf() // Ab groups applied locally, not yet matched with a config.
    private val divergentAbGroups: MutableMap<String, String> = ConcurrentHashMap() // Applied ab groups that differ from the config's groups.
    private val currentAbGroups: MutableMap<String, String> = mutableMapOf() // Ab groups with actual configs.
    private val serverEvents: ArrayList<ServerEvent> = arrayListOf() // Events of ab groups that match the config.

    private val requestManager: AbTestRequestManager

    /**
     * Read whenever sendDivergentAbGroups is called, so it must be assigned before any request can
     * start.
     */
    private lateinit var abApplyListener: (data: String) -> Unit

    init {
            // Persisted state is restored first; if no current groups were stored, the applied
            // groups become the current ones and are written back.
            appliedAbGroups.putAll(settings.appliedAbGroups)

            if (!settings.hasCurrentGroups()) {
                currentAbGroups.putAll(appliedAbGroups)
                settings.currentAbGroups = currentAbGroups
            } else {
                currentAbGroups.putAll(settings.currentAbGroups)
            }

            divergentAbGroups.putAll(settings.divergentAbGroups)

            val connectionManager: ConnectionManager = ConnectionManager.getInstance(context)
            requestManager = AbTestRequestManager(context, connectionManager)

            // Must run before the two subscriptions, because a config or session emission can send
            // a request that reads abApplyListener; an unassigned lateinit would throw.
            initAbApplyListener()
            subscribeToGetConfig()
            subscribeToSessionStarted()

        AbTestLog.d("AbTest module is initialized")
    }

    // region Public API

    override fun applyAbGroup(testName: String, groupName: String) {
        AbTestLog.d("Applying ab group testName = $testName, groupName = $groupName")
        // Only tests without a current group are applied; for example, with current {color=A},
        // applyAbGroup("color", "B") does nothing.
        if (!currentAbGroups.containsKey(testName)) {
            // 1. update current groups
            currentAbGroups[testName] = groupName
            settings.currentAbGroups = currentAbGroups

            // 2. prepare 'ab_apply'
            appliedAbGroups[testName] = groupName
            settings.appliedAbGroups = appliedAbGroups

            // 3. send 'ab_apply'
            requestManager.sendDivergentAbGroups(appliedAbGroups, abApplyListener)
        }
    }

    /**
     * Empty JSON strings are skipped; each remaining emission is parsed into a fresh map on the
     * computation scheduler.
     */
    override fun getAllAbTests(): Observable<Map<String, String>> =
        settings
            .getCurrentAbGroupsObservable()
            .subscribeOn(Schedulers.computation())
            .filter { it.isNotEmpty() }
            .map { gsonHelper.jsonToMap(it) }

    /**
     * Emissions without a non-empty value for testGroup are dropped, and distinctUntilChanged
     * suppresses repeats when other tests change but this group stays the same.
     */
    override fun getAbTestGroup(testGroup: String): Observable<String> =
        getAllAbTests()
            .filter { it[testGroup].isNotNullOrEmpty() }
            .map { it.getValue(testGroup) }
            .distinctUntilChanged()

    // endregion

    private fun initAbApplyListener() {
        this.abApplyListener = { responseData: String ->
            clearDivergentAbGroups()
            Config.getInstance().saveConfig(responseData)
            AbTestLog.d("ab_apply request success")
        }
    }

    private fun subscribeToGetConfig() {
        // Only configs holding at least one test reach onConfigLoaded.
        Config.getInstance()
            .asConfigObservable(AbTestConfig::class.java, AbTestConfigDeserializerV1())
            .filter { it.abTests.isNotEmpty() }
            .doOnNext { onConfigLoaded(it) }
            .subscribe()
    }

    private fun subscribeToSessionStarted() {
        Lifecycle.asSessionObservable()
            // 101 marks a started session
            .filter { it.state == SessionState.STARTED }
            .doOnNext { onSessionStarted() }
            .subscribe()
    }

    private fun onConfigLoaded(config: AbTestConfig) {
        // Current groups are rebuilt from scratch, so tests missing from this config drop out.
        // Example: applied {size=L} with config size→M and color→X gives current {size=L,
        // color=X}, divergent {size=L}, and events only from color.
        currentAbGroups.clear()
        serverEvents.clear()

        AbTestLog.d("AbTest config loaded: $config")

        for ((testName, abTest) in config.abTests) {
            when {
                // 1. first case :  current group isn't applied, save config's group into current groups
                !appliedAbGroups.containsKey(testName) -> {
                    currentAbGroups[testName] = abTest.group
                    serverEvents.addAll(abTest.events)
                }
                // 2. second case : current group corresponds config group,
                //                  save group to currents, log events
                else -> {
                    // Not null, because this branch runs only when appliedAbGroups contains
                    // testName.
                    val appliedAbGroup = appliedAbGroups[testName]!!
                    currentAbGroups[testName] = appliedAbGroup
                    if (appliedAbGroup == abTest.group) {
                        serverEvents.addAll(abTest.events)
                        // 3. third case :  current group differs from config group, save to divergent groups
                    } else {
                        // Entries here are removed only by clearDivergentAbGroups after a
                        // successful ab_apply response, not by a later matching config.
                        divergentAbGroups[testName] = appliedAbGroup
                    }
                }
            }
        }

        // 4. applied groups are resolved against the config, clear them.
        if (appliedAbGroups.isNotEmpty()) {
            appliedAbGroups.clear()
            settings.appliedAbGroups = appliedAbGroups
        }

        // The whole divergent map is persisted and resent, including entries left over from
        // earlier loads.
        if (divergentAbGroups.isNotEmpty()) {
            settings.divergentAbGroups = divergentAbGroups
            requestManager.sendDivergentAbGroups(divergentAbGroups, abApplyListener)
        }

        // Written once after the loop, so the settings stream sees only the fully rebuilt map.
        settings.currentAbGroups = currentAbGroups
        logServerEventsIfNeeded()
    }

    private fun clearDivergentAbGroups() {
        divergentAbGroups.clear()
        settings.divergentAbGroups = divergentAbGroups
    }

    private fun logServerEventsIfNeeded() {
        // Nothing is sent until a session has started, and nothing is sent for an empty list.
        if (!eventsSendingAllowed || serverEvents.isEmpty()) return

        serverEvents
            .map(ServerEvent::toAnalyticsEvent)
            .forEach { it.send(Analytics.getInstance()) }

        // serverEvents is not cleared, so the next session start sends this same list again unless
        // a config load has rebuilt it.
        eventsSendingAllowed = false
    }

    private fun onSessionStarted() {
        // Divergent groups still pending are resent on every session start until a response clears
        // them.
        if (!divergentAbGroups.isEmpty()) {
            requestManager.sendDivergentAbGroups(divergentAbGroups, abApplyListener)
        }
        eventsSendingAllowed = true
        logServerEventsIfNeeded()
    }
}
