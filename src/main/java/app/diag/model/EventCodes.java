package app.diag.model;

/**
 * Maps application event codes to their names, e.g. for logging.
 * Unknown codes are returned as their decimal value.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class EventCodes {

    /**
     * Returns the name for a known code, otherwise the code in decimal, so the result is never
     * null and never empty. Lookup is by exact value only, with no masking or range check. A code
     * that falls inside a named block but has no case of its own, such as 65538, comes back as
     * "65538".
     */
    public static final String eventName(int code) {
        // Case labels must be distinct constants, so adding a second name under a code already
        // listed fails to compile instead of replacing the first one. Similar names in different
        // blocks are still separate codes, e.g. CONFIG_MARKET_AREA_COMPLETE at 1538 and
        // CONFIG_MARKET_AREA_DONE at 72484.
        switch (code) {
            case 0: return "SHUTDOWN";
            case 1: return "AUTO_SYNC";
            case 2: return "OUT_OF_COVERAGE_SYNC";
            case 3: return "OPPORTUNISTIC_SYNC";
            case 4: return "STATUS_UPDATE";
            case 5: return "UPDATE_KEY_CONFIG";
            case 6: return "PROMPT_FOR_UPDATE";
            case 7: return "UPDATE_KEY_AND_MLS";
            case 8: return "UPDATE_DATABASE_CONFIG";
            case 9: return "REFRESH_MARKET_AREA";
            case 10: return "REQUEST_MARKET_AREA_CHANGE";
            case 11: return "UPDATE_KEY_AND_LISTINGS";
            case 12: return "IGNORE_LISTING_LIMIT_CHECKED";
            case 13: return "MINIMIZE_APPLICATION";
            case 14: return "GOOGLE_MAPS_NOT_INSTALLED";
            case 15: return "DELETE_SECUREKEY_TOKENS";
            case 16: return "LAUNCH_BLUETOOTH_SETTINGS";
            case 17: return "SHOW_CONTEXT_HELP";
            case 18: return "ACTIVATE_KEY";
            case 19: return "PROMPT_ENTER_DEMO_MODE";
            case 20: return "ENTER_DEMO_MODE";
            // Keybox client
            case 256: return "KEYBOX_CLIENT_STATE_CHANGED";
            case 257: return "KEYBOX_CLIENT_SEND_FRAME";
            case 258: return "KEYBOX_CLIENT_ACTION_END";
            case 259: return "KEYBOX_CLIENT_CHOOSE_DEVICE";
            case 260: return "KEYBOX_CLIENT_BEGIN_BT_CONNECT";
            case 261: return "KEYBOX_CLIENT_BEGIN_TRAC_CABINET_SHOW_INSTALL_MODES";
            // Sync client
            case 512: return "SYNC_CLIENT_STATE_CHANGED";
            case 513: return "SYNC_CLIENT_SUB_STATE_CHANGED";
            case 514: return "SYNC_CLIENT_RECEIVE_PROGRESS";
            case 515: return "SYNC_CLIENT_PROCESS_UPLOAD_STATUS";
            case 516: return "SYNC_CLIENT_PROCESS_DOWNLOAD_DATA";
            case 517: return "SYNC_CLIENT_PROCESS_DOWNLOAD_FILE";
            case 518: return "SYNC_CLIENT_SYNC_COMPLETE";
            case 519: return "SYNC_CLIENT_PROCESS_STATE_CHANGE";
            case 520: return "SYNC_CLIENT_PROCESS_PROGRESS";
            // 768 is 0x300, so this code opens its own block rather than continuing the 512 block
            // above it.
            case 768: return "HEARTBEAT_CLIENT_UPDATE_COMPLETE";
            // Diagnostic client
            case 1024: return "DIAGNOSTIC_CLIENT_COMPLETE";
            case 1025: return "DIAGNOSTIC_CLIENT_STATE_CHANGED";
            case 1026: return "DIAGNOSTIC_CLIENT_BEGIN_TEST";
            // Database
            case 1280: return "DB_SEARCH_PROGRESS";
            case 1281: return "ROSTER_SEARCH_COMPLETE";
            case 1282: return "LISTING_SEARCH_COMPLETE";
            case 1283: return "DB_FILE_COPY_BEGIN";
            // Configure market area
            case 1536: return "CONFIG_MARKET_AREA_STATE_CHANGED";
            case 1537: return "CONFIG_MARKET_AREA_RECEIVE_PROGRESS";
            case 1538: return "CONFIG_MARKET_AREA_COMPLETE";
            // Views
            case 65536: return "VIEW_DONE";
            case 65537: return "DEVELOPER_TOOLS_ACTIVATED";
            case 65539: return "END_INIT_VIEW";
            case 65540: return "BEGIN_UPDATE_VIEW";
            case 65541: return "END_UPDATE_VIEW";
            case 65542: return "UPDATE_VIEW_PROGRESS";
            // Main menu
            case 65792: return "HOME_EXIT_ACTIVATED";
            case 65793: return "HOME_SETTINGS_ACTIVATED";
            case 65794: return "HOME_ABOUT_ACTIVATED";
            case 65795: return "HOME_UPDATE_KEY_ACTIVATED";
            case 65796: return "HOME_OBTAIN_KEY_ACTIVATED";
            case 65797: return "HOME_RELEASE_SHACKLE_ACTIVATED";
            case 65798: return "HOME_KEYBOX_INVENTORY_ACTIVATED";
            case 65799: return "HOME_EDATA_ACTIVATED";
            case 65800: return "HOME_VIEW_MESSAGES_ACTIVATED";
            case 65801: return "LEAVE_FEEDBACK";
            case 65802: return "IGNORE_FEEDBACK";
            case 65803: return "CANCEL_FEEDBACK";
            case 65804: return "SAVE_FEEDBACK";
            case 65805: return "IGNORE_OTA_UPDATE_PROMPT";
            case 65806: return "GOTO_OTA_UPDATE";
            case 65807: return "GET_SAFE_MLS_TOKEN";
            case 65808: return "HOME_FLASHLIGHT_ACTIVATED";
            case 65809: return "HOME_FLASHLIGHT_FINISHED";
            case 65810: return "HOME_GET_EKEY_ACTIVATED";
            // Codes 65811 to 65813 and 65821 to 65828 have no names and fall through to the
            // default.
            case 65814: return "HOME_ADD_KEYBOX_ACTIVATED";
            case 65815: return "HOME_READ_KEYBOX_ACTIVITY_ACTIVATED";
            case 65816: return "HOME_FLASH_KEYBOX_ACTIVATED";
            case 65817: return "HOME_PRO_DEMO_ACTIVATED";
            case 65818: return "HOME_ENTER_JOB_NOTE_ACTIVATED";
            case 65819: return "CANCEL_JOB_NOTE";
            case 65820: return "HOME_REVIEW_ACTIVITY_ACTIVATED";
            case 65829: return "MANAGE_KEYS_ACTIVATED";
            case 65830: return "MANAGE_KEY_DETAIL_ACTIVATED";
            // Feature access
            case 66048: return "DATA_PLAN_WARNING_ACCEPTED";
            case 66049: return "DATA_PLAN_WARNING_REJECTED";
            // Feature access spans four blocks of 256: 66304 is 0x10300, 66560 is 0x10400 and
            // 66816 is 0x10500.
            case 66304: return "ENTER_AUTHORIZATION_CODE_NEXT";
            case 66305: return "ENTER_AUTHORIZATION_CODE_CANCEL";
            case 66560: return "FINISH_AUTHORIZATION_CANCEL";
            case 66561: return "FINISH_AUTHORIZATION_FINISH";
            case 66562: return "FINISH_AUTHORIZATION_SETTINGS_ACTIVATED";
            case 66816: return "UPDATE_KEY_BY_SYNC";
            case 66817: return "UPDATE_KEY_BY_CODE";
            // Key operation
            case 67328: return "KEYBOX_PROGRESS_INTERRUPT";
            case 67329: return "KEYBOX_PROGRESS_CANCEL";
            case 67330: return "KEYBOX_PROGRESS_RETRY";
            case 67331: return "KEYBOX_PROGRESS_DONE";
            // Keybox inventory and activity
            case 67585: return "KEYBOX_INVENTORY_REVIEW_ACTIVITY";
            case 67586: return "KEYBOX_INVENTORY_ADD_KEYBOX";
            case 67588: return "KEYBOX_INVENTORY_READ_ACTIVITY";
            case 67589: return "KEYBOX_INVENTORY_ROW_ACTIVATED";
            case 67590: return "NEXT_KEYBOX_INVENTORY_PAGE";
            case 67591: return "PREVIOUS_KEYBOX_INVENTORY_PAGE";
            case 67592: return "NEXT_KEYBOX_INVENTORY_RECORD";
            case 67593: return "PREVIOUS_KEYBOX_INVENTORY_RECORD";
            case 67594: return "KEYBOX_ACTIVITY_ROW_ACTIVATED";
            case 67595: return "NEXT_KEYBOX_ACTIVITY_PAGE";
            case 67596: return "PREVIOUS_KEYBOX_ACTIVITY_PAGE";
            case 67597: return "NEXT_KEYBOX_ACTIVITY_RECORD";
            case 67598: return "PREVIOUS_KEYBOX_ACTIVITY_RECORD";
            // 67840 is 0x10900 and 68096 below is 0x10A00, so the snapshot and activity-summary
            // codes each open a block of their own under the inventory heading.
            case 67840: return "KEYBOX_SNAPSHOT_DONE";
            case 67841: return "KEYBOX_SNAPSHOT_VIEW_ACTIVITY";
            case 67842: return "KEYBOX_SNAPSHOT_PROGRAM";
            case 67843: return "KEYBOX_SNAPSHOT_DELETE";
            case 67844: return "KEYBOX_SNAPSHOT_UNDO";
            case 67845: return "KEYBOX_SNAPSHOT_EDIT_SHACKLE";
            case 68096: return "KEYBOX_ACTIVITY_SUMMARY_DONE";
            case 68098: return "KEYBOX_ACTIVITY_SUMMARY_DELETE";
            case 68100: return "REVIEW_ACTIVITY_DETAILS";
            // Sync
            case 68352: return "SYNC_PROGRESS_DONE";
            // Shackle code
            case 68608: return "ENTER_SHACKLE_CODE_OK";
            case 68609: return "ENTER_SHACKLE_CODE_CANCEL";
            case 68610: return "OPEN_SHACKLE_ERROR_INVALID_CODE_LENGTH";
            case 68611: return "OPEN_SHACKLE_ERROR_NO_REASON_SELECTED";
            case 68612: return "OPEN_SHACKLE_ERROR_NO_LISTING_ENTERED";
            // PIN
            case 68864: return "ENTER_PIN_CODE_OK";
            case 68865: return "ENTER_PIN_CODE_CANCEL";
            // Update code
            case 69120: return "ENTER_UPDATE_CODE_OK";
            case 69121: return "ENTER_UPDATE_CODE_CANCEL";
            // About
            case 69376: return "ABOUT_TROUBLESHOOTING_ACTIVATED";
            case 69377: return "ABOUT_CALL_SUPPORT";
            case 69378: return "ABOUT_GOTO_SUPPORT_WEBSITE";
            case 69379: return "ABOUT_GOTO_OTA_WEBSITE";
            case 69380: return "ABOUT_EMAIL_SUPPORT";
            case 69381: return "ABOUT_EMAIL_DIAGNOSTICS";
            case 69382: return "ABOUT_SYNC_LOG_ACTIVATE";
            case 69383: return "ABOUT_KEYBOX_LOG_ACTIVATE";
            // Edit shackle code
            case 69632: return "EDIT_SHACKLE_CODE_OK";
            case 69633: return "EDIT_SHACKLE_CODE_CANCEL";
            // Edit configs
            case 69888: return "EDIT_CONFIG_RESET_AUTHORIZATION";
            // Choose device
            case 70144: return "CHOOSE_DEVICE";
            case 70145: return "CHOOSE_DEVICE_CANCEL";
            // Summaries
            case 70400: return "KEYBOX_SUMMARY_DONE";
            case 70912: return "OBTAIN_KEY_SUMMARY_DONE";
            // Messages
            case 71169: return "MESSAGE_ROW_ACTIVATED";
            case 71170: return "NEXT_MESSAGE_PAGE";
            case 71171: return "PREVIOUS_MESSAGE_PAGE";
            case 71172: return "NEXT_MESSAGE_RECORD";
            case 71173: return "PREVIOUS_MESSAGE_RECORD";
            case 71424: return "MESSAGE_VIEW_COMMAND";
            // Troubleshooting
            case 71936: return "TROUBLESHOOTING_DONE";
            case 71937: return "TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS";
            case 71938: return "TROUBLESHOOTING_START_FULL_DIAGNOSTICS";
            case 71939: return "TROUBLESHOOTING_EMAIL_DIAGNOSTICS";
            // Developer tools
            case 72192: return "DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED";
            case 72193: return "DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED";
            case 72194: return "DEVELOPER_TOOLS_DATABASE_LOG_ACTIVATED";
            case 72195: return "DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED";
            case 72196: return "DEVELOPER_TOOLS_DATABASE_BROWSER_ACTIVATED";
            case 72197: return "DEVELOPER_TOOLS_SETTINGS_ACTIVATED";
            case 72198: return "DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED";
            case 72199: return "DEVELOPER_TOOLS_KEYBOX_LOG_ROW_ACTIVATED";
            case 72200: return "DEVELOPER_TOOLS_DATABASE_LOG_ROW_ACTIVATED";
            case 72201: return "DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED";
            case 72202: return "DEVELOPER_TOOLS_DATABASE_BROWSER_ROW_ACTIVATED";
            case 72203: return "DEVELOPER_TOOLS_APP_LOG_ACTIVATED";
            case 72204: return "DEVELOPER_TOOLS_APP_LOG_ROW_ACTIVATED";
            case 72205: return "DEVELOPER_TOOLS_DONE";
            case 72206: return "DEVELOPER_TOOLS_MARKET_AREA_LOG_ACTIVATED";
            case 72207: return "DEVELOPER_TOOLS_MARKET_AREA_LOG_ROW_ACTIVATED";
            case 72208: return "DEVELOPER_TOOLS_INVALIDATE_COOKIE_EXPIRATION";
            case 72209: return "DEVELOPER_TOOLS_FORCE_AUTO_SYNC";
            // eData
            case 72448: return "EDATA_HOME_DONE";
            case 72449: return "EDATA_ACTIVATE_LISTING_SEARCH";
            case 72450: return "EDATA_ACTIVATE_ROSTER_SEARCH";
            case 72451: return "EDATA_ACTIVATE_SHOWINGS";
            case 72452: return "EDATA_ACTIVATE_CONFIGURE_MARKET_AREA";
            case 72453: return "SHOWING_ROW_ACTIVATED";
            case 72454: return "LISTING_ROW_ACTIVATED";
            case 72455: return "ROSTER_ROW_ACTIVATED";
            case 72456: return "EDATA_ACTIVATE_PERSONAL_LISTINGS";
            case 72457: return "EDATA_ACTIVATE_HOTSHEET_LISTINGS";
            case 72458: return "SEARCH_LISTINGS_BY_ID";
            case 72460: return "EXECUTE_LISTING_SEARCH";
            case 72461: return "DELETE_LISTINGS";
            case 72462: return "DELETE_ROSTER";
            case 72463: return "PERSONAL_LISTING_ROW_ACTIVATED";
            case 72464: return "EXECUTE_ROSTER_SEARCH";
            case 72465: return "SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL";
            case 72466: return "EDATA_ACTIVATE_CLIENT_PROFILES";
            case 72467: return "CLIENT_PROFILE_ROW_ACTIVATED";
            case 72468: return "NEXT_LISTING_PAGE";
            case 72469: return "PREVIOUS_LISTING_PAGE";
            case 72470: return "NEXT_LISTING_RECORD";
            case 72471: return "PREVIOUS_LISTING_RECORD";
            case 72472: return "NEXT_ROSTER_PAGE";
            case 72473: return "PREVIOUS_ROSTER_PAGE";
            case 72474: return "NEXT_ROSTER_RECORD";
            case 72475: return "PREVIOUS_ROSTER_RECORD";
            case 72476: return "NEXT_SHOWING_PAGE";
            case 72477: return "PREVIOUS_SHOWING_PAGE";
            case 72478: return "NEXT_SHOWING_RECORD";
            case 72479: return "PREVIOUS_SHOWING_RECORD";
            case 72480: return "NEXT_CLIENT_PROFILE_PAGE";
            case 72481: return "PREVIOUS_CLIENT_PROFILE_PAGE";
            case 72482: return "NEXT_CLIENT_PROFILE_RECORD";
            case 72483: return "PREVIOUS_CLIENT_PROFILE_RECORD";
            case 72484: return "CONFIG_MARKET_AREA_DONE";
            case 72485: return "EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH";
            case 72486: return "ADD_CLIENT_PROFILE";
            case 72487: return "SAVE_CLIENT_PROFILE";
            case 72488: return "DELETE_CLIENT_PROFILE";
            case 72489: return "ADD_CLIENT_PROFILE_CANCEL";
            case 72490: return "EDATA_ACTIAVTE_ADD_CLIENT_PROFILE";
            case 72491: return "ROSTER_CALL_AGENT";
            case 72492: return "ROSTER_EMAIL_AGENT";
            case 72493: return "ROSTER_CALL_OFFICE";
            case 72494: return "ROSTER_DETAILS_ACTIVATE";
            case 72495: return "ROSTER_NO_RECORDS_FOUND";
            case 72496: return "LISTING_DETAILS_ACTIVATE";
            case 72497: return "LISTING_NO_RECORDS_FOUND";
            case 72498: return "LISTING_MAP_ACTIVATE";
            case 72499: return "LISTING_MAP_ADDRESS_NOT_FOUND";
            case 72500: return "EXTERNAL_STORAGE_NOT_FOUND";
            case 72501: return "EDATA_ACTIVATE_LISTINGS";
            case 72502: return "LISTINGS_SHOW_RESULTS";
            case 72503: return "EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME";
            case 72504: return "CONFIG_MARKET_AREA_CRITERIA";
            case 72505: return "EDATA_SHOW_WELCOME";
            case 72506: return "ADD_CLIENT_PROFILE_WITH_CRITERIA";
            case 72507: return "EDATA_TOO_MANY_LISTINGS_RETURNED";
            case 72508: return "SAVE_CLIENT_PROFILE_NO_TABLE";
            case 72509: return "CLIENT_PROFILE_NO_NAME_WARNING";
            case 72510: return "CLIENT_PROFILE_DUPLICATE_NAME";
            case 72511: return "DELETE_CLIENT_PROFILE_NO_TABLE";
            case 72512: return "UPDATE_CLIENT_PROFILE_NO_TABLE";
            case 72513: return "FIRST_MARKET_AREA_SYNC";
            // Assign listing id
            case 72704: return "ASSIGN_LISTING_ID_SAVE";
            case 72705: return "ASSIGN_LISTING_ID_CANCEL";
            // TRAC cabinet
            case 73729: return "SELECTED_TRAC_CABINET_SOLENOID";
            case 73730: return "SELECTED_TRAC_CABINET_SINGLELOCK";
            case 73731: return "SELECTED_TRAC_CABINET_MULTILOCK";
            // Controllers
            case 268435472: return "APP_CONTROLLER_REFRESH_ALL_VIEWS";
            case 268435488: return "KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS";
            case 268435489: return "KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY";
            case 268435490: return "KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE";
            case 268435504: return "SYNC_CONTROLLER_DEACTIVATED";
            case 268435520: return "CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED";
            case 268435521: return "CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE";
            // Any code without a case lands here, including gaps inside a block and negative
            // values; String.valueOf(-1) gives "-1". Every name above is letters and underscores,
            // so a result made only of digits (with an optional leading minus) means the code was
            // unknown.
            default: return String.valueOf(code);
        }
    }
}
