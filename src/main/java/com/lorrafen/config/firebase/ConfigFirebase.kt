/*
 * Fetches and activates Firebase Remote Config and emits all parameters as one flat JSON object
 * string, mapping each key to its string value. A failed fetch emits an error, which RetryWithRule
 * turns into scheduled resubscriptions. Each resubscription runs fetchAndActivate again, and each
 * scheduled retry is logged.
 */
package com.lorrafen.config.firebase

import com.lorrafen.config.log.ConfigLog
import com.lorrafen.rx.RetryWithRule
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.Single
import org.json.JSONObject

internal object ConfigFirebase {

    fun fetch(): Single<String> {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        return Single.create<String> { emitter ->
            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val json = configToJson(remoteConfig)
                    emitter.onSuccess(json)
                } else {
                    emitter.onError(Throwable("Error on FirebaseRemoteConfig fetch"))
                }
            }
        }.retryWhen(object : RetryWithRule() {
            override fun willScheduleRetry(seconds: Int) {
                ConfigLog.d("FirebaseRemoteConfig: Retry in $seconds(s)")
            }
        })
    }

    private fun configToJson(remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig): String {
        val json = JSONObject()
        // Keys come from getKeysByPrefix with an empty prefix. Each value is stored through
        // getString, so numbers and booleans arrive as JSON strings.
        val keysByPrefix = remoteConfig.getKeysByPrefix("")
        keysByPrefix.forEach {
            json.put(it, remoteConfig.getString(it))
        }
        return json.toString()
    }
}
