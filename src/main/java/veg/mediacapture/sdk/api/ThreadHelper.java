package veg.mediacapture.sdk.api;

/**
 * Base of MediaCapture's stream and record threads. start() runs runt() on a new thread, and runt()
 * loops while is_started(). stop() ends the loop; the object stays usable, and a later start() runs
 * runt() again on a fresh thread.
 */
public abstract class ThreadHelper {
    private final Object lock = new Object();
    /**
     * null means stopped. It is also what a running runt() sees through is_started().
     */
    private volatile Thread thread = null;
    /** Set on each thread that runs runt(), so an old one still running after stop() sees itself stopped. */
    private final ThreadLocal<Boolean> runner = new ThreadLocal<Boolean>();

    public abstract void runt();

    public void start() {
        synchronized (lock) {
            if (thread != null)
                return;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runner.set(Boolean.TRUE);
                    runt();
                }
            }, getClass().getSimpleName());
            thread.start();
        }
    }

    /** Ends the loop, wakes a pending sleep() and waits up to timeoutMs for runt() to return. */
    public void stop(long timeoutMs) {
        Thread t;
        synchronized (lock) {
            t = thread;
            thread = null;
            // notifyAll wakes a thread blocked in sleep() so it sees the stop at once.
            lock.notifyAll();
        }
        // Joining from the runner itself would only wait out the timeout.
        if (t == null || t == Thread.currentThread())
            return;
        try {
            t.join(timeoutMs);
        } catch (InterruptedException ignored) {
        }
    }

    /** From start() to stop(); on a thread that runs runt(), only while it is the current one. */
    public boolean is_started() {
        Thread t = thread;
        // A runner whose stop() join timed out sees false even after a restart, because only the
        // current thread counts as started.
        return t != null && (runner.get() == null || t == Thread.currentThread());
    }

    /** Waits ms milliseconds, or less if stop() comes first. */
    public void sleep(long ms) {
        synchronized (lock) {
            // The check and the wait sit under the same lock, so a stop() in between cannot slip
            // past unnoticed.
            if (ms <= 0 || !is_started())
                return;
            try {
                lock.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
