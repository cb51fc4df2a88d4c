package net.mivorio.dev260045.app480537;

/**
 * Request codes for the screens' PendingIntents. Each call gives a new one, so two PendingIntents
 * for the same component never replace each other.
 */
public final class RequestCodes {

    private static int last;

    private RequestCodes() {
    }

    /**
     * The first code is 1. The counter lasts only as long as the process and wraps to negative
     * past Integer.MAX_VALUE.
     */
    public static int next() {
        return ++last;
    }
}
