package dhq__.config;

import android.os.Environment;

/** Process-wide flags, storage paths and request codes. */
public class AppConfig {

    // Storage root; the app's files live under rootPath + "/dhq/...".
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Root of the exported log file (exportLogsDirectory + "/dhq/logs.txt").
    public static String exportLogsDirectory = rootPath;
    public static String supportUrl = "";
    public static String auditUrl = "";

    public static final CharSequence CHANNEL_NAME_PUSH = "Notifications";
    public static final CharSequence CHANNEL_NAME_DOWNLOAD = "Downloads";
    public static final CharSequence CHANNEL_NAME_SYNC = "Sync";

    // Tag keys of a FileDownloader task: the content id and its UploadRequest.
    public static final int BDT_KEY_CID = 1;
    public static final int BDT_KEY_OBJ = 2;

    public static final int REQUEST_CODE_PICK_IMAGE = 3001;
    public static final int REQUEST_CODE_PICK_VIDEO = 3002;
    public static final int REQUEST_CODE_PICK_FILE = 3003;
    public static final int REQUEST_CODE_IMAGE_ANNOTATION = 3004;

    public static boolean closeAppOnBack;
    public static boolean requiresLogin;
    public static boolean isRefreshTokenInProgress;
    public static boolean isMetaReady;
    public static boolean gridReady;
    public static boolean isContentReady;
    public static boolean isSplashShown;
    public static boolean autoLoginAllowed;
    public static boolean sessionActive;
    public static boolean pickerActive;
    public static boolean resumeWithData;
    public static boolean pendingActivityResult;
    public static boolean activityResultReceived;

    private static String activeCid;
    private static String flag;

    /** The content or micro app (id with environment) open at the moment. */
    public static String getCurrentCid() {
        return activeCid;
    }

    public static void setActiveCid(String cid) {
        activeCid = cid;
    }

    public static void setFlag(String value) {
        flag = value;
    }
}
