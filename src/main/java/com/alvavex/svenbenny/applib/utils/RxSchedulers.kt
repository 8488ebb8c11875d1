package com.alvavex.svenbenny.applib.utils

import android.os.Handler
import android.os.Looper
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Runs an Observable's work on the io scheduler and delivers its results on the main thread.
 */
object RxSchedulers {
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

    @JvmStatic
    fun <T> applySchedulers(): Observable.Transformer<T, T> =
            Observable.Transformer { it.subscribeOn(Schedulers.io()).observeOn(mainThread) }
}
