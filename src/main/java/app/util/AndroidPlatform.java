/*
 * Backs the DeviceBackend interface on Android through system services fetched once in the
 * constructor from the given Context. Instance methods report device, OS, app and storage details,
 * start and stop location updates through one shared listener, hold a partial wake lock across
 * acquire and release calls, and schedule or cancel a single auto-sync broadcast alarm. Static
 * helpers serve callers that have no instance: boolean shared preferences, a network check that
 * shows an alert, email intents, and a table of Build fields addressed by index constants. Most
 * methods catch exceptions and return a fallback value, and several return fixed values whatever
 * the device.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.diag.storage.PrefsStore;
import com.brivono.fs.ekey.application.AutoSyncReceiver;
import com.brivono.fs.ekey.ui.IntConstants;
import com.brivono.fs.ekey.ui.StringResources;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Android implementation of {@link DeviceBackend}: device and build info,
 * GPS, wake lock, auto-sync alarm and system intents.
 */
public final class AndroidPlatform implements DeviceBackend {

    private Context                 context           = null;
    private TelephonyManager        telephonyManager  = null;
    private LocationManager         locationManager   = null;
    private PowerManager            powerManager      = null;
    private PowerManager.WakeLock   wakeLock          = null;

    /**
     * getSystemService may return null for a service the device lacks; locationManager is checked
     * before each use, while a null powerManager only surfaces as an exception caught inside
     * acquireWakeLock.
     */
    public AndroidPlatform(Context context) {
        this.context = context ;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        locationManager  = (LocationManager)  context.getSystemService(Context.LOCATION_SERVICE) ;
        powerManager     = (PowerManager)     context.getSystemService(Context.POWER_SERVICE) ;
    }

    /**
     * properties is not read; the alarm is found by matching the intent alone.
     */
    @Override
    public final void cancelAutoSync(String[] properties) {
        try {
            // Retrieve the PendingIntent of the auto-sync alarm receiver
            Intent intent = new Intent(context, AutoSyncReceiver.class);
            intent.setAction("com.brivono.fs.ekey.AUTO_SYNC") ;

            // Same component, action and request code 0 as scheduleAutoSync. PendingIntent matching
            // ignores extras, so this finds the scheduled alarm's PendingIntent, and cancelling it
            // drops the alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // Cancel the scheduled auto-sync alarm
            sender.cancel() ;
        } catch(Exception ex) {
            // Do Nothing
        }
    }


    @Override
    public final String getOsName() {
        return "Android" ;
    }


	@Override
	public final void resetState() {
	}

	@Override
	public final void stopGpsTracking() {
		try {
			if (locationManager != null) {
				AppLog.log("stopGPSTracking") ;
				// Passing the same listener instance that startGpsTracking registered removes its
				// updates from both the GPS and network providers in one call.
				locationManager.removeUpdates(locationListener) ;
			}
		} catch (Exception ex) {
			AppLog.logError(AndroidPlatform.class, "stopGPSTracking", ex) ;
		}
	}

