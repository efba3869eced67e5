/*
 * Loads downloaded cookie records into the store in bulk and, when any were added, finishes the
 * cookie import and re-indexes. afterParse depends on updateCount, which processRecords sets.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

import app.diag.storage.KeyboxStore;

public class CookieDataParser extends DataSetParser {

	public CookieDataParser(KeyboxStore store) {
		super(store, DataSetParser.downloadDirection, 32);
	}

	@Override
	protected void processRecords(String aRecords, boolean isAdd, boolean isDelete) {
		// The whole record string and numRecords go to the store in one call, and the count it
		// returns decides whether afterParse re-indexes.
		updateCount = store.addBulkCookies(aRecords, 520, 100, numRecords);
		logger.debug("processCompressedRecords", "Processed " + updateCount + " raw cookies.");
	}

	@Override
	public void afterParse(Element data) {
		parseHeader(data);
		// When no cookies were added, the state change, the finishing step and the counter reset
		// are all skipped.
		if (updateCount > 0) {
			// we need to regenerate cross reference index file for data records
			logger.debug("parseDownloadData", "Re-indexing cookie files.");
			setState(7);
			store.finishAddingCookies();
			store.setCounter(520, 100);
		}
	}

}
