/*
 * Holds the app's shared constants: notification channel IDs and notification IDs, stored-value
 * keys, numeric codes for form field types, form row types, statuses, actions and project roles,
 * and sizes, limits and intervals. Small static helpers turn those codes into yes/no answers, such
 * as which status values still need checking and which role values are client or manager roles.
 * Other helpers build the list of location permissions for the running Android version and test
 * each one through ActivityCompat.checkSelfPermission. Every member is static, and several fields
 * are not final, so any code can reassign them at runtime.
 */
package com.teltaren.client.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.teltaren.client.main.data.RequestCode;
import com.teltaren.client.util.Function1;

public class Constants {

    /**
     * Android notification channel IDs; on Android 8 and later a channel keeps its user settings
     * under its ID, so renaming one creates a new channel rather than changing the existing one.
     */
    public static final String CHANNEL_ID = "Optimum_sync_notification";
    public static final String CHANNEL_ID_REMINDERS = "optimum_notification_reminders";
    public static final String CHANNEL_ID_WORKDAY = "optimum_workday";


    public static final int FETCH_FORM_LIMIT = 600;
    public static final int FETCH_FORM_LIMIT_MERCH = 250;
    public static final int FETCH_LIMIT = 30;
    public static final int MAX_SQL_RECORDS_EXECUTE = 50;
    public static final int MAX_TYPES = 32;
    /**
     * Both products are computed in int and then widened to long; 1000 * 60 * 60 = 3,600,000 stays
     * far below Integer.MAX_VALUE, but a larger product written the same way would overflow before
     * the widening.
     */
    public static final long HOUR_IN_MILLIS = 1000 * 60 * 60;
    public static final long MINUTE_IN_MILLIS = 1000 * 60;
    public static final String INTENT_VALUE_VIDEO_ID_REF = "videoIdRef";
    public static final int LIMIT_VIDEO_SECONDS = 600; //10 minutes
    /**
     * errorLastSync joins ERROR_LAST_SYNC with one of the next two messages, separated by a single
     * space.
     */
    public static final String ERROR_LAST_SYNC = "the last sync was not completed.";
    public static final String USER_AGREED_SYNC = "The user agreed to repeat the sync.";
    public static final String USER_REFUSED_SYNC = "The user refused to retry the sync.";



    /**
     * Read with a default of true in isLocationPermissionNeverAskAgain, so until false has been
     * stored under this key that method returns false.
     */
    public static final String PF_IS_FIRST_PERMISSION_LOCATION = "is_first_permission_location";

    // Form field data types
    public static final int FIELDTYPE_LABEL = 0;
    public static final int FIELDTYPE_TEXT = 1;
    public static final int FIELDTYPE_MULTYTEXT = 2;
    public static final int FIELDTYPE_INT = 3;
    public static final int FIELDTYPE_FLOAT = 4;
    public static final int FIELDTYPE_BIT = 5;
    public static final int FIELDTYPE_DATE = 6;
    public static final int FIELDTYPE_TIME = 7;
    public static final int FIELDTYPE_LIST = 8;
    /**
     * 81 lies outside the 0 to 15 run of the other field types.
     */
    public static final int FIELDTYPE_LIST_USERS = 81;
    public static final int FIELDTYPE_TABLE = 9;
    /**
     * FIELDTYPE_TABLE and FIELDTYPE_RULES_9_CLOSED_TABLE both equal 9, and
     * FIELDTYPE_RULES_91_OPENED_TABLE and FIELDTYPE_DYNAMIC_TABLE both equal 91. A single switch
     * can therefore use only one name from each pair as a case label, and either name matches the
     * same value.
     */
    public static final int FIELDTYPE_RULES_9_CLOSED_TABLE   = 9;
    public static final int FIELDTYPE_RULES_91_OPENED_TABLE  = 91;
    public static final int FIELDTYPE_DYNAMIC_TABLE = 91;
    public static final int FIELDTYPE_PAGEDELIMETER = 10;
    public static final int FIELDTYPE_PHOTOUPLOADER = 11;
    public static final int FIELDTYPE_VIDEOUPLOADER = 12;
    public static final int FIELDTYPE_AUDIOUPLOADER = 13;
    public static final int FIELDTYPE_UNKNOWN = 9959;
    public static final int FIELDTYPE_SPECIAL_FIELD = 15;

