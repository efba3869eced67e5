/*
 * Fills in the version entries of a client-info request. It adds the app's version name, the fixed
 * value 4300 and the device OS version, each under its own tag through addVersion.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

import app.diag.storage.KeyboxStore;
import app.util.DeviceTools;

public class ClientInfoRequest extends VersionRequest {

	public ClientInfoRequest(KeyboxStore store) {
		super(store);
	}

	@Override
	protected void addVersions(Element object) {
		String ver = DeviceTools.getAppVersionName();
		addVersion(object, "EKEY",   ver);
		addVersion(object, "ESYNC",  "4300");
		addVersion(object, "PALMOS", DeviceTools.getOsVersion());
	}

}
