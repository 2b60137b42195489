/*
 * Wraps one uncaught-exception report as a Callable, so it can be handed to an executor and run
 * later; call() passes the stored controller, date, thread and throwable on to
 * ReportController.handleUncaughtException.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class UncaughtExceptionCallable implements Callable<Object>
{
    private ReportController controller;
    private Date date;
    private Thread thread;
    private Throwable throwable;
    
    UncaughtExceptionCallable(final ReportController controller, final Date date, final Thread thread, final Throwable throwable) {
        super();
        this.controller = controller;
        this.date = date;
        this.thread = thread;
        this.throwable = throwable;
    }
    
    @Override
    public final Object call() throws Exception {
        ReportController.handleUncaughtException(this.controller, this.date, this.thread, this.throwable);
        // Nothing is returned; the call only exists for its side effect.
        return null;
    }
}
