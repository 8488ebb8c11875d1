/*
 * Supplies one transformer that subscribes on RxJava's I/O scheduler and delivers on the main
 * thread through a Handler on the main looper.
 */
package com.alvavex.svenbenny.applib.utils

import android.os.Handler
import android.os.Looper
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * For compose(): the work runs on the I/O threads and its results arrive on the main thread.
 */
object RxSchedulers {
    /**
     * Each task is posted to the main looper, so results arrive in posting order once the current
     * main-thread work finishes.
     */
    private val mainThread = Schedulers.from(Executor { Handler(Looper.getMainLooper()).post(it) })

    @JvmStatic
    fun <T> applySchedulers(): Observable.Transformer<T, T> =
            Observable.Transformer { it.subscribeOn(Schedulers.io()).observeOn(mainThread) }
}
