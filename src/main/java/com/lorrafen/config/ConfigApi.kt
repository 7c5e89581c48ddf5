package com.lorrafen.config

import com.lorrafen.PublicApi
import com.google.gson.JsonDeserializer
import io.reactivex.Observable
import java.lang.reflect.Type

/**
 * Config module public interface.
 */
@PublicApi
interface ConfigApi {

    /**
     * Save new raw config string.
     * @param config new raw config string
     */
    @Deprecated(message = "")
    fun saveConfig(config: String)

    /**
     * Set that app was updated before current session.
     * @param oldUser app was updated before current session
     */
    fun setOldUser(oldUser: Boolean)

    /**
     * Check that config content was updated at least once since app start.
     * @return updates config during current app session
     */
    val isUpdatedOnSession: Boolean

    /**
     * Observable updated config.
     *
     * @param T type of the config class
     * @param classOfT generic type class
     * @param jsonDeserializer deserializer for custom config
     */
    fun <T> asConfigObservable(classOfT: Type, jsonDeserializer: JsonDeserializer<T>): Observable<T>

    /**
     * Observable updated crosspromo config.
     *
     * @param T type of the config class
     * @param classOfT generic type class
     * @param jsonDeserializer deserializer for custom config
     */
    fun <T> asCrossPromoConfigObservable(classOfT: Type, jsonDeserializer: JsonDeserializer<T>): Observable<T>
}
