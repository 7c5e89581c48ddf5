/*
 * Turns Android network callbacks for networks with internet capability into an RxJava stream of
 * booleans: true when such a network becomes available, false when one is lost. Subscribing stores
 * the emitter and registers the callback.
 */
package com.lorrafen.web.rx

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable

internal class ConnectivityObservable constructor(
    private val connectivityManager: ConnectivityManager
) : ObservableOnSubscribe<Boolean>, Disposable {

    private var emitter: ObservableEmitter<Boolean>? = null
    private var networkRequest: NetworkRequest? = null

    private val networkCallback: NetworkCallback = object : NetworkCallback() {
        override fun onAvailable(network: Network) {
            emitter?.onNext(true)
        }

        override fun onLost(network: Network) {
            emitter?.onNext(false)
        }
    }

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        this.emitter = emitter
        // Disposing the downstream subscription calls dispose here, which unregisters the
        // callback.
        this.emitter?.setDisposable(this)

        networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest!!, networkCallback)
    }

    override fun dispose() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        networkRequest = null
    }

    override fun isDisposed(): Boolean {
        // networkRequest starts out null, so this also reports true before subscribe has run.
        return networkRequest == null
    }
}
