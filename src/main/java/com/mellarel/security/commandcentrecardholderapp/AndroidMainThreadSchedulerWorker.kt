/*
 * Runs RxJava actions on a Handler's thread by wrapping each in a ScheduledAction and posting it
 * as a delayed Message. Each ScheduledAction can remove itself alone, while unsubscribe on the
 * worker drops every pending message it posted. A volatile flag is checked before and after
 * posting, so work scheduled while unsubscribe runs is withdrawn. Throwables from an action are
 * wrapped in IllegalStateException and passed to the current thread's uncaught exception handler.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.os.Handler
import android.os.Message

import java.util.concurrent.TimeUnit

import rx.Scheduler
import rx.Subscription
import rx.exceptions.OnErrorNotImplementedException
import rx.functions.Action0
import rx.subscriptions.Subscriptions

/**
 * A RxSchedulers worker that lives on the main UI thread.
 */
class AndroidMainThreadSchedulerWorker(private val mHandler: Handler) : Scheduler.Worker() {

    @Volatile
    private var mIsUnsubscribed: Boolean = false

    override fun schedule(action: Action0): Subscription = schedule(action, 0, TimeUnit.MILLISECONDS)

    override fun schedule(action: Action0, delayTime: Long, unit: TimeUnit): Subscription {
        if (mIsUnsubscribed) {
            return Subscriptions.unsubscribed()
        }

        val scheduledAction = ScheduledAction(action, mHandler)

        mHandler.sendMessageDelayed(Message.obtain(
            mHandler, scheduledAction).apply {
            // Tagging the message with the worker as obj is what lets
            // removeCallbacksAndMessages(this) in unsubscribe find and drop it; the delay is
            // converted to milliseconds, so 2 SECONDS waits 2000 ms.
            obj = this@AndroidMainThreadSchedulerWorker
        }, unit.toMillis(delayTime))

        // Re-check the unsubscribed state in case the worker was unsubscribed while scheduling.
        return if (mIsUnsubscribed) {
            mHandler.removeCallbacks(scheduledAction)
            Subscriptions.unsubscribed()
        } else scheduledAction
    }

    override fun unsubscribe() {
        mIsUnsubscribed = true

        // Removes all pending callbacks and messages posted by this worker from the handler queue
        mHandler.removeCallbacksAndMessages(this)
    }

    override fun isUnsubscribed(): Boolean {
        return mIsUnsubscribed
    }

    class ScheduledAction(private val action: Action0, private val handler: Handler) : Runnable, Subscription {
        @Volatile
        private var mIsUnsubscribed: Boolean = false

        override fun run() {
            try {
                action.call()
            } catch (e: Throwable) {
                // A missing onError handler gets a message asking for one; any other throwable is
                // reported as fatal.
                val ie = if (e is OnErrorNotImplementedException) {
                    IllegalStateException(
                        "Exception thrown on Scheduler.Worker thread. Add `onError` handling.",
                        e
                    )
                } else IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e)
                Thread.currentThread().also { t ->
                    t.uncaughtExceptionHandler?.uncaughtException(t, ie)
                }
            }
        }

        override fun unsubscribe() {
            mIsUnsubscribed = true
            handler.removeCallbacks(this)
        }

        override fun isUnsubscribed(): Boolean {
            return mIsUnsubscribed
        }
    }
}
