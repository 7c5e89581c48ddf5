/*
 * Two Completable extensions on File, each doing its disk work only when subscribed. The first
 * writes a response body's bytes to the file, creating missing parent directories, and reports any
 * failure as an error. The second deletes the file or whole directory tree if it exists, and
 * always completes.
 */
package com.lorrafen.crosspromo.utils

import com.lorrafen.crosspromo.log.CrossPromoLog
import io.reactivex.Completable
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody

/**
 * Save response body as file;
 */
internal fun File.writeResponseCompletable(responseBody: ResponseBody?): Completable {
    return Completable.create { emitter ->
        try {
            if (responseBody == null) {
                // A null body fails at once without touching the disk.
                emitter.onError(RuntimeException("Can't write response, body is null"))
                return@create
            }

            this.parentFile.also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

            FileOutputStream(this).use {
                // bytes() reads the whole body into memory before a single write.
                it.write(responseBody.bytes())
                emitter.onComplete()
            }
        } catch (e: Exception) {
            CrossPromoLog.e("Failed to save file: ${e.localizedMessage}")
            // Subscribers get a RuntimeException whose cause is the original exception.
            emitter.onError(RuntimeException(e))
        }
    }
}

/**
 * Checks that the file exists and delete it and all subsequent folders if so;
 */
internal fun File.safeDeleteCompletable(): Completable =
    Completable.create {
        CrossPromoLog.v("Safe delete is requested for file: ${absolutePath}")

        try {
            if (exists()) {
                this.deleteRecursively()
            }
        } catch (e: Exception) {
            //ignore
        } finally {
            // Completes even when deletion throws or deleteRecursively returns false.
            it.onComplete()
        }
    }
