/*
 * Defines the int status codes that the sync classes return and compare, and turns a code back
 * into its constant name for logging. Transport, SOAP and sync failures sit in the 0x9B00 block
 * and market-area configuration results in the 0x9C00 block. nameOf falls back to upper-case hex
 * for any value without a case, so every int yields a printable name.
 */
package app.sync.soap;

/**
 * Holds only constants and one static method, and every constant declared here has a matching case
 * in nameOf.
 */
public final class ErrorCodes {

	/**
	 * Success is zero, so callers such as SoapConnection.prepareConnect can test a result with !=
	 * 0 instead of naming each failure code.
	 */
	public static final int SUCCESS = 0x0000;

	/**
	 * Client-side failure codes count up from 0x9B00 one step at a time. A new code added here
	 * also needs a case in nameOf, or it will be printed as bare hex.
	 */
	public static final int CONNECT_IO_ERROR     			 = 0x9B00;
	public static final int SEND_IO_ERROR                    = 0x9B01;
	public static final int RECEIVE_IO_ERROR                 = 0x9B02;
	/**
	 * SoapConnection.prepareReceive returns this for any HTTP status other than 200, before the
	 * body is read. RECEIVE_IO_ERROR covers exceptions thrown while reading.
	 */
	public static final int RECEIVE_HTTP_ERROR               = 0x9B03;
	public static final int VERIFY_IO_ERROR                  = 0x9B04;
	public static final int VERIFY_XML_ERROR                 = 0x9B05;
	public static final int SOAP_ENVELOPE_NOT_FOUND          = 0x9B06;
	public static final int SOAP_BODY_NOT_FOUND              = 0x9B07;
	public static final int SOAP_FAULT                       = 0x9B08;
	public static final int SOAP_RESPONSE_NOT_FOUND          = 0x9B09;
	public static final int SOAP_RESULT_NOT_FOUND            = 0x9B0A;
	/**
	 * SoapConnection.prepareConnect returns PREPARE_IO_ERROR for a malformed server URL and
	 * CONNECT_IO_ERROR for other IO failures while it opens the connection.
	 */
	public static final int PREPARE_IO_ERROR                 = 0x9B0B;
	public static final int AUTHORIZE_DS_SYNC_ERROR          = 0x9B0C;
	public static final int CHALLENGE_DS_SYNC_ERROR          = 0x9B0D;
	public static final int CHALLENGE_NOT_FOUND              = 0x9B0E;
	public static final int SYNC_CODE_NOT_FOUND              = 0x9B0F;
	public static final int INVALID_SYNC_CODE_FORMAT         = 0x9B10;
	public static final int KPIN_CODE_NOT_FOUND              = 0x9B11;
	public static final int INVALID_KPIN_CODE_FORMAT         = 0x9B12;
	public static final int SAVE_SYNC_CODE_FAILURE           = 0x9B13;
	public static final int SAVE_KPIN_CODE_FAILURE           = 0x9B14;
	public static final int SYNC_CODE_LOC_NOT_FOUND          = 0x9B15;
	public static final int INVALID_SYNC_CODE_LOC_FORMAT     = 0x9B16;
	public static final int NEW_SYNC_CODE_NOT_FOUND          = 0x9B17;
	public static final int INVALID_NEW_SYNC_CODE_FORMAT     = 0x9B18;
	public static final int READ_SYNC_CODE_FAILURE           = 0x9B19;
	public static final int SECURITY_RESPONSE_NOT_FOUND      = 0x9B1A;
	public static final int SAVE_NEW_SYNC_CODE_FAILURE       = 0x9B1B;
	public static final int NOT_AUTHORIZED                   = 0x9B1C;
	public static final int SERVER_RESPONSE_NOT_FOUND        = 0x9B1D;
	public static final int META_DATA_MISMATCH               = 0x9B1E;
	public static final int UPLOAD_STATUS_NOT_FOUND          = 0x9B1F;
	public static final int DOWNLOAD_DATA_NOT_FOUND          = 0x9B20;
	public static final int ACKNOWLEDGE_NOT_FOUND            = 0x9B21;
	public static final int ACKNOWLEDGE_FAILED               = 0x9B22;
	public static final int COOKIE_LOOKUP_FAILURE            = 0x9B23;
	public static final int KEY_CONFIG_LOOKUP_FAILURE        = 0x9B24;
	public static final int NO_COVERAGE                      = 0x9B25;
	public static final int NOT_ENOUGH_MEMORY                = 0x9B26;
	public static final int CONFIGURE_MARKET_AREA_FAILED     = 0x9B27;
	public static final int CONFIGURE_MARKET_AREA_PARSE_ERROR= 0x9B28;
	public static final int SYNC_DATA_DS_SYNC_ERROR          = 0x9B29;
	/**
	 * The numbering jumps from 0x9B29 to 0x9B30, so 0x9B2A through 0x9B2F have no constant, and
	 * nameOf prints them as hex; for example, 0x9B2A comes out as 9B2A.
	 */
	public static final int ACKNOWLEDGE_DS_SYNC_ERROR        = 0x9B30;
	public static final int GET_FILES_DS_SYNC_ERROR          = 0x9B31;
	public static final int COOKIE_INFO_SOURCE_DS_SYNC_ERROR = 0x9B32;
	/**
	 * This is the one code that SoapConnection.onStateChanged compares a new state against to
	 * count mismatches, so its value must stay distinct from every other code.
	 */
	public static final int UDID_MISMATCH_ERROR              = 0x9B33;

