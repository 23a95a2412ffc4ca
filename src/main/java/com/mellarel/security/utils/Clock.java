/*
 * Passes RxJava Schedulers through a replaceable static function, identity by default, so each
 * wrap caller gets whatever the current wrapper returns.
 */
package com.mellarel.security.utils;

import rx.Scheduler;
import rx.functions.Func1;

public class Clock {

    static Func1<Scheduler, Scheduler> sWrapper = scheduler -> scheduler;

    private Clock() {

    }

    public static void setWrapper(Func1<Scheduler, Scheduler> wrapper) {
        sWrapper = wrapper;
    }

    public static Scheduler wrap(Scheduler scheduler) {
        return sWrapper.call(scheduler);
    }
}
