/*
 * Wraps a runnable as a named action with a drawable; running it signals subscribers of getInvoked
 * once, completes that stream, then runs the wrapped runnable.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.graphics.drawable.Drawable
import rx.Observable
import rx.subjects.PublishSubject

class ReaderActionViewModel(val name: String, val drawable: Drawable, private val mRunnable: Runnable) : Runnable {
    private val mActionInvokedSubject = PublishSubject.create<Any>()

    override fun run() {
        mActionInvokedSubject.onNext(Object())
        // Completing here means later runs emit nothing, though the wrapped runnable still runs.
        mActionInvokedSubject.onCompleted()
        mRunnable.run()
    }

    fun getInvoked(): Observable<Any> {
        return mActionInvokedSubject
    }
}