	/**
	 * Market-area configuration codes form a second block from 0x9C00 to 0x9C08. The
	 * unknown-server case sits apart at 0x9CF0, above that run, even though it is declared first.
	 */
	public static final int CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR      = 0x9CF0;
	public static final int CONFIGURE_MARKET_AREA_VALIDATION_ERROR          = 0x9C00;
	public static final int CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR     = 0x9C01;
	public static final int CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR = 0x9C02;
	public static final int CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR   = 0x9C03;
	public static final int CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR    = 0x9C04;
	public static final int CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR    = 0x9C05;
	public static final int CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR = 0x9C06;
	public static final int CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR = 0x9C07;
	public static final int CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR= 0x9C08;

	/**
	 * These two take the top of the 0x9B block, 0x9BFE and 0x9BFF, which leaves 0x9B34 through
	 * 0x9BFD unassigned between them and the sequential codes.
	 */
	public static final int INTERRUPTED = 0x9BFE;
	public static final int UNHANDLED_ERROR = 0x9BFF;

	/**
	 * Maps a code to the exact text of its constant name with one switch over the constants. Java
	 * rejects duplicate case labels, so a new constant that reuses a value already listed here
	 * makes this method fail to compile, which keeps the lookup one-to-one. Values with no case
	 * reach the default branch.
	 */
	public static final String nameOf(int errCode) {
		switch(errCode) {
			case ErrorCodes.SUCCESS:
				return "SUCCESS";
			case ErrorCodes.CONNECT_IO_ERROR:
				return "CONNECT_IO_ERROR";
			case ErrorCodes.SEND_IO_ERROR:
				return "SEND_IO_ERROR";
			case ErrorCodes.RECEIVE_IO_ERROR:
				return "RECEIVE_IO_ERROR";
			case ErrorCodes.RECEIVE_HTTP_ERROR:
				return "RECEIVE_HTTP_ERROR";
			case ErrorCodes.VERIFY_IO_ERROR:
				return "VERIFY_IO_ERROR";
			case ErrorCodes.VERIFY_XML_ERROR:
				return "VERIFY_XML_ERROR";
			case ErrorCodes.SOAP_ENVELOPE_NOT_FOUND:
				return "SOAP_ENVELOPE_NOT_FOUND";
			case ErrorCodes.SOAP_BODY_NOT_FOUND:
				return "SOAP_BODY_NOT_FOUND";
			case ErrorCodes.SOAP_FAULT:
				return "SOAP_FAULT";
			case ErrorCodes.SOAP_RESPONSE_NOT_FOUND:
				return "SOAP_RESPONSE_NOT_FOUND";
			case ErrorCodes.SOAP_RESULT_NOT_FOUND:
				return "SOAP_RESULT_NOT_FOUND";
			case ErrorCodes.PREPARE_IO_ERROR:
				return "PREPARE_IO_ERROR";
			case ErrorCodes.AUTHORIZE_DS_SYNC_ERROR:
				return "AUTHORIZE_DS_SYNC_ERROR";
			case ErrorCodes.CHALLENGE_DS_SYNC_ERROR:
				return "CHALLENGE_DS_SYNC_ERROR";
			case ErrorCodes.CHALLENGE_NOT_FOUND:
				return "CHALLENGE_NOT_FOUND";
			case ErrorCodes.SYNC_CODE_NOT_FOUND:
				return "SYNC_CODE_NOT_FOUND";
			case ErrorCodes.INVALID_SYNC_CODE_FORMAT:
				return "INVALID_SYNC_CODE_FORMAT";
			case ErrorCodes.KPIN_CODE_NOT_FOUND:
				return "KPIN_CODE_NOT_FOUND";
			case ErrorCodes.INVALID_KPIN_CODE_FORMAT:
				return "INVALID_KPIN_CODE_FORMAT";
			case ErrorCodes.SAVE_SYNC_CODE_FAILURE:
				return "SAVE_SYNC_CODE_FAILURE";
			case ErrorCodes.SAVE_KPIN_CODE_FAILURE:
				return "SAVE_KPIN_CODE_FAILURE";
			case ErrorCodes.SYNC_CODE_LOC_NOT_FOUND:
				return "SYNC_CODE_LOC_NOT_FOUND";
			case ErrorCodes.INVALID_SYNC_CODE_LOC_FORMAT:
				return "INVALID_SYNC_CODE_LOC_FORMAT";
			case ErrorCodes.NEW_SYNC_CODE_NOT_FOUND:
				return "NEW_SYNC_CODE_NOT_FOUND";
			case ErrorCodes.INVALID_NEW_SYNC_CODE_FORMAT:
				return "INVALID_NEW_SYNC_CODE_FORMAT";
			case ErrorCodes.READ_SYNC_CODE_FAILURE:
				return "READ_SYNC_CODE_FAILURE";
			case ErrorCodes.SECURITY_RESPONSE_NOT_FOUND:
				return "SECURITY_RESPONSE_NOT_FOUND";
			case ErrorCodes.SAVE_NEW_SYNC_CODE_FAILURE:
				return "SAVE_NEW_SYNC_CODE_FAILURE";
			case ErrorCodes.NOT_AUTHORIZED:
				return "NOT_AUTHORIZED";
			case ErrorCodes.SERVER_RESPONSE_NOT_FOUND:
				return "SERVER_RESPONSE_NOT_FOUND";
			case ErrorCodes.META_DATA_MISMATCH:
				return "META_DATA_MISMATCH";
			case ErrorCodes.UPLOAD_STATUS_NOT_FOUND:
				return "UPLOAD_STATUS_NOT_FOUND";
			case ErrorCodes.DOWNLOAD_DATA_NOT_FOUND:
				return "DOWNLOAD_DATA_NOT_FOUND";
			case ErrorCodes.ACKNOWLEDGE_NOT_FOUND:
				return "ACKNOWLEDGE_NOT_FOUND";
			case ErrorCodes.ACKNOWLEDGE_FAILED:
				return "ACKNOWLEDGE_FAILED";
			case ErrorCodes.COOKIE_LOOKUP_FAILURE:
				return "COOKIE_LOOKUP_FAILURE";
			case ErrorCodes.KEY_CONFIG_LOOKUP_FAILURE:
				return "KEY_CONFIG_LOOKUP_FAILURE";
			case ErrorCodes.NO_COVERAGE:
				return "NO_COVERAGE";
			case ErrorCodes.NOT_ENOUGH_MEMORY:
				return "NOT_ENOUGH_MEMORY";
			case ErrorCodes.CONFIGURE_MARKET_AREA_FAILED:
				return "CONFIGURE_MARKET_AREA_FAILED";
			case ErrorCodes.CONFIGURE_MARKET_AREA_PARSE_ERROR:
				return "CONFIGURE_MARKET_AREA_PARSE_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_VALIDATION_ERROR:
				return "CONFIGURE_MARKET_AREA_VALIDATION_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR:
				return "CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR:
				return "CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR:
				return "CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR:
				return "CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR:
				return "CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR:
				return "CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR:
				return "CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR:
				return "CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR";
			case ErrorCodes.CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR:
				return "CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR";
			case ErrorCodes.SYNC_DATA_DS_SYNC_ERROR:
				return "SYNC_DATA_DS_SYNC_ERROR";
			case ErrorCodes.ACKNOWLEDGE_DS_SYNC_ERROR:
				return "ACKNOWLEDGE_DS_SYNC_ERROR";
			case ErrorCodes.GET_FILES_DS_SYNC_ERROR:
				return "GET_FILES_DS_SYNC_ERROR";
			case ErrorCodes.COOKIE_INFO_SOURCE_DS_SYNC_ERROR:
				return "COOKIE_INFO_SOURCE_DS_SYNC_ERROR";
			case ErrorCodes.UDID_MISMATCH_ERROR:
				return "UDID_MISMATCH_ERROR";
			case ErrorCodes.INTERRUPTED:
				return "INTERRUPTED";
			case ErrorCodes.UNHANDLED_ERROR:
				return "UNHANDLED_ERROR";
			default:
				// Integer.toHexString gives lower-case digits without leading zeros or a 0x
				// prefix, and the result is then upper-cased. So 0x9B2A becomes 9B2A, 5 becomes 5,
				// and a negative value prints as its 32-bit two's complement, so -1 becomes
				// FFFFFFFF.
				String hex = Integer.toHexString(errCode);
				return hex.toUpperCase();
		}
	}

}