    //preview row type
    public static final int PREVIEW_PHONE_VALUE_TYPE = 1000;

    /**
     * Five characters with no regex metacharacters, so String.split on this value matches it
     * literally.
     */
    public static final String DELIMETER = "--;--";

    // Form types
    public static final int FORMTYPES_TABLE_HEADER = 1;
    /**
     * This is the only negative form type; isHeaderFormType accepts it together with
     * FORMTYPES_TABLE_HEADER.
     */
    public static final int FORMTYPES_DYNAMIC_TABLE_HEADER = -2; // new format table
    public static final int FORMTYPES_TABLE_ROW_HEADER = 2;
    public static final int FORMTYPES_TABLE_ROW = 3;
    public static final int FORMTYPES_TABLE_ROW_CHECK = 4;
    public static final int FORMTYPES_TABLE_ROW_TEXT = 5;
    public static final int FORMTYPES_TABLE_ROW_LIST = 6;
    public static final int FORMTYPES_TABLE_ROW_MULTITEXT = 7;
    public static final int FORMTYPES_TABLE_ROW_FOOTER = 8;

    /**
     * These form types share the numbers 9 to 13 with the FIELDTYPE_ codes above. For example, 9
     * is FORMTYPES_LIST here but FIELDTYPE_TABLE there, so a value must be read against the right
     * family.
     */
    public static final int FORMTYPES_LIST = 9;
    public static final int FORMTYPES_TIME = 10;
    public static final int FORMTYPES_PHOTO = 11;
    public static final int FORMTYPES_VIDEO = 12;
    public static final int FORMTYPES_AUDIO = 13;
    public static final int FORMTYPES_TEXT = 14;
    public static final int FORMTYPES_INT = 15;
    public static final int FORMTYPES_DATE = 16;
    public static final int FORMTYPES_FLOAT = 17;
    public static final int FORMTYPES_MULTI_TEXT = 18;
    public static final int FORMTYPES_TABLE_ROW_INT = 19;
    public static final int FORMTYPES_TABLE_ROW_FLOAT = 20;
    public static final int FORMTYPES_TABLE_ROW_DATE = 21;
    public static final int FORMTYPES_TABLE_ROW_TIME = 22;
    public static final int FORMTYPES_CHECK = 23;
    public static final int FORMTYPES_TABLE_ROW_FILTER = 24;
    public static final int FORMTYPES_TABLE_ROW_PHOTOUPLOADER = 25;
    public static final int FORMTYPES_TABLE_ROW_VIDEOUPLOADER = 26;
    public static final int FORMTYPES_TABLE_ROW_AUDIOUPLOADER = 27;

    public static final int FORMTYPES_TABLE_ADD_RECORD = 28;
    public static final int FORMTYPES_TABLE_DELETE_RECORD = 29;
    public static final int FORMTYPES_COMMAND = 30;
    public static final int FORMTYPES_SCANNER = 31;


    public static final int COLUMN_INDEX_TYPE = 3;
    public static final int COLUMN_INDEX_FIELD_ID = 10;

    public static final int GALLERYTYPES_HEADER = 1;
    public static final int GALLERYTYPES_PHOTO = 2;
    public static final int GALLERYTYPES_AUDIO = 3;
    public static final int GALLERYTYPES_VIDEO = 4;

    /**
     * 1024 * 16 = 16,384 bytes.
     */
    public static final int UPLOAD_SIZE = 1024 * 16; // 16KB
    public static final int PHOTO_UPLOAD_THREADS = 5;
    public static final int SEND_FILE_HTTP_TIMEOUT = 60000;

