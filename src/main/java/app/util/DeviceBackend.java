package app.util;

/**
 * Platform implementation behind DeviceTools, installed with DeviceTools.setBackend. DeviceTools
 * checks that a backend is set before each guarded call.
 */
public interface DeviceBackend {
	public void resetState();

	public void setProperties(String[] props);

	public long getUptime();

	public String getCarrierName();

	public long getRamSize();

	public String getLocale();

	public boolean isGpsAvailable();

	public void setAppKey(String key);

	public void clearBackend();

	public String getDeviceModel();

	public int getBatteryLevel();

	public int getSignalStrength();

	public long getTotalMemory();

	public int getAppVersionCode();

	public boolean isOnline();

	public String getSubscriberId();

	public long getFreeStorage();

	public String getCpuAbis();

	public boolean isGpsTracking();

	public void beginSession();

	public void endSession();

	public double[] getScreenDensity();

	public void recordEvent(long id, String[] data);

	public int getNetworkType();

	public void flushState();

	public void setSessionId(String sessionId);

	public void setSampleRate(int sampleRate);

	public String getOsName();

	public String getUserAgent();

	public boolean startGpsTracking();
}
