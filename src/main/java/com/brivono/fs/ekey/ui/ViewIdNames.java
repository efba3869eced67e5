/*
 * Turns a numeric view id into a fixed readable name through one switch; the order of the cases
 * does not affect the result, and each id appears only once.
 */
package com.brivono.fs.ekey.ui;

public class ViewIdNames {

	/**
	 * Static and stateless, so it needs no instance and depends only on its argument.
	 */
	public static final String nameOf(int viewId) {
		switch(viewId) {
			case 6 :
				return "ABOUT";
			case 56 :
				return "ADD_CLIENT_PROFILE";
			case 29 :
				return "APP_LOG";
			case 30 :
				return "APP_LOG_DETAIL";
			case 66 :
				return "ASSIGN_LISTING_ID";
			case 5 :
				return "AUTHORIZE_FINISH";
			case 36 :
				return "CHOOSE_DEVICE";
			case 55 :
				return "CLIENT_PROFILE";
			case 54 :
				return "CONFIGURE_MARKET_AREA";
			case 70 :
				return "CONFIGURE_MARKET_AREA_CRITERIA";
			case 62 :
				return "CONTEXT_HELP";
			case 75 :
				return "COOKIE_LIST";
			case 27 :
				return "DATABASE_BROWSER";
			case 28 :
				return "DATABASE_BROWSER_SUMMARY";
			case 23 :
				return "DATABASE_LOG";
			case 24 :
				return "DATABASE_SUMMARY";
			case 2 :
				return "DATA_PLAN_WARNING";
			case 68 :
				return "DEMO_DISCLAIMER_PROMPT";
			case 18 :
				return "DEVELOPER_TOOLS";
			case 63 :
				return "EDIT_KEYBOX_SNAPSHOT";
			case 34 :
				return "EDIT_SHACKLE";
			case 61 :
				return "EDIT_SYNC_DNS";
			case 64 :
				return "EDIT_TEXT";
			case 65 :
				return "EDIT_TIMED_ACCESS";
			case 44 :
				return "EDATA_HOME";
			case 4 :
				return "ENTER_AUTH_CODE";
			case 40 :
				return "ENTER_FEEDBACK_PROMPT";
			case 41 :
				return "ENTER_FEEDBACK";
			case 71 :
				return "ENTER_JOB_NOTE";
			case 10 :
				return "ENTER_PIN_AND_CBS";
			case 9 :
				return "ENTER_PIN_ONLY";
			case 11 :
				return "ENTER_SHACKLE";
			case 16 :
				return "ENTER_UPDATE_CODE";
			case 60 :
				return "FLASHLIGHT";
			case 42 :
				return "GENERIC_PROGRESS";
			case 57 :
				return "GET_MARKET_AREA_PROGRESS";
			case 25 :
				return "HEARTBEAT_LOG";
			case 26 :
				return "HEARTBEAT_SUMMARY";
			// 3 is the id that PendingView passes to its superclass.
			case 3 :
				return "HOME";
			case 33 :
				return "KEYBOX_ACTIVITY_DETAIL";
			// 14 is the id that SessionSummaryView passes to its superclass.
			case 14 :
				return "KEYBOX_ACTIVITY";
			case 15 :
				return "KEYBOX_INVENTORY";
			case 21 :
				return "KEYBOX_LOG";
			case 59 :
				return "KEYBOX_SNAPSHOT";
			case 22 :
				return "KEYBOX_SUMMARY";
			case 7 :
				return "KEYBOX_PROGRESS";
			case 50 :
				return "LISTING";
			case 51 :
				return "LISTING_DETAIL";
			case 45 :
				return "LISTING_SEARCH";
			case 46 :
				return "ADVANCED_LISTING_SEARCH";
			case 67 :
				return "LAUNCH";
			case 69 :
				return "MAP";
			case 31 :
				return "MARKET_AREA_LOG";
			case 32 :
				return "MARKET_AREA_SUMMARY";
			case 13 :
				return "MESSAGE";
			case 38 :
				return "MESSAGE_DETAIL";
			case 37 :
				return "MESSAGE_SUMMARY";
			case 17 :
				return "OBTAIN_KEY_SUMMARY";
			case 43 :
				return "OTA_UPDATE_PROMPT";
			case 72 :
				return "REVIEW_ACTIVITY";
			case 73 :
				return "REVIEW_ACTIVITY_DETAILS";
			case 47 :
				return "ROSTER";
			case 48 :
				return "ROSTER_DETAIL";
			case 49 :
				return "ROSTER_SEARCH";
			case 58 :
				return "SAFE_MLS";
			case 12 :
				return "SETTINGS";
			case 52 :
				return "SHOWING";
			case 53 :
				return "SHOWING_DETAIL";
			case 1 :
				return "SPLASH";
			case 19 :
				return "SYNC_LOG";
			case 8 :
				return "SYNC_PROGRESS";
			case 20 :
				return "SYNC_SUMMARY";
			case 39 :
				return "TROUBLESHOOTING";
			case 35 :
				return "UPDATE_PROMPT";
			case 74 :
				return "WEB";
			// Any unlisted id falls back to a generated name; for example, 99 gives "ViewID-99"
			// and -1 gives "ViewID--1".
			default : return "ViewID-"+String.valueOf(viewId);
		}
	}
}