    public static final int TASK_TYPE_MY = 0;
    public static final int TASK_TYPE_ME = 1;
    public static final int TASK_TYPE_SUB = 2;
    public static final int TASK_TYPE_PRIVATE = 3;
    public static final int TASK_TYPE_TRADE_POINT = 4;

    /**
     * Network settings
     */
    public static final int NETWORK_STATE_AVAILABLE_SERVER_AVAILABLE  = 0;
    public static final int NETWORK_STATE_NOT_AVAILABLE        = 1;
    public static final int NETWORK_STATE_SERVER_NOT_AVAILABLE = 2;

    /**
     * Form actions
     */
    public static final int FORM_ACTION_SAVE         = 0;
    public static final int FORM_ACTION_CHECKED      = 1;
    public static final int FORM_ACTION_REWORK       = 2;
    public static final int FORM_ACTION_ACCEPT       = 3;
    public static final int FORM_ACTION_REJECT       = 4;
    public static final int FORM_ACTION_SET_TASK     = 5;
    public static final int FORM_ACTION_EDIT         = 6;

    public static final int PRE_CHECK                = 4446;

    /**
     * Form statuses
     */
    public static final int STATUS_ID_NO_FILLED = 1;
    public static final int STATUS_ID_FILLED = 2;
    public static final int STATUS_ID_CHECKED = 3;
    public static final int STATUS_ID_EDITING = 9;
    public static final int STATUS_ID_IN_PROCESS = 4;
    public static final int STATUS_ID_ACCEPTED = 7;
    public static final int STATUS_ID_REJECTED = 8;

    /**
     * Task statuses
     */
    public static final int STATUS_TASK_WORKING          = 1;
    public static final int STATUS_TASK_NEED_MORE_WORK   = 4;
    public static final int STATUS_TASK_IN_PROCESS       = 5;

    public static final int STATUS_TASK_HAS_ANSWRES      = 2;
    public static final int STATUS_TASK_HAS_FINISHED     = 3;
    public static final int STATUS_TASK_FINISHED         = 6;

    /**
     * Task trade point statuses
     */
    public static final int STATUS_TASK_TRADE_POINT_NO_FINISHED   = 0;
    public static final int STATUS_TASK_TRADE_POINT_FINISHED      = 1;
    public static final int STATUS_TASK_TRADE_POINT_ACCEPTED      = 2;
    public static final int STATUS_TASK_TRADE_POINT_REJECTED      = 3;
    public static final int STATUS_TASK_TRADE_POINT_IN_PROCESS    = 4;

    /**
     * Task perform actions
     */
    public static final int TASK_STATUS_SAVE       = 0;
    public static final int TASK_STATUS_FINISH     = 1;
    public static final int TASK_STATUS_ACCEPT     = 2;
    public static final int TASK_STATUS_REJECT     = 3;
    public static final int TASK_STATUS_MORE_WORK  = 4;

    /**
     * Project roles
     */
    public static final int PROJECT_ROLE_PROJECT_MANAGER          = 1;
    public static final int PROJECT_ROLE_COORDINATOR              = 2;
    public static final int PROJECT_ROLE_SUPERVISOR               = 3;
    public static final int PROJECT_ROLE_SENIOR_CONTROLLER        = 4;
    public static final int PROJECT_ROLE_SENIOR_QUALITY_CONTROLLER= 5;
    public static final int PROJECT_ROLE_SENIOR_MERCHANDISER      = 6;
    public static final int PROJECT_ROLE_CLIENT                   = 7;
    public static final int PROJECT_ROLE_CLIENT_MANAGER           = 8;
    public static final int PROJECT_ROLE_SUPERVISOR_ASSISTANT     = 11;
    public static final int PROJECT_ROLE_REGIONAL_MANAGER         = 10;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_2         =12;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_3         =13;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_4         =14;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_5         =15;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_6         =16;
    public static final int PROJECT_ROLE_CLIENT_MANAGER_7         =17;

