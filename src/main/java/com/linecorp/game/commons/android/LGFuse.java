/*
 * Gates two kinds of calls on shared flags: first runs its callable at most once, and only after
 * defuse has been called, and then runs callables only after that first call has returned
 * normally. The volatile flags carry these states across threads, and the atomic used flag picks a
 * single winner for the first call.
 */
package com.linecorp.game.commons.android;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

/**
 * A fuse whose first call runs only once and only after it is defused; later calls run once the first is done.
 */
public class LGFuse {

    public static class NotDefusedYet extends Error {

        private static final long serialVersionUID = -3236484218111793425L;

        NotDefusedYet() {
            super("Fusible fused!");
        }
    }

    public static class MissingFirstCall extends Error {

        private static final long serialVersionUID = 1724967130060487622L;

        MissingFirstCall() {
            super("Tried to reuse a used fusible!");
        }
    }

    public static class FirstCallAlreadyDone extends Error {

        private static final long serialVersionUID = 8040853669081831253L;

        FirstCallAlreadyDone() {
            super("Tried to reuse a used fusible!");
        }
    }

    /**
     * Set by defuse and never cleared; it is volatile so that a defuse on one thread is seen by
     * first on another.
     */
    volatile boolean defused = false;
    /**
     * Set only after the first callable returns normally, so a first call that throws leaves then
     * blocked for good.
     */
    volatile boolean first_done = false;
    @CheckForNull
    Error error;
    /**
     * compareAndSet in first lets only one caller through even when calls race; it stays true
     * after a failure, so a failed first call cannot be retried.
     */
    final AtomicBoolean used = new AtomicBoolean(false);

    public LGFuse() {
    }

    /**
     * Defuse the fuse so that the first call may run
     */
    public void defuse() {
        defused = true;
    }

    public <T> T first(final Callable<T> each) {

        if (!defused) {
            throw new NotDefusedYet();
        }
        if (!used.compareAndSet(false, true)) {
            throw new FirstCallAlreadyDone();
        }
        // A checked exception from the callable is wrapped in an Error, and first_done is left
        // false.
        try {
            final T val = each.call();
            first_done = true;
            return val;
        } catch (final Exception e) {
            throw new Error(e);
        }

    }

    public boolean isFirstDone() {
        return first_done;
    }

    /**
     * Throws MissingFirstCall until first has completed; exceptions from the callable itself pass
     * through unwrapped.
     */
    public <T> T then(final Callable<T> each)
            throws Exception
    {
        if (!first_done) {
            throw new MissingFirstCall();
        }
        return each.call();
    }

}