	/**
	 * Releases the partial wake lock taken by acquireWakeLock. The isHeld check avoids the runtime
	 * exception release throws on a lock that is not held.
	 */
	@Override
	public final void releaseWakeLock() {
		try {
			// Each call releases at most once, so a lock acquired several times needs that many
			// calls before it is let go.
			if ((wakeLock != null) && (wakeLock.isHeld())) {
				wakeLock.release() ;
			}
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	@Override
	public final void acquireWakeLock() {
		try {
			// The lock is created on first use and reused afterwards; wake locks are reference
			// counted by default, so every acquire needs its own releaseWakeLock.
			if (wakeLock == null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());				
			}
			// No timeout is given, so the lock stays held until releaseWakeLock releases it.
			wakeLock.acquire() ;
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	@Override
	public final void scheduleAutoSync(long time, String[] values) {
		try {
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		    Intent intent = new Intent(context, AutoSyncReceiver.class);
		    intent.setAction("com.brivono.fs.ekey.AUTO_SYNC");
		    // Values become extras named by position, e.g. {"a", "b"} gives arg0="a" and arg1="b";
		    // a null array schedules the alarm with no extras.
		    if (values != null) {
	    		for (int i=0; i<values.length; i++) {
	    			intent.putExtra("arg" + String.valueOf(i), values[i]) ;
	    		}
		    }
		    
		    // Request code 0 and the same component and action as cancelAutoSync, so that method
		    // finds this PendingIntent and can cancel the alarm.
		    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
	        // RTC_WAKEUP takes time as wall-clock milliseconds since the epoch and wakes the
	        // device to deliver the broadcast; set is not exact, so the system may deliver it
	        // later than time.
	        am.set(AlarmManager.RTC_WAKEUP, time, pending);
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	/**
	 * Opens url as a URI with ACTION_VIEW. Any failure, including no app to handle it, is
	 * swallowed.
	 */
	@Override
	public final void openUrl(String url) {
		try {
            Intent intent = new Intent(Intent.ACTION_VIEW) ;
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	@Override
	public final void showHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
	}

	@Override
	public final void vibrate(final int n) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // n is the vibration length in milliseconds; with no try block here, an exception from the
        // service reaches the caller.
        v.vibrate(n);
	}

	/**
	 * Opens the dialer with number; it does not place the call.
	 */
	@Override
	public final void dialNumber(String number) {
		try {
			Intent phoneIntent = new Intent("android.intent.action.DIAL") ;
			phoneIntent.setData(Uri.parse("tel:" + number)) ;
			context.startActivity(phoneIntent) ;
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	@Override
	public final boolean startGpsTracking() {
    	try {
    		if (locationManager != null) {
    			AppLog.log("startGPSTracking") ;
		        // On API 23 and later the runtime permission check decides; fine or coarse
		        // location is enough to register for both providers, with zero minimum time and
		        // distance and callbacks on the main looper.
		        if (Build.VERSION.SDK_INT >= 23 && context != null &&
						(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager. PERMISSION_GRANTED
								|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager. PERMISSION_GRANTED)){
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener, Looper.getMainLooper());
					return true ;
				}
				else{
					// Without location permission on API 23 and later, true is still returned but
					// no updates are registered.
					if (Build.VERSION.SDK_INT >= 23) {
						return true ;
					}
					// Before API 23 permissions are granted at install time, so updates are
					// requested without a check.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener, Looper.getMainLooper());
					return true ;
				}
    		}
    	} catch (Exception ex) {
    		AppLog.logError(AndroidPlatform.class, "startGPSTracking", ex) ;
    	}
    	// false is returned only without a LocationManager or when a request throws, e.g. for a
    	// provider the device does not have; the GPS request may already be active when the
    	// network one fails.
    	return false ;
    }
	
	/**
	 * Every callback only logs; no fix is stored, so getLastLocation reads the LocationManager's
	 * cached locations rather than anything collected here.
	 */
	private LocationListener locationListener = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location loc) {
			AppLog.log("onLocationChanged, " + loc.toString()) ;
	    }
	    
	    @Override
	    public void onProviderDisabled(String provider) {
			AppLog.log("onProviderDisabled, " + provider) ;
	    }
	    
	    @Override
	    public void onProviderEnabled(String provider) {
			AppLog.log("onProviderEnabled, " + provider) ;
	    }
	    
	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
			AppLog.log("onStatusChanged, " + provider + ", status=" + status) ;
	    }		
	};

	@Override
	public final double[] getLastLocation() {
		
    	double[] gpsPosition = null ;
    	
        try {
        	if (locationManager != null) {
        	    List<String> providers = locationManager.getProviders(true);
        	    Location finalLocation = null;
        	    // Enabled providers are walked from the last to the first, and the first one with
        	    // a cached location wins.
        	    for (int i = providers.size() - 1; i >= 0; i--) {
        	            Location l = null;
        	            // On API 23 and later without permission l stays null for every provider,
        	            // so the method returns null.
        	            if (Build.VERSION.SDK_INT >= 23 && context != null &&
								(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager. PERMISSION_GRANTED
										|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager. PERMISSION_GRANTED)) {
							 l = locationManager.getLastKnownLocation(providers.get(i));
						}
						else if (Build.VERSION.SDK_INT < 23) {
							l = locationManager.getLastKnownLocation(providers.get(i));
						}
        	            if (l != null) {
        	            	finalLocation = l;
        	                break;
        	            }
        	    }

        	    if (finalLocation != null) {
	    	        // Layout: [0] latitude, [1] longitude, [2] accuracy in meters, [3] fix time.
	    	        gpsPosition = new double[4] ;
	    	        gpsPosition[0] = finalLocation.getLatitude() ;
	    	        gpsPosition[1] = finalLocation.getLongitude() ;
	    	        gpsPosition[2] = finalLocation.getAccuracy() ;
	    	        // Location.getTime is in milliseconds since the epoch, and that value is
	    	        // stored unchanged despite the variable name.
	    	        long secondTimestamp = finalLocation.getTime() ; 
	    	        gpsPosition[3] = (double)secondTimestamp ;
	    	 		AppLog.log("getGPSCoordinates, Lat=" + gpsPosition[0] + ", Lng=" + gpsPosition[1] + ", Accuracy=" + gpsPosition[2] + ", timeStamp=" + gpsPosition[3]) ;
        	    }
        	}
        } catch(Exception ex) {
            AppLog.logError(AndroidPlatform.class, "getGPSCoordinates", ex) ;
        }
    	return gpsPosition ;
	}

	/**
	 * True when the active network is connected; false without a ConnectivityManager.
	 */
	@Override
	public final boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) ;
		NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null ;
		return (networkInfo != null) && networkInfo.isConnected() ;
	}

	@Override
	public final String getAppVersionName() {
		// "0.0.0" remains when the package lookup throws.
		String protocolVersion = "0.0.0" ;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			protocolVersion = pinfo.versionName ;
		} catch (Exception ex) {
			AppLog.logError(AndroidPlatform.class, "getAppVersion", ex) ;
		}
		return protocolVersion ;
	}