    /**
     * Shared model
     */
    public static final String PF_USER_LOGIN          = "user_login";
    public static final String PF_USER_PASSWORD       = "user_password";
    public static final String PF_IS_START_SYNC       = "is_start_sync";
    public static final String PF_BUTTERY_LEVEL       = "buttery_level";
    public static final String PF_DAY_START_WORK      = "day_start_work";
    public static final String PF_EDIT_SERVER_ID      = "edit_server_id"; // Server dialog to edit

    /**
     * These are boxed Booleans. SEND_LOG_FROM_FORM is initialised from SEND_DB, so it always holds
     * the same value as SEND_DB.
     */
    public static final Boolean CLOSE_CONNECTION      = true;
    public static final Boolean SEND_DB               = false;
    public static final Boolean SEND_LOG_FROM_FORM    = SEND_DB;

    /**
     * 4444 and 4445 are distinct so the menu listener can tell the two choices apart; PRE_CHECK
     * takes the next number, 4446.
     */
    public static final int SEND_DB_AND_LOGS          = 4444; // For DB menu listener
    public static final int SEND_WITHOUT_VERIFICATION = 4445; // For DB menu listener

    public static final String SYNC_ACTIVE_DIALOG         = "sync_active_dialog";
    public static final String RESTORE_SYNC_DIALOG        = "restore_sync_dialog";

    /**
     * Catching rules error
     */
    public static String RULES_MESSAGE_SEPARATOR = "________________________________\n";

    /**
     * Smartmerch camera
     */
    public static String SMART_CAMERA_PROJECT = "optima";
    public static String SMART_CAMERA_GUID    = "optima_guid";
    /**
     * Not final, so these are not compile-time constants and cannot appear as switch case labels;
     * compare them with if statements instead.
     */
    public static  int SMARTMERCH_CAMERA_CODE = 1010;
    public static  int GEO_FOR_SAVE_CODE      = 1012;

    /**
     * AILET AR camera
     */
    public static final String AILET_STATUS_RESULT_EMPTY       = "RESULT_EMPTY";
    public static final String AILET_STATUS_RESULT_IN_PROGRESS = "RESULT_INPROGRESS";
    public static final String AILET_STATUS_RESULT_OK          = "RESULT_OK";
    /**
     * The request codes 1010, 1011, 1012, 1013 and 1020 are all different, which a shared result
     * handler needs in order to tell which screen answered.
     */
    public static int ACTIVITY_RESULT_AILET_START_IR_VISIT     = 1011;
    public static final int REQUEST_CODE_CAMERA_RECOGNITION    = 1020;
    public static int ACTIVITY_RESULT_AILET_JSON_REPORT        = 1013;
    /**
     * The field status values cover 0 to 3 but are listed out of numeric order.
     */
    public static int AILET_FIELD_STATUS_ERROR                 = 3;
    public static int AILET_FIELD_STATUS_VIEWING_REPORT        = 2;
    public static int AILET_FIELD_STATUS_REPORT_NOT_GENERATED  = 0;
    public static int AILET_FIELD_STATUS_REPORT_GENERATED      = 1;
    public static int AILET_VERSION_CODE_FIRST                 = 1700728527;
    /**
     * NOTIFICATION_SERVICE_ID, AUDIO_RECORD_SERVICE_ID, NOTIFICATION_UNSENT_COUNT_ID and the
     * 54736455 to 54736459 IDs below are all different. A notification posted with an ID that is
     * already showing replaces the existing one.
     */
    public static int NOTIFICATION_SERVICE_ID                  = 18928923;


    /**
     * Audio recorder service
     */
    public static int AUDIO_RECORD_SERVICE_ID      = 18928922;

    /**
     * Naimix states
     * */
    public static int NAIMIX_FORM_STATE_OPENED         = -1;
    public static int NAIMIX_FORM_STATE_EXIT_WITHOUT_SAVING = -2;

