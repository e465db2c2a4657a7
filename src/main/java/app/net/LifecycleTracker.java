package app.net;

/**
 * Stopwatch for the time spent on a screen: start/stop may be called repeatedly (onResume/onPause)
 * and the running times add up until reset.
 */
public class LifecycleTracker {

    public long startedAt = 0L;
    public long elapsedMillis = 0L;

    public LifecycleTracker() {
    }

    public synchronized void start() {
        if (startedAt == 0L) {
            startedAt = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        if (startedAt != 0L) {
            elapsedMillis += System.currentTimeMillis() - startedAt;
            startedAt = 0L;
        }
    }

    /**
     * Seconds counted so far, including a running interval.
     */
    public synchronized long getElapsedTime() {
        long running = startedAt == 0L ? 0L : System.currentTimeMillis() - startedAt;
        return (elapsedMillis + running) / 1000L;
    }

    public synchronized void reset() {
        elapsedMillis = 0L;
        startedAt = startedAt == 0L ? 0L : System.currentTimeMillis();
    }

    /**
     * Stops counting and drops the counted time.
     */
    public synchronized void release() {
        startedAt = 0L;
        elapsedMillis = 0L;
    }
}