	@Override
	public final int getAppVersionCode() {
		String deviceGuid = PrefsStore.getOrCreateDeviceGuid(context);
		return Integer.parseInt(deviceGuid) ;
	}


	@Override
	public final String getOsVersion() {
		// The API level as text, e.g. "33".
		return String.valueOf(Build.VERSION.SDK_INT) ;
	}

	@Override
	public final String getLanguage() {
		try {
			// A language code such as "fr"; "en" is returned when the code is empty or the lookup
			// throws.
			String deviceLanguage = Locale.getDefault().getLanguage() ;
			if ((deviceLanguage != null) && (deviceLanguage.length() > 0)) {
				return deviceLanguage ;
			}
		} catch(Exception ex) {
			AppLog.logError(AndroidPlatform.class, "getCurrentLanguageCode", ex) ;
		}
		return "en" ;
	}

	@Override
	public final String getPhoneNumber() {
		return "" ;
	}

	@Override
	public final boolean isGpsTracking() {
		return false ;
	}

	@Override
	public final boolean isGpsAvailable() {
		return false ;
	}

	@Override
	public final int getSignalStrength() {
		return -1 ;
	}

	@Override
	public final int getBatteryLevel() {
		return -1 ;
	}

	@Override
	public final String getDeviceModel() {
		String result = Build.MODEL ;
		return result ;
	}

	@Override
	public final int getListPageSize() {
		return Integer.MAX_VALUE ;
	}

