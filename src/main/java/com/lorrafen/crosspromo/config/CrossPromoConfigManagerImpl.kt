/*
 * Keeps the latest cross-promo config in a BehaviorSubject that starts with an empty config.
 * Construction subscribes to the config module's stream, maps each DTO into the model on the
 * computation scheduler, and pushes it into the subject. getConfig then returns the newest value,
 * and new observers receive the current one at once.
 */
package com.lorrafen.crosspromo.config

import com.lorrafen.config.ConfigApi
import com.lorrafen.crosspromo.config.dto.CrossPromoConfigDto
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CrossPromoConfig
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

internal class CrossPromoConfigManagerImpl(
    configModule: ConfigApi,

    crossPromoConfigMapper: CrossPromoConfigMapper =
        CrossPromoConfigMapperImpl
) : CrossPromoConfigManager {

    /**
     * The seeded default means a value exists before the first update arrives.
     */
    private val configSubject = BehaviorSubject.createDefault<CrossPromoConfig>(
        CrossPromoConfig.empty()
    )

    init {
        configModule.asCrossPromoConfigObservable(
            CrossPromoConfigDto::class.java,
            CrossPromoConfigAdapterV1()
        )
            .map {
                crossPromoConfigMapper.map(it)
            }
            .subscribeOn(Schedulers.computation())
            .doOnNext {
                configSubject.onNext(it)
            }
            .doOnError {
                // An error ends this upstream subscription, and the subject keeps its last value.
                CrossPromoLog.e("Error on processing config update", it)
            }
            .subscribe()
    }

    override fun getConfig(): CrossPromoConfig {
        // Cannot fail, because the subject is created with a default value.
        return requireNotNull(configSubject.value)
    }

    override fun asConfigUpdateObservable(): Observable<CrossPromoConfig> {
        return configSubject
    }
}
