/*
 * Collects the text of every File child of the downloaded data into a list that getFiles returns.
 * The list is emptied at the start of each parse, so it holds only the latest response's files,
 * and getFiles hands back the same Vector that later parses change in place.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

import java.util.Vector;

public class FileListParser extends DataSetParser {

	private Vector files = new Vector();

	@Override
	public void afterParse(Element data) {
		files.removeAllElements();
		int count = data.getChildCount();
		for (int i = 0; i < count; i++) {
			Element sub = data.getElement(i);
			String name = sub.getName();
			if ("File".equals(name)) {
				String file = (String)sub.getChild(0);
				logger.error("parseDownloadData", "Adding File: " + file);
				files.addElement(file);
			}
		}
	}

	public Vector getFiles() {
		return files;
	}

	protected FileListParser() {
		super(null, null, 0);
	}

}
