/*
 * A Callable-based replacement for AsyncTask that can be executed repeatedly and cancelled at any
 * point. Each execute() builds a Run and publishes it in mRun. The Run calls onPreExecute on the
 * main thread, submits itself wrapped in a FutureTask to the shared EXECUTOR, calls call() on a
 * worker, and posts the outcome back through its main-looper Handler. Delivery and cancel race for
 * the Run's mDone flag, and only the winner runs the callbacks, so onFinally fires exactly once
 * per run.
 */
package com.talderex.highlife.support.SafeAsyncTask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs call() on a background thread and reports on the main thread: onPreExecute before the
 * call, then onSuccess or onException, and onFinally in every case. An exception thrown by
 * onSuccess also goes to onException.
 * <p>
 * Unlike android.os.AsyncTask, execute() may be called again on the same instance; each call is
 * a new run. cancel() is safe before, during and after a run. It stops the current run: onSuccess
 * and onException are skipped, but onFinally still runs (at once when cancel is called on the main
 * thread), so screens can always clean up.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    /**
     * Shared by all tasks. A cached pool starts threads on demand and reuses idle ones, so
     * concurrent runs never queue behind each other.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SafeAsyncTask #" + mCount.incrementAndGet());
            // Idle workers must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The latest run; cancel() acts on it. */
    private volatile Run mRun;

    /**
     * Runs in the background. Its result goes to onSuccess, anything it throws to onException.
     */
    public abstract ResultT call() throws Exception;

    /**
     * Main thread, before call(). An exception here skips call() and goes to onException.
     */
    protected void onPreExecute() throws Exception {
    }

    /**
     * Main thread, with the result of call().
     */
    protected void onSuccess(ResultT result) throws Exception {
    }

    /**
     * Main thread, with what call() or onSuccess threw. An Error from call() arrives wrapped in an
     * ExecutionException.
     */
    protected void onException(Exception e) throws RuntimeException {
    }

    /**
     * Main thread, last: after success, failure or cancel.
     */
    protected void onFinally() throws RuntimeException {
    }

    /**
     * Starts a new run. From the main thread onPreExecute runs before this returns; from another
     * thread the run starts through the main looper.
     */
    public void execute() {
        final Run run = new Run();
        // Only the newest run can be reached by cancel(). An earlier run that is still going keeps
        // going and still delivers its own callbacks.
        mRun = run;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.start();
        } else {
            run.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    run.start();
                }
            });
        }
    }

    /**
     * Cancels the current run, interrupting call() when mayInterruptIfRunning. Returns false when
     * there is no run or it has already delivered its result.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        Run run = mRun;
        return run != null && run.cancel(mayInterruptIfRunning);
    }

    /**
     * One execution. mDone is taken by whichever comes first, the delivery of the result or a
     * cancel, so the callbacks run once.
     */
    private class Run implements Runnable {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        final AtomicBoolean mDone = new AtomicBoolean();
        volatile boolean mCancelled;
        volatile FutureTask<Void> mFuture;

        /** Main thread. */
        void start() {
            // A cancel between execute() and this start has already run onFinally, so returning is
            // all that is left to do.
            if (mCancelled) {
                return;
            }
            try {
                onPreExecute();
            } catch (Exception e) {
                // call() is skipped, onException gets the error, and onFinally follows.
                deliver(null, e);
                return;
            }
            // onPreExecute itself may have cancelled the run.
            if (mCancelled) {
                return;
            }
            // Kept in mFuture before submission so cancel() can reach it and interrupt the worker.
            mFuture = new FutureTask<Void>(this, null);
            EXECUTOR.execute(mFuture);
        }

        /** Background thread. */
        @Override
        public void run() {
            ResultT result = null;
            Exception error = null;
            try {
                // If the future was cancelled before a worker picked it up, FutureTask never calls
                // this run() at all.
                result = call();
            } catch (Exception e) {
                error = e;
            } catch (Throwable t) {
                error = new ExecutionException(t);
            }
            final ResultT finalResult = result;
            final Exception finalError = error;
            // Posted even after a cancel. deliver() then drops it because cancel already took
            // mDone.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(finalResult, finalError);
                }
            });
        }

        /** Main thread. */
        void deliver(ResultT result, Exception error) {
            if (!mDone.compareAndSet(false, true)) {
                return;
            }
            try {
                if (error != null) {
                    // Rethrown inside the try so errors from call() and from onSuccess share one
                    // catch and reach onException the same way.
                    throw error;
                }
                onSuccess(result);
            } catch (Exception e) {
                onException(e);
            } finally {
                // Runs even when onException throws, before that exception propagates to the main
                // looper.
                onFinally();
            }
        }

        boolean cancel(boolean mayInterruptIfRunning) {
            // Set before touching the future so a pending start() sees it.
            mCancelled = true;
            FutureTask<Void> future = mFuture;
            if (future != null) {
                future.cancel(mayInterruptIfRunning);
            }
            // Losing this race means deliver() has already taken mDone, so the callbacks stay with
            // it.
            if (!mDone.compareAndSet(false, true)) {
                return false;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onFinally();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinally();
                    }
                });
            }
            return true;
        }
    }
}
