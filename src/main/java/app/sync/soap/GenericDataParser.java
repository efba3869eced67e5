/*
 * Adds nothing to DataSetParser; it only passes the store, the download direction and 33.
 */
package app.sync.soap;

import app.diag.storage.KeyboxStore;

public class GenericDataParser extends DataSetParser {

	public GenericDataParser(KeyboxStore store) {
		super(store, DataSetParser.downloadDirection, 33);
	}
}
