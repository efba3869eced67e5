/*
 * Platform-specific device operations that DeviceTools forwards to once a backend is installed
 * with DeviceTools.setBackend.
 */
package app.util;

public interface DeviceBackend {
	public void resetState();

	public void cancelAutoSync(String[] properties);

	public long getFreeExternalStorage();

	public String getOsVersion();

	public long getFreeRam();

	public String getOsArch();

	public boolean isGpsAvailable();

	public void dialNumber(String number);

	public void acquireWakeLock();

	public String getAppVersionName();

	public int getBatteryLevel();

	public int getSignalStrength();

	public long getFreeStorage();

	public int getAppVersionCode();

	public boolean isOnline();

	public String getDeviceModel();

	public long getNetworkTime();

	public String getLanguage();

	public boolean isGpsTracking();

	public void showHomeScreen();

	public void releaseWakeLock();

	public double[] getLastLocation();

	public void scheduleAutoSync(long time, String[] values);

	public int getListPageSize();

	public void stopGpsTracking();

	public void openUrl(String url);

	public void vibrate(int millis);

	public String getOsName();

	public String getPhoneNumber();

	/**
	 * The return value becomes DeviceTools' record of whether tracking is active.
	 */
	public boolean startGpsTracking();
}
