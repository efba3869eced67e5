/*
 * Keeps one shared helper that maps request codes to callbacks. requestPermissions either answers
 * at once or stores the callback under a new code and asks the system, and
 * onRequestPermissionsResult later takes that callback out and answers. Both answers go through
 * report, which turns the platform results into the 1, 0, -1 map.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;

/**
 * Asks for runtime permissions and reports each one as 1 (granted), 0 (denied) or -1 (denied
 * for good, the system will not ask again). The activity hands its results to
 * onRequestPermissionsResult.
 */
public final class PermissionHelper {

	public interface PermissionCallback {
		void onResult(HashMap<String, Integer> results);
	}

	private static PermissionHelper instance = null;

	private final HashMap<Integer, PermissionCallback> pending = new HashMap<Integer, PermissionCallback>();
	private int nextRequestCode = 0x4E00;

	public static synchronized PermissionHelper getInstance() {
		if(instance == null)
			instance = new PermissionHelper();
		return instance;
	}

	/**
	 * Reports at once when every permission is already granted (always so below API 23), else asks
	 * the user. The callback may be null.
	 */
	public synchronized void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		boolean granted = true;
		if(Build.VERSION.SDK_INT >= 23) {
			for(int i = 0; i < permissions.length; i++)
				granted &= activity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
		}
		if(granted) {
			// A new int array holds zeros, the value of PERMISSION_GRANTED, so report gives 1 for
			// each permission.
			int[] results = new int[permissions.length];
			report(activity, callback, permissions, results);
			return;
		}
		// A new code for each request keeps the callbacks of overlapping requests apart.
		int requestCode = nextRequestCode++;
		pending.put(requestCode, callback);
		// Reached only at API 23 or above, since below it granted stays true, and this Activity
		// method exists only from API 23.
		activity.requestPermissions(permissions, requestCode);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback;
		synchronized(this) {
			// Codes this helper did not hand out are ignored, and because the entry is removed,
			// each code is answered only once.
			if(!pending.containsKey(requestCode))
				return;
			callback = pending.remove(requestCode);
		}
		report(activity, callback, permissions, grantResults);
	}

	private static void report(Activity activity, PermissionCallback callback, String[] permissions, int[] grantResults) {
		if(callback == null)
			return;
		HashMap<String, Integer> results = new HashMap<String, Integer>();
		for(int i = 0; i < permissions.length; i++) {
			int value;
			// When grantResults is shorter than permissions, the missing entries count as not
			// granted.
			if(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				value = 1;
			else
				value = activity.shouldShowRequestPermissionRationale(permissions[i]) ? 0 : -1;
			results.put(permissions[i], value);
		}
		callback.onResult(results);
	}

	/** Opens the system settings page of this app, where the user can grant permissions. */
	public static void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}
}
