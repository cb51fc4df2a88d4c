package net.mivorio.dev260045.app480537;

/**
 * A cancel flag set on one thread and read by the work running on another.
 */
public class Cancelable {
    /**
     * volatile, so the worker sees a cancel() from another thread without locking.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
