/*
 * Creates loggers and handles configuration, flushing and shutdown for LogManager.
 */
package app.util;

public interface LogBackend {
	public void configure(LogSettings settings);

	public Logger createLogger(String name, int level);

	public void flush();

	public void shutdown();
}
