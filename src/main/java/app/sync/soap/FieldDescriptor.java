/*
 * Reads one field's Name, DataType and Size attributes from an XML element into public fields,
 * mapping the data-type name to a small integer code through parseDataType.
 */
package app.sync.soap;

import org.kxml2.kdom.Element;

public class FieldDescriptor {

	public String name = "";

	public int size = 0;

	// one of the codes returned by parseDataType
	public int dataType = -1;

	/**
	 * Matching ignores case. uint8, uint16, uint32, int8, int16 and int32 map to 0 through 5, char
	 * maps to 6 and embedded to 7. Null or any other text gives -1, the same value dataType starts
	 * with.
	 */
	public static final int parseDataType(String dt) {
		if ("char".equalsIgnoreCase(dt)) {
			return 6;
		} else if ("uint8".equalsIgnoreCase(dt)) {
			return 0;
		} else if ("uint16".equalsIgnoreCase(dt)) {
			return 1;
		} else if ("uint32".equalsIgnoreCase(dt)) {
			return 2;
		} else if ("int8".equalsIgnoreCase(dt)) {
			return 3;
		} else if ("int16".equalsIgnoreCase(dt)) {
			return 4;
		} else if ("int32".equalsIgnoreCase(dt)) {
			return 5;
		} else if ("embedded".equalsIgnoreCase(dt)) {
			return 7;
		} else {
			return -1;
		}
	}

	public void parseDescriptor(Element fieldDescriptor) {
		name = fieldDescriptor.getAttributeValue("", "Name");

		dataType = parseDataType(fieldDescriptor.getAttributeValue("", "DataType"));

		String isKey = fieldDescriptor.getAttributeValue("", "IsKey");
		isKey = ("1".equals(isKey)) ? "true" : "false";

		// A missing or non-numeric Size throws NumberFormatException after name and dataType have
		// already been set.
		size = Integer.parseInt(fieldDescriptor.getAttributeValue("", "Size"),10);
		int sortOrder = Integer.parseInt(fieldDescriptor.getAttributeValue("", "SortOrder"),10);
	}
}