	@Override
	public final long getFreeExternalStorage() {
		// -1 means external storage is not mounted; the casts make the product a long, so large
		// cards do not overflow int.
		long result = -1 ;
		String storageState = Environment.getExternalStorageState() ;
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			File sdcardPath = Environment.getExternalStorageDirectory() ;
			StatFs stat = new StatFs(sdcardPath.getPath()) ;
			int availableBlocks = stat.getAvailableBlocks() ;
			int blockSize = stat.getBlockSize() ;
			result = (long)availableBlocks * (long)blockSize ;
		}
		return result ;
	}
	
	@Override
	public final long getFreeStorage() {
		// Free space of the base directory set in FileTools, not of external storage.
		return FileTools.getFreeSpace(FileTools.getBaseDirectory()) ;
	}

	@Override
	public final long getFreeRam() {
		// freeMemory is the free part of the heap the JVM has already allocated, not free device
		// RAM.
		return Runtime.getRuntime().freeMemory() ;
	}

	@Override
	public final String getOsArch() {
		return System.getProperty("os.arch") ;
	}

	@Override
	public final long getNetworkTime() {
		long result = -1 ;
		int autoTime = 0 ;
		try {
			// autoTime stays 0 when the setting cannot be read, so the method then returns -1.
			autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME) ;
		} catch (Exception ex) {
			// Do Nothing
		}
		if (autoTime == 1) {
			// With automatic time on, the system clock is taken as network-synced and returned in
			// milliseconds; otherwise the result stays -1.
			result = System.currentTimeMillis() ;
		}
		return result ;
	}

	// Build fields
	public static final Vector<String[]> getDeviceInfoFields() {
		// One [name, value] pair per index constant from BOARD to USER, in index order.
		Vector<String[]> deviceInfoFields = new Vector<String[]>() ;

		deviceInfoFields.addElement(getBuildInfoPair(BOARD)) ;
		deviceInfoFields.addElement(getBuildInfoPair(BOOTLOADER)) ;
		deviceInfoFields.addElement(getBuildInfoPair(BRAND)) ;
		deviceInfoFields.addElement(getBuildInfoPair(CPU_ABI)) ;
		deviceInfoFields.addElement(getBuildInfoPair(CPU_ABI2)) ;
		deviceInfoFields.addElement(getBuildInfoPair(DEVICE)) ;
		deviceInfoFields.addElement(getBuildInfoPair(DISPLAY)) ;
		deviceInfoFields.addElement(getBuildInfoPair(FINGERPRINT)) ;
		deviceInfoFields.addElement(getBuildInfoPair(HARDWARE)) ;
		deviceInfoFields.addElement(getBuildInfoPair(HOST)) ;
		deviceInfoFields.addElement(getBuildInfoPair(ID)) ;
		deviceInfoFields.addElement(getBuildInfoPair(MANUFACTURER)) ;
		deviceInfoFields.addElement(getBuildInfoPair(MODEL)) ;
		deviceInfoFields.addElement(getBuildInfoPair(PRODUCT)) ;
		deviceInfoFields.addElement(getBuildInfoPair(RADIO)) ;
		deviceInfoFields.addElement(getBuildInfoPair(TAGS)) ;
		deviceInfoFields.addElement(getBuildInfoPair(TIME)) ;
		deviceInfoFields.addElement(getBuildInfoPair(TYPE)) ;
		deviceInfoFields.addElement(getBuildInfoPair(UNKNOWN)) ;
		deviceInfoFields.addElement(getBuildInfoPair(USER)) ;
		
		return deviceInfoFields ;
	}

	public final static String getAppDataPath(String baseDir) {
		// E.g. baseDir "com.example.app" gives "/data/data/com.example.app/files".
		return "/data/data/" + baseDir + "/files" ;
	}
	
	public final static boolean getPreferenceBoolean(String name, Context context) {
		try {
			// Reads and setPreferenceBoolean's writes go to the same private preferences file.
			SharedPreferences prefs = context.getSharedPreferences("eKEYPrefs", Context.MODE_PRIVATE) ; 
			// A missing key reads as true, while an exception reads as false.
			return prefs.getBoolean(name, true) ;
		} catch(Exception ex) {
			return false ;
		}
	}

	public static boolean checkNetworkAndAlert(final Activity context, final String title) {

		boolean result = false ;

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) ;
		// With no ConnectivityManager the result stays false and no dialog is shown.
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo() ;
			result = ((networkInfo != null) && networkInfo.isConnected()) ;
			if (!result) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context) ;
				// The OK button has a null listener, so it only dismisses the dialog.
				dialog.setTitle(title).setMessage(StringResources.getString(IntConstants.NO_NETWORK)).setPositiveButton(StringResources.getString(IntConstants.OK), null) ;
				dialog.show() ;						
			}
		} 

		return result ;
	}

	public final static void sendEmail(final Context context, final String email, final String title, final String subject) {
		// A null uri means no attachment is added.
		sendEmailWithAttachment(context, email, title, subject, null) ;
	}

	public final static void sendEmailWithAttachment(final Context context, final String email, final String title, final String subject, final Uri uri) {
		final Intent sendIntent = new Intent(Intent.ACTION_SEND) ;
		sendIntent.setType("text/html") ;
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email}) ;
		// title becomes the subject line and subject becomes the body text.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title) ;
		sendIntent.putExtra(Intent.EXTRA_TEXT, subject) ;
		if (uri != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri) ;
			// The read grant lets the chosen mail app open the attachment URI.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) ;
		}
		// The chooser titled "Email" lets the user pick which app sends the message.
		context.startActivity(Intent.createChooser(sendIntent, "Email")) ;		
			
	}
	
	public final static void setPreferenceBoolean(String name, boolean value, Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("eKEYPrefs", Context.MODE_PRIVATE) ; 
			SharedPreferences.Editor editor = prefs.edit() ;
			editor.putBoolean(name, value) ;
			// commit writes synchronously before returning; its success flag is ignored, and any
			// exception is swallowed.
			editor.commit() ;
		} catch(Exception ex) {
			// Do Nothing
		}
	}

	/**
	 * Consecutive indexes 0 to 19 shared by getDeviceInfoFields, getBuildFieldName and
	 * getBuildFieldValue; a new field needs a case in both switches and a line in the list.
	 */
	private static final int BOARD		= 0 ;
	private static final int BOOTLOADER	= 1 ;
	private static final int BRAND		= 2 ;
	private static final int CPU_ABI	= 3 ;
	private static final int CPU_ABI2	= 4 ;
	private static final int DEVICE		= 5 ;
	private static final int DISPLAY	= 6 ;
	private static final int FINGERPRINT= 7 ;
	private static final int HARDWARE	= 8 ;
	private static final int HOST		= 9 ;
	private static final int ID			= 10 ;
	private static final int MANUFACTURER=11 ;
	private static final int MODEL		= 12 ;
	private static final int PRODUCT	= 13 ;
	private static final int RADIO		= 14 ;
	private static final int TAGS		= 15 ;
	private static final int TIME		= 16 ;
	private static final int TYPE		= 17 ;
	private static final int UNKNOWN	= 18 ;
	private static final int USER		= 19 ;

	public final static String getBuildFieldName(int index) {
		String result = "" ;
		switch (index) {
		case BOARD:
			result = "BOARD" ;
			break ;
		case BOOTLOADER:
			result = "BOOTLOADER" ;
			break ;
		case BRAND:
			result = "BRAND" ;
			break ;
		case CPU_ABI:
			result = "CPU_ABI" ;
			break ;
		case CPU_ABI2:
			result = "CPU_ABI2" ;
			break ;
		case DEVICE:
			result = "DEVICE" ;
			break ;
		case DISPLAY:
			result = "DISPLAY" ;
			break ;
		case FINGERPRINT:
			result = "FINGERPRINT" ;
			break ;
		case HARDWARE:
			result = "HARDWARE" ;
			break ;
		case HOST:
			result = "HOST" ;
			break ;
		case ID:
			result = "ID" ;
			break ;
		case MANUFACTURER:
			result = "MANUFACTURER" ;
			break ;
		case MODEL:
			result = "MODEL" ;
			break ;
		case PRODUCT:
			result = "PRODUCT" ;
			break ;
		case RADIO:
			result = "RADIO" ;
			break ;
		case TAGS:
			result = "TAGS" ;
			break ;
		case TIME:
			result = "TIME" ;
			break ;
		case TYPE:
			result = "TYPE" ;
			break ;
		case UNKNOWN:
			result = "UNKNOWN" ;
			break ;
		case USER:
			result = "USER" ;
			break ;
		default:
			// An index outside the constants gives a labelled name, e.g. 25 gives "Unknown-25".
			result = "Unknown-" + String.valueOf(index) ;
			break ;
		}
		return result ;
	}

	// Returns the build field's value, or "Unknown" for an unknown index or a failed lookup
	public final static String getBuildFieldValue(int index) {
		// An index with no case leaves this fallback; a Build field that is null makes the result
		// null instead.
		String result = "Unknown" ;
		switch (index) {
		case BOARD:
			try {
				result = Build.BOARD ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case BOOTLOADER:
			try {
				result = Build.BOOTLOADER ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case BRAND:
			try {
				result = Build.BRAND ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case CPU_ABI:
			try {
				result = Build.CPU_ABI ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case CPU_ABI2:
			try {
				result = Build.CPU_ABI2 ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case DEVICE:
			try {
				result = Build.DEVICE ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case DISPLAY:
			try {
				result = Build.DISPLAY ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case FINGERPRINT:
			try {
				result = Build.FINGERPRINT ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case HARDWARE:
			try {
				result = Build.HARDWARE ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case HOST:
			try {
				result = Build.HOST ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case ID:
			try {
				result = Build.ID ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case MANUFACTURER:
			try {
				result = Build.MANUFACTURER ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case MODEL:
			try {
				result = Build.MODEL ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case PRODUCT:
			try {
				result = Build.PRODUCT ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case RADIO:
			try {
				result = Build.RADIO ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case TAGS:
			try {
				result = Build.TAGS ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case TIME:
			try {
				// Build.TIME is milliseconds since the epoch; it is turned into a calendar and
				// formatted by DateUtils, keeping "Unknown" if either step throws.
				result = DateUtils.formatCompactDateTime(DateUtils.calendarOf(Build.TIME)) ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case TYPE:
			try {
				result = Build.TYPE ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case UNKNOWN:
			try {
				// The literal lowercase "unknown", distinct from the capitalised fallback used for
				// unmatched indexes.
				result = "unknown" ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		case USER:
			try {
				result = Build.USER ;
			} catch(Exception ex) {
				// Do Nothing
			} catch(Throwable tx) {
				// Do Nothing
			}
			break ;
		}
		return result ;
	}

	public final static String[] getBuildInfoPair(int index) {
		// E.g. index 12 gives {"MODEL", Build.MODEL}.
		return new String[] {getBuildFieldName(index), getBuildFieldValue(index)} ;
	}
}
