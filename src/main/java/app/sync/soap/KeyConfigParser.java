/*
 * Turns one downloaded key-config row into the stored server config. It reads the current config
 * record, overwrites it with values taken from fixed column positions and writes it back. Two
 * 14-character YYYYMMDDHHMMSS timestamps are parsed along the way. Column 0 is compared with the
 * current UTC time to set compressed, and column 6 becomes lastCheck.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

import app.diag.model.ServerConfig;
import app.diag.model.TimeWindowRecord;
import app.diag.storage.KeyboxStore;
import app.util.DateUtils;

public class KeyConfigParser extends DataSetParser {

	public KeyConfigParser(KeyboxStore store) {
		super(store, DataSetParser.downloadDirection, 44);
	}

	@Override
	protected void processRow(Object[] row, boolean isAdd, boolean isDelete) {
		ServerConfig sc = new ServerConfig();
		// Starts from the stored config, so fields not set below keep their saved values. If the
		// read fails, the row is dropped and nothing is written.
		if (store.readConfigRecord(sc) != 0) {
			logger.error("parseDownloadData", "Could not read Key Config!");
			return;
        }
        sc.verifyCert = getBoolean(row, 2);
        sc.pollInterval = getShort(row, 3);
        sc.serviceHost = getString(row, 7);
        sc.licenseKey = getString(row, 9);
        sc.accountName = getString(row, 10);
        sc.sessionTimeout = getShort(row, 4);
        // Cleared for every row and set again only when the column-0 time passes the check below.
        sc.compressed = false;

        // Compare the date in column 0 with the current time.
        // If they are within 15 minutes of each other, set the compressed flag.
        String checkDate = getString(row, 0);

        long meh = 0, now = 0;
        // A value that is not exactly 14 characters long skips the check and leaves compressed
        // false. Fourteen characters that are not all digits make parseInt throw
        // NumberFormatException.
        if (!(null == checkDate || checkDate.equals("") || checkDate.length() != 14)) {

            // It is formatted YYYYMMDDHHMMSS
            int Year;
            int Month;
            int Day;
            int Hour;
            int Minute;
            int Second;

            Year = Integer.parseInt(checkDate.substring(0, 4), 10);
            Month = Integer.parseInt(checkDate.substring(4, 6));
            Day = Integer.parseInt(checkDate.substring(6, 8));
            Hour = Integer.parseInt(checkDate.substring(8, 10));
            Minute = Integer.parseInt(checkDate.substring(10, 12));
            Second = Integer.parseInt(checkDate.substring(12, 14));

            meh = DateUtils.toLocalMillis(Year, Month, Day, Hour, Minute, Second);
            // Figure out UTC offset for this time
            TimeWindowRecord twr = new TimeWindowRecord();
            // The offset is applied only when the flags record reads successfully; otherwise the
            // parsed time is used as it is. For example, an offset of 4 subtracts 4 × 900000 =
            // 3600000 ms, one hour.
            if (store.readSecurityFlags(twr) == 0) {
                // the stored offset counts 15 minute steps
                meh = meh - (twr.offset * 1000 * 60 * 15);
            }
            now = DateUtils.nowUtcMillis();
            // calculate how many minutes apart these two dates are
            long mins = (now - meh) / (1000 * 60);
            // Integer division truncates toward zero, so gaps of up to 15 minutes 59 seconds
            // either way still count as 15. For example, 959000 ms gives 15 and sets compressed,
            // while 960000 ms gives 16 and does not.
            if (mins >= -15 && mins <= 15) {
                sc.compressed = true;
            }
        }

        // Save raw lastcheck (Date) information
        String keyboxAssignmentListDate_raw = getString(row, 6);
        // Unlike column 0, this time gets no offset adjustment, and lastCheck stores the
        // local-millis value as parsed. An absent or wrongly sized value leaves the stored
        // lastCheck unchanged.
        if (!(null == keyboxAssignmentListDate_raw || keyboxAssignmentListDate_raw.equals("") || keyboxAssignmentListDate_raw.length() != 14)) {

            logger.debug("parseDownloadData", "KeyboxAssignmentListDate=" + keyboxAssignmentListDate_raw);

            // It is formatted YYYYMMDDHHMMSS
            int Year;
            int Month;
            int Day;
            int Hour;
            int Minute;
            int Second;

            Year = Integer.parseInt(keyboxAssignmentListDate_raw.substring(0, 4), 10);
            Month = Integer.parseInt(keyboxAssignmentListDate_raw.substring(4, 6));
            Day = Integer.parseInt(keyboxAssignmentListDate_raw.substring(6, 8));
            Hour = Integer.parseInt(keyboxAssignmentListDate_raw.substring(8, 10));
            Minute = Integer.parseInt(keyboxAssignmentListDate_raw.substring(10, 12));
            Second = Integer.parseInt(keyboxAssignmentListDate_raw.substring(12, 14));

            logger.debug("parseDownloadData", "Year=" + Year + ", Month=" + Month
                    + ", Day=" + Day
                    + ", Hour=" + Hour
                    + ", Minute=" + Minute
                    + ", Second=" + Second);

            meh = DateUtils.toLocalMillis(Year, Month, Day, Hour, Minute, Second);
            sc.lastCheck = meh;
            logger.debug("parseDownloadData", "config.keyboxAssignmentListDate (RAW)=" + sc.lastCheck);
            logger.debug("parseDownloadData", "config.keyboxAssignmentListDate=" + DateUtils.formatCompactDateTime(DateUtils.calendarOf(sc.lastCheck)));
        }

		// Takes the first character of column 20, so an empty string there throws
		// StringIndexOutOfBoundsException.
		sc.region = getString(row, 20).charAt(0);
		boolean isUsMachine = getBoolean(row, 22);
		boolean isUsOnlyCustomer = getBoolean(row, 23);
		sc.autoRefresh = false;
		// autoRefresh ends up true only for a US machine whose customer is not US-only; every
		// other combination leaves it false.
		if (isUsMachine) {
			sc.autoRefresh = !isUsOnlyCustomer;
		}
		sc.firstRun = getBoolean(row, 26);
		sc.licenseExpiry = getLong(row, 27);
		sc.activated = getBoolean(row, 28);
		sc.serverPath =  getString(row, 29);
		sc.proxyEnabled = getBoolean(row, 30);
		sc.proxyHost = getString(row, 31);
		sc.autoSync =  getBoolean(row, 32);
	    sc.offlineMode = getBoolean(row, 33);
	    // Columns 34 to 36 are read only when the row is longer than 34 and column 34 holds a
	    // String. Otherwise the company name, activation code and device name keep the values read
	    // from storage.
	    if (row.length > 34) {
			if (row[34] instanceof String) {
				sc.companyName = getString(row, 34);
				sc.activationCode = getString(row, 36);
				sc.deviceName =  getString(row, 35);
			}
		}
		// A failed write is only logged; nothing is retried or thrown.
		if (store.writeConfig(sc) != 0) {
			logger.error("parseDownloadData", "Could not save Key Config!");
		}
	}

	@Override
	public void afterParse(Element data) {
		parseHeader(data);
	}

}
