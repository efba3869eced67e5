/*
 * Caches one Logger per name, created by the installed LogBackend at the current default level.
 * Changing the default level pushes the new level to every cached logger. initialize must run
 * before getLogger is asked for a name not yet cached.
 */
package app.util;

public final class LogManager {
	private static LogBackend backend = null;
	private static int defaultLevel = 2;
	private static java.util.Hashtable loggers = new java.util.Hashtable();

	private static final void requireInitialized() {
		if(backend == null)
			throw new UnsupportedOperationException("LogManager has not been initialized!");
	}

	private static Logger createLogger(String name) {
		requireInitialized();
		return backend.createLogger(name, defaultLevel);
	}

	public static void flush() {
		requireInitialized();
		backend.flush();
	}

	public static final void clearBackend() {
		backend = null;
	}

	public static final int getDefaultLevel() {
		return defaultLevel;
	}

	/**
	 * Returns cached names without a backend check; only a new name reaches createLogger, which
	 * needs initialize first.
	 */
	public static Logger getLogger(String name) {
		if(loggers.containsKey(name))
			return (Logger) loggers.get(name);

		Logger logger = createLogger(name);
		loggers.put(name, logger);
		return logger;
	}

	/**
	 * The backend is assigned before requireInitialized, so passing null throws there;
	 * settings.level is applied before configure.
	 */
	public static void initialize(LogBackend backend, LogSettings settings) {
		LogManager.backend = backend;
		setDefaultLevel(settings.level);
		requireInitialized();
		backend.configure(settings);
	}

	public static final void setDefaultLevel(int level) {
		defaultLevel = level;
		// Update all existing loggers now
		try {
			java.util.Enumeration values = loggers.elements();
			while(values.hasMoreElements())
				((Logger) values.nextElement()).setLevel(defaultLevel);
		}catch(Exception e) {
			System.err.println("Error setting global logging level! " + e);
		}
	}

	/**
	 * Clears the cache before the backend check, so the cache is emptied even when shutdown then
	 * throws.
	 */
	public static void shutdown() {
		loggers.clear();
		requireInitialized();
		backend.shutdown();
	}
}