    public static int NAIMIX_STATE_CANCEL           = 1;
    public static int NAIMIX_STATE_RECEIVING        = 2;
    public static int NAIMIX_STATE_RECEIVED         = 3;
    public static int NAIMIX_STATE_DATA_SENT        = 4;
    public static int NAIMIX_STATE_FORM_OPENED      = 5;
    public static int NAIMIX_STATE_SYNC_FAILED      = 6;


    public static int GIRLFREND_SERVER_ID = 95;
    public static int TYPE_CHECK_LOCATION_GEO   = 1;
    public static int TYPE_CHECK_LOCATION_PHOTO = 2;

    /**
     * Delegates with RequestCode.LOCATION, so whether background location is included depends on
     * that code's isBackground result.
     */
    public static String[] locationPermissions(){
        return locationPermissions(RequestCode.LOCATION);
    }

    /**
     * On Android 10 (Q) and later, a background request code adds ACCESS_BACKGROUND_LOCATION to
     * fine and coarse location. Before Q, background location is not a separate permission, so
     * only the two foreground permissions are returned. A new array is built on every call.
     */
    public static String[] locationPermissions(RequestCode requestCode){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && requestCode.isBackground()){
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }else{
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    public static boolean isLocationNotGranted(Context context){
        return isLocationNotGranted(context,RequestCode.LOCATION);
    }

    /**
     * Tests the same set that locationPermissions returns for this requestCode and returns true as
     * soon as one is missing, because the || chain stops there. For example, on Android 9 with
     * fine granted and coarse denied, it returns true.
     */
    public static boolean isLocationNotGranted(Context context,RequestCode requestCode){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && requestCode.isBackground()){
            return isNotGranted(context,Manifest.permission.ACCESS_FINE_LOCATION)
                    || isNotGranted(context,Manifest.permission.ACCESS_COARSE_LOCATION)
                    || isNotGranted(context,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }else{
            return isNotGranted(context,Manifest.permission.ACCESS_FINE_LOCATION)
                    || isNotGranted(context,Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Returns the negation of shouldShowRequestPermissionRationale: true means the app may not show
     * a rationale, as after the user chose "never ask again". Before the first request (while
     * is_first_permission_location is still true) the rationale flag is false too, so false is
     * returned then. Background location is tested only on Q and later; otherwise fine location is
     * tested.
     */
    public static boolean isLocationPermissionNeverAskAgain(Activity activity, boolean requestBackgroundLocation){
        return !Components.sharedProject().getPreferences().getBoolean(PF_IS_FIRST_PERMISSION_LOCATION, true)
                && !activity.shouldShowRequestPermissionRationale(requestBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION
                : Manifest.permission.ACCESS_FINE_LOCATION);
    }


    public static boolean isNotGranted(Context context, String permission){
        return !isGranted(context,permission);
    }

    /**
     * Anything other than PackageManager.PERMISSION_GRANTED, such as PERMISSION_DENIED, counts as
     * not granted.
     */
    public static boolean isGranted(Context context, String permission){
        return ActivityCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Calls each once per permission, in array order: four times on Q and later, three times on
     * exactly Android 9 (P), where FOREGROUND_SERVICE first exists, and twice on older versions.
     */
    public static void permissionChecklist(Function1<String> each){
        String[] array;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            array = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE
            };
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            array = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE
            };
        }else{
            array = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        for(String p : array)each.invoke(p);
    }

    public static final String REQUEST_CODE = "requestCode";
    public static final String TAG_PERMISSION = "permission";
    public static final String TAG_PHOTO = "PHOTO";

    public static final int READ_EXTERNAL_REQUEST = 34925;


    public static int PRECISION_AILET = 20;
    public static int PRECISION_CAMERA_RECOGNIZE = 30;
    public static int PRECISION_SMART = 10;
    public static int PRECISION_SMART_RECOGNIZE = 50;

    public static int NOTIFICATION_UNSENT_COUNT_ID = 18928777;

    /**
     * The recognition states run from 0 to 4 without gaps.
     */
    public static final int RECOGNIZE_STATE_LOADING_FILES = 0;
    public static final int RECOGNIZE_STATE_START_RECOGNIZE = 1;
    public static final int RECOGNIZE_STATE_WAITING = 2;
    public static final int RECOGNIZE_STATE_DONE = 3;
    public static final int RECOGNIZE_STATE_ERROR = 4;
    /**
     * 44,100 samples per second; the bitrate is 96 * 1000 = 96,000.
     */
    public static final int AUDIO_SAMPLING_RATE = 44100;
    public static final int AUDIO_BITRATE = 96 * 1000;
    public static String AUDIO_EXT = ".aac";
    public static int INTERVAL_SENDING_ONLINE_ROLE_LOGS_HOURS = 24;
    /**
     * 60 * 1000 = 60,000, which equals MINUTE_IN_MILLIS in value, and the delay is 1 * 1000 =
     * 1,000.
     */
    public static int INTERVAL_DB_REQUEST_UPLOADED_FILES = 60 * 1000;
    public static int DELAY_DB_REQUEST_UPLOADED_FILES = 1 * 1000;


    public static int LIMIT_LOGFILE_SIZE_MB = 30;



    public static int USERS_PAGE_SIZE = 100;



    public static int TIMEOOUT_UPDATE = 60;


    public static int TIMEOOUT_UPDATE_STRUCTURE = 60;

    public static final String RESTART_APP_DIALOG = "restart_app_dialog";


    /**
     * A fourth channel ID, separate from the three CHANNEL_ID values at the top.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.teltaren.usent_form";

    public static final int NOTIFICATION_ID = 54736455;
    public static final int NOTIFICATION_MOCK_ID = 54736456;
    public static final int NOTIFY_END_WORK_DAY_ID = 54736457;
    public static final int NOTIFY_UNSENT_FORM_ID = 54736458;
    public static final int NOTIFY_WORKDAY_PERMISSION_ERROR = 54736459;

    //Checking of work day
    public static final int WORKDAY_CHECK1 = 60 * 60 * 8;        // 8:00
    public static final int WORKDAY_CHECK2 = 60 * 60 * 9;        // 9:00
    public static final int WORKDAY_CHECK_LIMIT = 60 * 60 * 12;  //12:00


    public static int TIMEOOUT_UPDATE_FIELD_LIST = 60;



    /**
     * Returns true only for 1 (not filled), 4 (in process) and 9 (editing). Filled, checked,
     * accepted, rejected and any unknown value all give false.
     */
    public static boolean isCheckStatus(int status) {
        switch (status) {
            case Constants.STATUS_ID_NO_FILLED:
            case Constants.STATUS_ID_IN_PROCESS:
            case Constants.STATUS_ID_EDITING:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for 1 and -2; for example, FORMTYPES_TABLE_ROW_HEADER (2) gives false.
     */
    public static boolean isHeaderFormType(int formType){
        switch (formType){
            case FORMTYPES_TABLE_HEADER:
            case FORMTYPES_DYNAMIC_TABLE_HEADER:
                return true;
        }
        return false;
    }

    /**
     * Covers PROJECT_ROLE_CLIENT (7) and all seven client-manager roles (8 and 12 to 17); unlike
     * isClientManager, it includes the plain client role.
     */
    public static boolean isClient(int userRole){
        switch (userRole){
            case PROJECT_ROLE_CLIENT:
            case PROJECT_ROLE_CLIENT_MANAGER:
            case PROJECT_ROLE_CLIENT_MANAGER_2:
            case PROJECT_ROLE_CLIENT_MANAGER_3:
            case PROJECT_ROLE_CLIENT_MANAGER_4:
            case PROJECT_ROLE_CLIENT_MANAGER_5:
            case PROJECT_ROLE_CLIENT_MANAGER_6:
            case PROJECT_ROLE_CLIENT_MANAGER_7:
                return true;
        }
        return false;
    }


    /**
     * Uses the same set as isClient without PROJECT_ROLE_CLIENT, so role 7 gives false here but
     * true in isClient.
     */
    public static boolean isClientManager(int userRole){
        switch (userRole){
            case PROJECT_ROLE_CLIENT_MANAGER:
            case PROJECT_ROLE_CLIENT_MANAGER_2:
            case PROJECT_ROLE_CLIENT_MANAGER_3:
            case PROJECT_ROLE_CLIENT_MANAGER_4:
            case PROJECT_ROLE_CLIENT_MANAGER_5:
            case PROJECT_ROLE_CLIENT_MANAGER_6:
            case PROJECT_ROLE_CLIENT_MANAGER_7:
                return true;
        }
        return false;
    }


    /**
     * True only for 1, 2, 3, 10 and 11. Both the explicit false cases and the default return
     * false, so role 4, the unnamed 9 and any unknown value all give false alike.
     */
    public static boolean isManagerRole(int userRole) {
        switch (userRole) {
            case PROJECT_ROLE_PROJECT_MANAGER:
            case PROJECT_ROLE_COORDINATOR:
            case PROJECT_ROLE_SUPERVISOR:
            case PROJECT_ROLE_SUPERVISOR_ASSISTANT:
            case PROJECT_ROLE_REGIONAL_MANAGER:
                return true;

            case PROJECT_ROLE_SENIOR_CONTROLLER:
            case PROJECT_ROLE_SENIOR_QUALITY_CONTROLLER:
            case PROJECT_ROLE_SENIOR_MERCHANDISER:
            case PROJECT_ROLE_CLIENT:
            case PROJECT_ROLE_CLIENT_MANAGER:
            case PROJECT_ROLE_CLIENT_MANAGER_2:
            case PROJECT_ROLE_CLIENT_MANAGER_3:
            case PROJECT_ROLE_CLIENT_MANAGER_4:
            case PROJECT_ROLE_CLIENT_MANAGER_5:
            case PROJECT_ROLE_CLIENT_MANAGER_6:
            case PROJECT_ROLE_CLIENT_MANAGER_7:
                return false;
        }
        return false;
    }


    /**
     * The exact negation of isClientManager: false for 8 and 12 to 17, and true for every other
     * value, including client (7), the manager roles and unknown roles.
     */
    public static boolean isRoleNotClientManager(int userRole){
        switch (userRole){
            case PROJECT_ROLE_CLIENT_MANAGER:
            case PROJECT_ROLE_CLIENT_MANAGER_2:
            case PROJECT_ROLE_CLIENT_MANAGER_3:
            case PROJECT_ROLE_CLIENT_MANAGER_4:
            case PROJECT_ROLE_CLIENT_MANAGER_5:
            case PROJECT_ROLE_CLIENT_MANAGER_6:
            case PROJECT_ROLE_CLIENT_MANAGER_7:
                return false;
        }
        return true;
    }

    /**
     * The argument picks the second sentence: true gives "the last sync was not completed. The
     * user agreed to repeat the sync.", while false uses USER_REFUSED_SYNC instead. The Exception
     * is returned, not thrown.
     */
    public static Exception errorLastSync(boolean why){
        return new Exception(ERROR_LAST_SYNC.concat(" ").concat(why ? USER_AGREED_SYNC : USER_REFUSED_SYNC));
    }

    /**
     * Returns the absolute path of Context.getFilesDir(), the app's private internal storage
     * directory.
     */
    public static String smartCameraBasePatch(Context context){
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Appends "/optima/optima_guid/images" to that path with no trailing slash, giving for example
     * <filesDir>/optima/optima_guid/images. The path is only built here; it is not checked or
     * created.
     */
    public static String smartCameraFullPath(Context context){
        return smartCameraBasePatch(context) + "/" + Constants.SMART_CAMERA_PROJECT + "/" + Constants.SMART_CAMERA_GUID + "/images";
    }
}
