/*
 * Level-filtered logging base class. Each convenience method passes a fixed index into
 * LEVEL_NAMES, and log writes only when that index is at least the logger's threshold, handing the
 * level name to the subclass's write. Exceptions from write are printed to System.err instead of
 * propagating.
 */
package app.util;

public abstract class Logger {
	/** Log message levels.
	 */
	protected static final String[] LEVEL_NAMES = new String[] { "ALL", "TRACE", "DEBUG", "INFO",
			"WARN", "ERROR", "FATAL", "OFF" };

	/** Retrieve the level for the level name given
	 */
	public static final int levelFromName(String name) {
		// Matching is exact and case-sensitive; null or unknown names fall back to 5, which is
		// ERROR.
		if(name == null)
			return 5;
		for(int i = 0, len = LEVEL_NAMES.length; i < len; i++) {
			if(name.equals(LEVEL_NAMES[i]))
				return i;
		}
		return 5;
	}

	/** Retrieve the name for the level given
	 */
	public static final String levelName(int level) {
		// Out-of-range levels come back as their number; for example, 9 gives "9".
		if(level < 0 || level >= LEVEL_NAMES.length)
			return String.valueOf(level);
		return LEVEL_NAMES[level];
	}

	public static final boolean isValidLevel(int level) {
		return (level >= 0 && level <= 7);
	}

	protected final String name;
	protected int level;

	protected Logger(String name, int level) {
		this.name = name;
		this.level = level;
	}

	protected void appendContext(StringBuffer buf) {
		buf.append(DateUtils.formatIsoTimestamp(DateUtils.now()));
	}

	public final void debug(String source, String msg) {
		log(2, source, msg, null);
	}

	public final void debug(String source, String msg, Throwable t) {
		log(2, source, msg, t);
	}

	public final void error(String source, String msg) {
		log(5, source, msg, null);
	}

	public final void error(String source, String msg, Throwable t) {
		log(5, source, msg, t);
	}

	public final void info(String source, String msg) {
		log(3, source, msg, null);
	}

	/**
	 * With a threshold of 7 (OFF), nothing from the convenience methods passes, because they use
	 * levels 1 to 5. A level past the array end raises an index exception, which the catch reports
	 * to System.err.
	 */
	protected void log(int level, String source, String msg, Throwable t) {
		try {
			if(level >= this.level)
				write(LEVEL_NAMES[level], source, msg, t);
		}catch(Exception e) {
			System.err.println("Error trying to log!: " + e.toString());
		}
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public final void trace(String source, String msg) {
		log(1, source, msg, null);
	}

	public final void warn(String source, String msg) {
		log(4, source, msg, null);
	}

	public final void warn(String source, String msg, Throwable t) {
		log(4, source, msg, t);
	}

	protected abstract void write(String levelName, String source, String msg, Throwable t);
}
