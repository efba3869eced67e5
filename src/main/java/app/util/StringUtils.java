package app.util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringUtils {

	/**
	 * Each pass rebuilds the whole string and searches again after the replacement just made, so
	 * a replacement is never itself matched. An empty pattern leaves the input as it is.
	 */
	public static final String replaceAll(String inputString, String matchPattern, String replacement) {
		if (inputString == null) {
			return "";
		}
		if (matchPattern == null || replacement == null || matchPattern.length() == 0) {
			return inputString;
		}
		StringBuffer buffer = new StringBuffer();
		int startIndex = 0;
		String myString = inputString;
		int oldPatternLength = matchPattern.length();
		for ( ; (startIndex = myString.indexOf(matchPattern, startIndex)) != -1;) {
			buffer.append(myString.substring(0, startIndex));
			buffer.append(replacement);
			buffer.append(myString.substring(startIndex + oldPatternLength));
			myString = buffer.toString();
			buffer.delete(0,buffer.length());
			startIndex += replacement.length();
		}
		return myString;
	}
	/**
	 * A null argument and a toString() that returns null both give "", never null.
	 */
	public static String safeToString(Object obj) {
		String str = null;
		if (obj != null) {
			str=obj.toString(); 
		}
		return str == null ? "" : str;
	}
	/**
	 * Empty tokens are kept, so "a,,b," gives ["a", "", "b", ""].
	 */
	public static final Vector split(String inputString, char delimiter) {
		Vector tokenVector = new Vector();
		for (String myString = inputString; true;) {
			int endIndex = myString.indexOf(delimiter);
			if (endIndex == -1) {
				tokenVector.addElement(myString);
				break;
			} else {
				tokenVector.addElement(endIndex > 0 ?
					myString.substring(0, endIndex) : "");
				myString = myString.substring(endIndex + 1);
			}
		}
		return tokenVector;
	}

	public static final String intToBinary(int theInt) {
		StringBuffer buffer = new StringBuffer();
		// Always 32 characters, most significant bit first.
		for (int byteIter = 31 ; byteIter >= 0; byteIter--) {
			buffer.append(ByteUtils.hasFlag(theInt, 1 << byteIter) ? "1" : "0");
		}
		return buffer.toString();
	}

	public static final String longToBinary(long theInt) {
		StringBuffer buffer = new StringBuffer();
		// Always 64 characters, most significant bit first.
		for (long byteIter = 63 ; byteIter >= 0; byteIter--) {
			buffer.append(ByteUtils.hasFlagLong(theInt, 1L << (int) byteIter) ? "1" : "0");
		}
		return buffer.toString();
	}

	public static final String intToHex(int theInt) {
		return intToHexPadded(theInt, 8);
	}

	/**
	 * @param theInt
	 * @param padAmount
	 * @return Returns hex value of an <code>int</code> in hex, padded by 0s.
	 */
	public static final String intToHexPadded(int theInt, int padAmount) {
		// Padding only adds zeros and never truncates, so (255, 4) gives "00FF" and a negative int
		// always gives 8 digits.
		return padLeft(Integer.toHexString(theInt).toUpperCase(), '0', padAmount);
	}

    public static final byte[] toLatin1Bytes(String str) {
        if (str == null) {
            return null;
        }
        byte[] bytes = null;
        try {
        	// Stays null if the encoding is rejected.
        	bytes = str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException use) {
        }
        return bytes;
    }

	public static final String digitsFromBytes(byte[] bytes, int index, int length) {
		if (bytes == null || index < 0) {
			return "";
		}
		int endIndex = index + length;
		int len = bytes.length;
		StringBuffer sb = new StringBuffer();
		// Stops at the end of the array or at index + length, whichever comes first.
		for (int count=index; count<len && count < endIndex; count++) {
			byte b = bytes[count];
			// Bytes must hold raw values 0 to 9, not ASCII digits, so {1, 2, 3} gives "123" and
			// any other byte makes the whole result "".
			if (b < 0 || b > 9) {
				return "";
			}
			sb.append(String.valueOf(b));
		}
		return sb.toString();
	}

	public static final String nullTerminatedString(byte[] bytes, int index, int length) {
		if (bytes == null || index < 0) {
			return "";
		}
		int endIndex = index + length;
		int len = bytes.length;
		StringBuffer sb = new StringBuffer();
		// Reading stops at the first zero byte, even if length is not yet used up.
		for (int count=index; count<len && count < endIndex && bytes[count] != 0; count++) {
			// Masking with 0xFF keeps bytes above 0x7F from sign-extending, so each byte maps to a
			// char from 0 to 255.
			sb.append((char)(bytes[count] & 0xFF));
		}
		return sb.toString();
	}

	public static final String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return bytesToHexRange(bytes, 0, bytes.length);
	}

	public static final String bytesToHexRange(byte[] bytes, int startOffset,
		int numBytes) {
		StringBuffer buffer = new StringBuffer();
		if (bytes != null) {
			// The caller must keep startOffset + numBytes within the array, because this loop does
			// no bounds check.
			for (int count=startOffset; count < startOffset + numBytes; count++) {
				String byteString = Integer.toHexString(bytes[count] & 0xFF);
				// Each byte takes exactly two uppercase hex digits, so 0x0A gives "0A".
				byteString = byteString.length() < 2 ? "0" + byteString :byteString;
				buffer.append(byteString);
			}
		}
		String str = buffer.toString();
		return str != null ? str.toUpperCase() : str;
	}

	/**
	 * @param input
	 * @param places
	 * @return Returns a decimal truncated to <code>places</code> decimal places,
	 * 	padded with zeroes if it has fewer.
	 */
	public static final String formatDecimal(double input, int places) {
		// Digits past places are cut off, not rounded: (3.14159, 2) gives "3.14", and (2.5, 3)
		// gives "2.500". Scientific notation is written out first: (1.2345678E7, 2) gives
		// "12345678.00".
		String inputStr = String.valueOf(input);
		if (inputStr.indexOf('E') != -1) {
			inputStr = new java.math.BigDecimal(inputStr).toPlainString();
		}
		int dotIndex = inputStr.indexOf('.');
		if (dotIndex == -1) {
			return padRight(inputStr + ".", '0', inputStr.length() + 1 + places);
		} else {
			if (inputStr.length() - dotIndex - 1 >= places) {
				return inputStr.substring(0, dotIndex + places + 1);
			} else {
				return padRight(inputStr, '0', dotIndex + places + 1);
			}
		}
	}

	public static final String formatTokens(String str, String[] tokens) {
		try {
			if (str == null || tokens == null || tokens.length <= 0) {
				return str;
			}
			AppLog.log("BEGIN -- " + str);
			int tokenIndex;
			int tokensReplaced = 0;
			int tokensPassedIn = tokens.length;
			String temp = str;
			// Each pass handles the first brace pair only. A non-numeric pair ends the loop, and
			// the count check below then returns str unchanged. So does a pass beyond the number
			// of tokens, which only a value holding a placeholder itself can cause.
			while (tokensReplaced <= tokensPassedIn && (tokenIndex = parseTokenIndex(temp)) != -1) {
				if (tokenIndex < 0 || tokenIndex >= tokensPassedIn) {
					AppLog.log("Token index out of bounds: " + tokenIndex);
					return str;
				}
				if (tokens[tokenIndex] == null) {
					AppLog.log("Replacement token is null");
					return str;
				}
				// Every occurrence of {n} is replaced at once, so a repeated placeholder counts as
				// one replacement.
				temp = StringUtils.replaceAll(temp, "{" + tokenIndex + "}", tokens[tokenIndex]);
				tokensReplaced++;
				AppLog.log(temp);
			}
			// Every passed token must have been used. For example, "{0} of {1}" with ["3", "5"]
			// gives "3 of 5", but with three tokens it returns str unchanged.
			if (tokensReplaced != tokensPassedIn) {
				AppLog.log("Tokens Replaced does not match the number of tokens passed in! " +
					"Replaced=" + tokensReplaced + ", PassedIn=" + tokens.length);
				return str;
			}
			return temp;
		} catch (Exception e) {
			AppLog.logError(StringUtils.class, "formatString", e);
			return str;
		}
	}

	public static final String addThousandsSeparators(String s) {
		if (s == null) {
			return s;
		}
		int len = s.length();
		StringBuffer buf = new StringBuffer();
		int numSinceComma = 0;
		// Walks from the right so groups of three line up with the last digit: "1234567" gives
		// "1,234,567". It expects a plain digit string.
		for(int j = len - 1; j >= 0; j--) {
			buf.insert(0, s.charAt(j));
			numSinceComma++;
			if(numSinceComma%3!=0) {
				continue;
			} else if(j>0) {
				buf.insert(0, ',');
			}
		}
		return buf.toString();
	}

	/**
	 * @param str
	 * @return Returns <code>-1</code> if a token index could not be parsed,
	 * 	and averting some rudimentary errors. Otherwise returns token index.
	 */
	public static final int parseTokenIndex(String str) {
		if (str == null) {
			return -1;
		}
		int index1 = str.indexOf("{", 0);
		if (index1 == -1) {
			return -1;
		}
		// The closing brace is looked up only after the first '{'.
		int index2 = str.indexOf("}", index1);
		if (index2 == -1) {
			return -1;
		}
		//Strip off brackets
		String token = str.substring(index1 + 1, index2);
		//Verify the contents of the token is numeric (digits)
		if (!isDigits(token)) {
			return -1;
		}
		// Empty braces pass isDigits, but parseIntOr maps "" to -1. Digits too large for an int
		// also give -1.
		return StringUtils.parseIntOr(token, 10, -1);
	}

	public static final byte[] hexToBytes(String hex) {
		byte[] bytes = null;
		if (hex != null) {
			try {
				// Two characters make one byte, so odd lengths are rejected. "0AFF" gives {0x0A,
				// (byte) 0xFF}.
				if (hex.length()%2 != 0) {
					return null;
				}
				bytes = new byte[hex.length()/2];
				for (int i=0; i<bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
				}
			} catch (NumberFormatException nfe) {
				bytes = null;
			}
		}
		return bytes;
	}

	public static final byte[] hexToBytesRange(String hex, int stringStartIndex, int numBytes) {
		// numBytes is used as a character count, so 4 yields two bytes.
		String subStr = hex.substring(stringStartIndex, stringStartIndex + numBytes);
		return hexToBytes(subStr);
	}

	/**
	 * @param text
	 * @return Returns true if text is all digits.
	 */
	public static final boolean isDigits(String text) {
		// An empty string returns true.
		if (text == null) {
			return false;
		}
		int len = text.length();
		for (int i=0; i<len; i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param text
	 * @return Returns <code>true</code> if <code>text</code> is all digits that
	 * 	are either 0 - 9, a - f, or A - F.
	 */
	public static final boolean isHexDigits(String text) {
		// An empty string returns true.
		if (text == null) {
			return false;
		}
		int textLen = text.length();
		for (int i=0; i<textLen; i++) {
			char c = text.charAt(i);
			if ( ((c < '0' || c > '9')) &&
				((c < 'a' || c > 'f')) &&
				((c < 'A' || c > 'F'))) {
				return false;
			}
		}
		return true;
	}

	public static final boolean isNotBlank(String s) {
		if (s == null) {
			return false;
		}
		// A string of only whitespace counts as blank.
		s = s.trim();
		if (s != null && s.length() > 0) {
			return true;
		}
		return false;
	}

    public static boolean isNotEmpty(String s) {
        return (s != null && s.length() > 0);
    }

	/**
	 * @param text
	 * @param padChar
	 * @param padAmount
	 * @return Returns <code>text</code> with <code>padChar</code>s added
	 * 	to the beginning to a total length of <code>padAmount</code>.
	 */
	public final static String padLeft(String text, char padChar, int padAmount) {
		StringBuffer sb = new StringBuffer();
		sb.append(text);
		// Text already at or over padAmount comes back unchanged.
		for ( ; sb.length() < padAmount; ) {
			sb.insert(0, padChar);
		}
		return sb.toString();
	}

	/**
	 * @param text
	 * @param padChar
	 * @param padAmount
	 * @return Returns <code>text</code> with <code>padChar</code>s appended
	 * 	to the end to a total length of <code>padAmount</code>.
	 */
	public final static String padRight(String text, char padChar, int padAmount) {
		StringBuffer sb = new StringBuffer();
		sb.append(text);
		for ( ; sb.length() < padAmount; ) {
			sb.append(padChar);
		}
		return sb.toString();
	}

	/**
	 * @param intVal
	 * @param padAmount
	 * @return Returns <code>intVal</code> with zeroes (0s) added
	 * 	to the beginning if necessary, resulting in a total length of <code>padAmount</code>.
	 */
	public static final String padInt(int intVal, int padAmount) {
		// For example, (7, 3) gives "007".
		return padLeft(String.valueOf(intVal), '0', padAmount);
	}

	/**
	 * @param filePathName
	 * @return Returns the filename (including the extension) of a fully qualified path/name.
	 */
	public static final String fileNameFromPath(String filePathName) {
		if (filePathName == null) {
			return null;
		}
		// Only backslash is treated as a separator, so a path with forward slashes comes back
		// whole.
		int backSlashIndex = filePathName.lastIndexOf('\\');
		if (backSlashIndex == -1) {
			return filePathName;
		} else {
			return filePathName.substring(backSlashIndex + 1, filePathName.length());
		}
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable.
	 */
	public static final short parseShortOr(String str, int radix, short defaultValue) {
		short s = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			s = Short.parseShort(str, radix);
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return s;
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable.
	 */
	public static final int parseIntOr(String str, int radix, int defaultValue) {
		int i = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			i = Integer.parseInt(str, radix);
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return i;
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable.
	 */
	public static final byte parseByteOr(String str, int radix, byte defaultValue) {
		byte by = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			by = Byte.parseByte(str, radix);
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return by;
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable,
	 * 	less than 0, or greater than 0x0000FFFF.
	 */
	public static final int parseUnsignedShortOr(String str, int radix, int defaultValue) {
		int ushort = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			ushort = Integer.parseInt(str, radix);
			// Parsed as an int so that values up to 0xFFFF fit, and anything outside 0 to 0xFFFF
			// gives defaultValue.
			if (ushort > 0xFFFF) {
				ushort = defaultValue;
			}
			if (ushort < 0) {
				ushort = defaultValue;
			}
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return ushort;
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable,
	 * 	less than 0, or greater than 0xFFFFFFFF.
	 */
	public static final long parseUnsignedIntOr(String str, int radix, long defaultValue) {
		long ui = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			// Parsed as a long so that values above Integer.MAX_VALUE, up to 0xFFFFFFFF, still
			// fit.
			ui = Long.parseLong(str, radix);
			if (ui > 0xFFFFFFFFL) {
				ui = defaultValue;
			}
			if (ui < 0) {
				ui = defaultValue;
			}
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return ui;
	}

	/**
	 * @param str
	 * @param radix
	 * @return Returns the parsed number, or <code>defaultValue</code> if unparsable,
	 * 	less than 0, or greater than 255.
	 */
	public static final short parseUnsignedByteOr(String str, int radix, short defaultValue) {
		short ui = defaultValue;
		try {
			if (str == null || str.equals("")) {
				return defaultValue;
			}
			// Text outside the short range throws NumberFormatException and also gives
			// defaultValue.
			ui = Short.parseShort(str, radix);
			if (ui > 255) {
				ui = defaultValue;
			}
			if (ui < 0) {
				ui = defaultValue;
			}
		} catch (NumberFormatException nfe) {
			//supress silently
		}
		return ui;
	}

	/**
	 * Splits a string into a head and tail, where the head is that substring
	 * preceding the first occurrence of <code>delim</code>
	 * @param str String to split
	 * @param delim Determines where to split on.
	 * @param first Set to the first portion of <code>str</code>.
	 * @return Returns the second portion of <code>str</code>, if there was a successful split,
	 * 	otherwise parameter <code>first</code> gets appended with <code>str</code> and "" is returned.
	 */
	public static final String splitFirst(String str, char delim, StringBuffer first) {
		// Splits only at the first delimiter: "a=b=c" on '=' appends "a" to first and returns
		// "b=c". first is appended to, never cleared.
		int delimIndex = str.indexOf(delim);
		if (delimIndex == -1) {
			first.append(str);
			return "";
		}
		first.append(str.substring(0, delimIndex));
		return str.substring(delimIndex + 1);
	}
}
