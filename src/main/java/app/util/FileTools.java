/*
 * Static file-system facade over one FileBackend installed with setBackend. Each path operation
 * calls requireInitialized, which throws UnsupportedOperationException when no backend is set, and
 * then forwards the call. getSubDirectory composes app-specific paths from the storage path. The
 * stream close helpers work without a backend.
 */
package app.util;

import com.brivono.fs.ekey.application.AppConfig;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileTools {
	private static FileBackend backend = null;

	private FileTools() {
	}

	private static final void requireInitialized() {
		if(backend == null)
			throw new UnsupportedOperationException("FileTools has not been initialized!");
	}

	/**
	 * Ignores null and logs any close failure instead of throwing, so it can run in a finally
	 * block without replacing an exception already in flight.
	 */
	public static final void closeInputStream(InputStream input) {
		if(input != null) {
			try {
				input.close();
			}catch(Exception e) {
				AppLog.logError(FileTools.class, "closeInputStream", e);
			}
		}
	}

	/**
	 * Same null and failure handling as closeInputStream.
	 */
	public static final void closeOutputStream(OutputStream output) {
		if(output != null) {
			try {
				output.close();
			}catch(Exception e) {
				AppLog.logError(FileTools.class, "closeOutputStream", e);
			}
		}
	}

	public static final void setBaseDirectory(String path) {
		requireInitialized();
		backend.setBaseDirectory(path);
	}

	public static final void createSubDirectory(String path) {
		requireInitialized();
		backend.createSubDirectory(path);
	}

	public static final void createDirectory(String path) {
		requireInitialized();
		backend.createDirectory(path);
	}

	public static final void clearBackend() {
		backend = null;
	}

	public static final boolean fileExists(String path) {
		requireInitialized();
		return backend.fileExists(path);
	}

	public static String getBaseDirectory() {
		requireInitialized();
		return backend.getBaseDirectory();
	}

	/**
	 * Builds base + app name + "/" + subpath + "/", creating the parent before the child.
	 * Returns null when there is no base directory. The result always ends in "/".
	 */
	public static final String getSubDirectory(String subpath) {
		// getStoragePath requires a backend, so this throws UnsupportedOperationException before
		// any path is built when none is set.
		String path = getStoragePath();
		if(path != null) {
			path += AppConfig.getAppName() + "/";
			setBaseDirectory(path);
			path += subpath + "/";
			setBaseDirectory(path);
		}
		return path;
	}

	public static final String getStoragePath() {
		requireInitialized();
		return backend.getStoragePath();
	}

	public static final long getFreeSpace(String path) {
		requireInitialized();
		return backend.getFreeSpace(path);
	}

	/**
	 * Passing null has the same effect as clearBackend.
	 */
	public static final void setBackend(FileBackend backend) {
		FileTools.backend = backend;
	}

	public static final void deleteDirectory(String path) {
		requireInitialized();
		backend.deleteDirectory(path);
	}

	public static final byte[] readFileBytes(String path) {
		requireInitialized();
		return backend.readFileBytes(path);
	}

	public static final void writeFileBytes(String path, byte[] data) {
		requireInitialized();
		backend.writeFileBytes(path, data);
	}
}
