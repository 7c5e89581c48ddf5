package com.lorrafen.crosspromo.cache.error

/**
 * Caching failure with its code: an HTTP status, a WebView error code, or -8 for a page that did
 * not finish loading in time.
 */
class CacheException(val errorCode: Int) : Exception("Cache error, code: $errorCode")
