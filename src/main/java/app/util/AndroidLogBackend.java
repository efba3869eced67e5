/*
 * Adapts AndroidLogger to the LogBackend interface. Since configure, shutdown and flush do
 * nothing, the calls need no order and nothing outlives a call.
 */
package app.util;

/**
 * Log backend without state; every createLogger call returns a new AndroidLogger.
 */
public class AndroidLogBackend implements LogBackend {

    public AndroidLogBackend() {
    }

    /**
     * No configuration is applied.
     */
    @Override
    public void configure(LogSettings config) {
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Creates an Android logger with the given id and level.
     */
    @Override
    public Logger createLogger(String loggerId, int level) {
        return new AndroidLogger(loggerId, level) ;
    }

    @Override
    public void flush() {
        // Do Nothing
    }
}
