/*
 * Exposes device services as static calls over one DeviceBackend installed with setBackend. Most
 * methods first call requireInitialized, which throws UnsupportedOperationException until a
 * backend is set or after clearBackend, and then forward to the backend. Two GPS flags let
 * pauseGpsTracking and resumeGpsTracking restore the tracking state the backend last reported.
 * isBluetoothOff and getImeiHash query Android directly instead.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class DeviceTools {
	private static DeviceBackend backend = null;
	/**
	 * gpsTracking mirrors the last result of backend.startGpsTracking and is cleared by
	 * stopGpsTracking; resumeGpsAfterPause holds the value gpsTracking had at the last pause.
	 */
	private static boolean gpsTracking = false, resumeGpsAfterPause = false;

	private DeviceTools() {
	}

	public static final boolean isConnected() {
		requireInitialized();
		return backend.isOnline();
	}

	public static final void flushState() {
		requireInitialized();
		backend.resetState();
	}

	public static final void openUrl(String url) {
		requireInitialized();
		backend.openUrl(url);
	}

	public static final void dialNumber(String number) {
		requireInitialized();
		backend.dialNumber(number);
	}

	/**
	 * Tracking restarts only through resumeGpsTracking. A second pause before resuming overwrites
	 * the saved flag with false, because the first pause already stopped tracking.
	 */
	public static final void pauseGpsTracking() {
		AppLog.log("pauseGPSTracking, wasTracking=" + gpsTracking);
		// Remember this value for later - we'll use this to decide whether to un-pause tracking
		resumeGpsAfterPause = gpsTracking;
		// Stop now, wait for resumeGPSTracking
		stopGpsTracking();
	}

	public static final void showHomeScreen() {
		requireInitialized();
		backend.showHomeScreen();
	}

	public static final void releaseWakeLock() {
		requireInitialized();
		backend.releaseWakeLock();
	}

	/**
	 * Restarts only if tracking was on at the last pause; the flag is then cleared, so repeated
	 * resumes do nothing.
	 */
	public static final void resumeGpsTracking() {
		AppLog.log("resumeGPSTracking, resumeGpsTrackingAfterPause=" + resumeGpsAfterPause);
		if(resumeGpsAfterPause) {
			startGpsTracking();
			// Reset this since we've been called to un-pause tracking
			resumeGpsAfterPause = false;
		}
	}

	public static final void scheduleAutoSync(long time, String[] values) {
		requireInitialized();
		backend.scheduleAutoSync(time, values);
	}

	public static final boolean isOnline() {
		requireInitialized();
		return backend.isOnline();
	}

	/**
	 * True when the device has no Bluetooth adapter or Bluetooth is off, so no keybox can be reached.
	 */
	public static final boolean isBluetoothOff() {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		return (adapter == null) || !adapter.isEnabled();
	}

	public static final void startGpsTracking() {
		requireInitialized();
		// Stores the backend's success result, so a failed start leaves gpsTracking false and a
		// later pause will not resume it.
		gpsTracking = backend.startGpsTracking();
		AppLog.log("startGPSTracking returned " + gpsTracking);
	}

	public static final void stopGpsTracking() {
		requireInitialized();
		backend.stopGpsTracking();
		gpsTracking = false;
	}

	public static final void vibrate(int millis) {
		requireInitialized();
		backend.vibrate(millis);
	}

	public static final void acquireWakeLock() {
		requireInitialized();
		backend.acquireWakeLock();
	}

	/**
	 * Builds a DeviceInfo element in the request's namespace holding the version code in hex under
	 * DeviceId, the battery level, free storage and free RAM. The element is attached to the
	 * request only after all four children are built. Any exception, including an uninitialized
	 * backend, is therefore logged and leaves the request without a DeviceInfo node.
	 */
	public static final void appendDeviceInfoNode(Element request) {
		try {
			String ns = request.getNamespace();
			Node deviceInfoNode = XmlBuilder.createElement(ns, "DeviceInfo");
			final int type = 2;
			// Device ID
			deviceInfoNode.addChild(type, XmlBuilder.createElementWithValue(ns, "DeviceId", StringUtils.intToHex(getAppVersionCode())));
			// Battery
			deviceInfoNode.addChild(type, XmlBuilder.createElementWithValue(ns, "Battery", String.valueOf(getBatteryLevel())));
			// Device Memory
			deviceInfoNode.addChild(type, XmlBuilder.createElementWithValue(ns, "DeviceMemory", String.valueOf(getFreeStorage())));
			// RAM
			deviceInfoNode.addChild(type, XmlBuilder.createElementWithValue(ns, "RAM", String.valueOf(getFreeRam())));
			// Append XML node to request
			request.addChild(type, deviceInfoNode);
		}catch(Exception e) {
			AppLog.logError(DeviceTools.class, "appendDeviceInfoNode", e);
		}
	}

	public static final void cancelAutoSync(String[] properties) {
		requireInitialized();
		backend.cancelAutoSync(properties);
	}

	/**
	 * Guard shared by the forwarding methods, so a call before setBackend fails with a clear
	 * message rather than a NullPointerException.
	 */
	private static final void requireInitialized() {
		if(backend == null)
			throw new UnsupportedOperationException("DeviceTools has not been initialized!");
	}

	public static final void clearBackend() {
		backend = null;
	}

	public static final String getAppVersionName() {
		requireInitialized();
		return backend.getAppVersionName();
	}

	public static final int getBatteryLevel() {
		requireInitialized();
		return backend.getBatteryLevel();
	}

	public static final String getLocale() {
		requireInitialized();
		return backend.getLanguage();
	}

	public static final String getOsName() {
		requireInitialized();
		return backend.getOsName();
	}

	public static final int getAppVersionCode() {
		requireInitialized();
		return backend.getAppVersionCode();
	}

	/**
	 * Decimal form of the version code, unlike the hex form used in appendDeviceInfoNode.
	 */
	public static String getAppVersion() {
		return Integer.toString(getAppVersionCode());
	}

	public static final long getFreeStorage() {
		requireInitialized();
		return backend.getFreeStorage();
	}

	public static final String getDeviceModel() {
		requireInitialized();
		return backend.getDeviceModel();
	}

	public static final double[] getLastLocation() {
		requireInitialized();
		return backend.getLastLocation();
	}

	public static final int getListPageSize() {
		requireInitialized();
		return backend.getListPageSize();
	}

	public static final long getFreeExternalStorage() {
		requireInitialized();
		return backend.getFreeExternalStorage();
	}

	public static final long getNetworkTime() {
		requireInitialized();
		return backend.getNetworkTime();
	}

	/**
	 * Below API 23 no runtime permission check is made; otherwise READ_PHONE_STATE must be
	 * granted. The result is the absolute hashCode of the device id as a decimal string, or null
	 * without permission or id. Math.abs leaves Integer.MIN_VALUE negative, so that one hash keeps
	 * its minus sign.
	 */
	public static String getImeiHash(Context context) {
		if(android.os.Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String id = telephonyManager.getDeviceId();
			if(id != null)
				return Integer.toString(Math.abs(id.hashCode()));
		}
		return null;
	}

	public static final String getPhoneNumber() {
		requireInitialized();
		return backend.getPhoneNumber();
	}

	public static final String getOsArch() {
		requireInitialized();
		return backend.getOsArch();
	}

	public static final long getFreeRam() {
		requireInitialized();
		return backend.getFreeRam();
	}

	public static final int getSignalStrength() {
		requireInitialized();
		return backend.getSignalStrength();
	}

	public static final String getOsVersion() {
		requireInitialized();
		return backend.getOsVersion();
	}

	/**
	 * Passing null has the same effect as clearBackend.
	 */
	public static final void setBackend(DeviceBackend backend) {
		DeviceTools.backend = backend;
	}

	/**
	 * equalsIgnoreCase returns false for null, so a backend that reports no language counts as not
	 * Japanese.
	 */
	public static final boolean isJapaneseLocale() {
		return ("ja".equalsIgnoreCase(getLocale()));
	}

	public static final boolean isGpsAvailable() {
		requireInitialized();
		return backend.isGpsAvailable();
	}
}
