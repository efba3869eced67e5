/*
 * Storage operations that FileTools forwards to after checking that a backend was installed via
 * FileTools.setBackend.
 */
package app.util;

public interface FileBackend {
	public byte[] readFileBytes(String path);

	public String getBaseDirectory();

	public boolean fileExists(String path);

	public void createDirectory(String path);

	public String getStoragePath();

	public void writeFileBytes(String path, byte[] data);

	public long getFreeSpace(String path);

	public void createSubDirectory(String path);

	public void setBaseDirectory(String path);

	public void deleteDirectory(String path);
}
