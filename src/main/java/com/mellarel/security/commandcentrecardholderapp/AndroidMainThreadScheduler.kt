/*
 * Supplies an RxJava Scheduler whose workers post actions to a Handler bound to the main looper;
 * each createWorker call wraps that one shared Handler in a new AndroidMainThreadSchedulerWorker.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.os.Handler
import android.os.Looper

import rx.Scheduler

/**
 * Enables RxSchedulers to be scheduled on the main UI thread.
 */
class AndroidMainThreadScheduler private constructor(looper: Looper) :
    Scheduler() {

    private val mHandler: Handler = Handler(looper)

    override fun createWorker(): Scheduler.Worker {
        return AndroidMainThreadSchedulerWorker(mHandler)
    }

    companion object {

        private val sInstance: AndroidMainThreadScheduler? = null

        @JvmStatic
        fun instance(): AndroidMainThreadScheduler =
            sInstance ?: AndroidMainThreadScheduler(Looper.getMainLooper())
    }
}
