package app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.TypedValue;

import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.ContentVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.UpgradeVo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.data.AppDatabase;
import app.download.UploadManager;

/**
 * In-memory state of the running app: the session meta, the user and device keys, the content
 * being shown, list modes, one-shot UI flags and the upload queue. Only the device key is
 * persisted; everything else lives as long as the process.
 */
public class AppSession {

    private static final String DEVICE_PREFS = "device_info_pref";
    private static final String KEY_DEVICE_ID = "device_id";

    private static AppSession instance;

    // session data
    private MetaVO metaVO;
    private MetaVO migrationInfo;
    private String deviceKey;
    private String deviceId;
    private String userId;
    private String userToken;
    private String encryptedUid;
    private String channelId;
    private String syncToken;
    private UpgradeVo upgradeInfo = new UpgradeVo();
    private final ServerConfig serverConfig = new ServerConfig();
    private final SharePayload sharePayload = new SharePayload();
    private final UploadQueue uploadQueue = new UploadQueue();
    private String uniqueSuffix;
    private String densityBucket = "";

    // content and lists
    private final ContentVO dataStore = new ContentVO();
    private DataVO currentContent;
    private DataVO flashData;
    private String currentCid = "";
    private String pendingCid = "";
    private Object pendingTarget;
    private LinkedList<DataVO> currentList;
    private ArrayList<CategoryVO> allCategories = new ArrayList<>();
    private ArrayList<CategoryVO> mergedCategories = new ArrayList<>();
    private String currentCategory = "";
    private String currentSection = "";
    private String currentEnvironment = "";
    private String filterType = "";
    private final List<String> pendingDownloads = new ArrayList<>();
    private final List<Activity> downloadDialogs = new ArrayList<>();
    private final List<Activity> reminderDialogs = new ArrayList<>();
    private final List<Activity> tagDialogs = new ArrayList<>();
    private WeakReference<Activity> currentActivity;

    // counters
    private int newContentCount;
    private int reminderCount;
    private int syncedContentCount;

    // state flags
    private boolean loggedIn;
    private boolean inboxMode;
    private boolean knowledgeBaseMode;
    private boolean appInForeground;
    private boolean appBlocked;
    // set when audio is started from a list so the detail screen picks it up; cleared once bound
    private boolean audioAutoStart;
    private boolean categoryRefreshNeeded;
    // the home grid of a new session is built on its first resume (GridActivity)
    private boolean refreshRequested = true;
    private boolean migrationRequested;
    private boolean skipContentFetch;
    private boolean webClipperAllowed = true;
    private boolean showTraining = true;
    private boolean trainingOverlayPending = true;
    private boolean categoryTrainingPending = true;
    private boolean inboxTrainingPending = true;
    // flags no screen sets; their values give the normal in-app behaviour
    private boolean accessAllowed = true;
    private boolean externalOpenAllowed = true;
    private boolean appTaskRunning = true;
    private boolean sameTaskLaunch = true;
    private boolean useNewTask = true;
    private boolean useNoHistory = true;
    private boolean accountDeactivated;
    private boolean licenseValid;
    private boolean autoRefreshEnabled;
    private boolean finishRequested;
    private boolean firstLaunch;
    private boolean gridLoaded;
    private boolean settingsOpen;
    // flags only written by the screens
    private boolean active;
    private boolean activityVisible;
    private boolean blockingDialogShown;
    private boolean deepLinkPending;
    private boolean favouritesSubmitted;
    private boolean filterApplied;
    private boolean forceUpgradePending;
    private boolean freshLogin;
    private boolean homeRefreshPending;
    private boolean homeReloadPending;
    private boolean launchedFromNotification;
    private boolean metaChanged;
    private boolean notificationOpen;
    private boolean notificationPage;
    private boolean openedFromDialog;
    private boolean openedFromDownloads;
    private boolean redirectPending;
    private boolean resumeAllowed;
    private boolean resumed;
    private boolean returnToHome;
    private boolean searchActive;
    private boolean sessionActive;
    private boolean sessionInvalid;
    private boolean sessionStarted;
    private boolean showcaseDone;
    private boolean showInstallPrompt;
    private boolean updateCheckRunning;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------
    // session meta
    // ---------------------------------------------------------------------------------------

    /** The session meta; loaded from the database the first time it is asked for. */
    public MetaVO getMetaVO() {
        if (metaVO == null) {
            metaVO = AppDatabase.getInstance().getMetaVO();
        }
        return metaVO;
    }

    public void setMetaInfo(MetaVO metaVO) {
        this.metaVO = metaVO;
    }

    public void setMigrationInfo(MetaVO migrationInfo) {
        this.migrationInfo = migrationInfo;
    }

    public boolean isMetaLoaded() {
        return getMetaVO() != null;
    }

    public boolean isDataReady() {
        return getMetaVO() != null;
    }

    /** Community (social) features follow the app meta's allow-social setting. */
    public boolean isCommunityEnabled() {
        MetaVO meta = getMetaVO();
        return meta != null && meta.getApplicationVO() != null && meta.getApplicationVO().isAllowSocial();
    }

    public UpgradeVo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(UpgradeVo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public SharePayload getSharePayload() {
        return sharePayload;
    }

    public UploadQueue getUploadQueue() {
        return uploadQueue;
    }

    // ---------------------------------------------------------------------------------------
    // device and user
    // ---------------------------------------------------------------------------------------

    /**
     * The key this installation is known by (user_id_table.device_id, settings_table, ...).
     * Created once from ANDROID_ID, or a random UUID when there is none, and kept in
     * SharedPreferences.
     */
    public String getDeviceId(Context context) {
        if (deviceKey == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
            String key = prefs.getString(KEY_DEVICE_ID, null);
            if (key == null || key.isEmpty()) {
                key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (key == null || key.isEmpty()) {
                    key = UUID.randomUUID().toString();
                }
                prefs.edit().putString(KEY_DEVICE_ID, key).apply();
            }
            deviceKey = key;
        }
        return deviceKey;
    }

    /** The device id stored for the user (AppDatabase.getDeviceId), as saved by saveDeviceId. */
    public String getDeviceId() {
        return deviceId;
    }

    public void saveDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Proxy settings are kept per device, under the same key as settings_table. */
    public String getSeamlessDataKey() {
        return deviceKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setEncryptedUid(String encryptedUid) {
        this.encryptedUid = encryptedUid;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    /** A random suffix fixed for this session (used in upload ids). */
    public String getUniqueSuffix() {
        if (uniqueSuffix == null) {
            uniqueSuffix = UUID.randomUUID().toString().replace("-", "");
        }
        return uniqueSuffix;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isAccountDeactivated() {
        return accountDeactivated;
    }

    /** Nothing in the app confirms a licence, so it is not taken as valid. */
    public boolean isLicenseValid() {
        return licenseValid;
    }

    // ---------------------------------------------------------------------------------------
    // screen, sizes
    // ---------------------------------------------------------------------------------------

    public String getScreenDensity() {
        return densityBucket;
    }

    public void setDensityBucket(String densityBucket) {
        this.densityBucket = densityBucket;
    }

    public boolean isTabletMode() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Header text size in px. */
    public float getHeaderTextSize() {
        return sp(18);
    }

    /** Body text size in px. */
    public float getContentTextSize() {
        return sp(14);
    }

    /** Small text size in px. */
    public float getTextSize() {
        return sp(12);
    }

    /** Side-menu icon size in px. */
    public int getIconSize() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                Resources.getSystem().getDisplayMetrics());
    }

    public int getMenuIconSize() {
        return getIconSize();
    }

    private static float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, Resources.getSystem().getDisplayMetrics());
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public List<Activity> getDownloadDialogs() {
        return downloadDialogs;
    }

    public List<Activity> getReminderDialogs() {
        return reminderDialogs;
    }

    public List<Activity> getTagDialogs() {
        return tagDialogs;
    }

    // ---------------------------------------------------------------------------------------
    // content
    // ---------------------------------------------------------------------------------------

    public ContentVO getDataStore() {
        return dataStore;
    }

    public DataVO getCurrentContent() {
        return currentContent;
    }

    public void setCurrentData(DataVO currentContent) {
        this.currentContent = currentContent;
    }

    public String getCurrentCid() {
        return currentCid;
    }

    public void setCurrentCid(String currentCid) {
        this.currentCid = currentCid;
    }

    public void setPendingCid(String pendingCid) {
        this.pendingCid = pendingCid;
    }

    public void setPendingTarget(Object pendingTarget) {
        this.pendingTarget = pendingTarget;
    }

    /** The list the current content was opened from. */
    public void setCurrentList(LinkedList<DataVO> currentList) {
        this.currentList = currentList;
    }

    public LinkedList<DataVO> getOrigin() {
        return currentList;
    }

    public LinkedList<DataVO> getPlayerState() {
        return currentList;
    }

    public LinkedList<DataVO> getSessionToken() {
        return currentList;
    }

    /** The newest item the content poll brought (shown as the flash message). */
    public DataVO getFlashData() {
        return flashData;
    }

    public void setLatestContent(DataVO flashData) {
        this.flashData = flashData;
    }

    public List<String> getPendingDownloads() {
        return pendingDownloads;
    }

    public boolean isAccessAllowed() {
        return accessAllowed;
    }

    public boolean isExternalOpenAllowed() {
        return externalOpenAllowed;
    }

    public boolean shouldSkipContentFetch() {
        return skipContentFetch;
    }

    public void setSkipContentFetch(boolean skipContentFetch) {
        this.skipContentFetch = skipContentFetch;
    }

    // ---------------------------------------------------------------------------------------
    // categories and list modes
    // ---------------------------------------------------------------------------------------

    public ArrayList<CategoryVO> getAllCategories() {
        return allCategories;
    }

    public void setCategories(ArrayList<CategoryVO> allCategories) {
        this.allCategories = allCategories;
    }

    /** The local copy of the home items: the list the favourites grid toggles (getAllCategories). */
    public ArrayList<CategoryVO> getLocalCategories() {
        return allCategories;
    }

    public void setLocalCategories(ArrayList<CategoryVO> localCategories) {
        this.allCategories = localCategories;
    }

    public ArrayList<CategoryVO> getMergedCategories() {
        return mergedCategories;
    }

    public void setMergedCategories(ArrayList<CategoryVO> mergedCategories) {
        this.mergedCategories = mergedCategories;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    /** Opens a category list ("bookmarked" for bookmarks); a named list is not the inbox. */
    public void selectCategory(String name) {
        currentCategory = name;
        if (name != null && !name.isEmpty()) {
            inboxMode = false;
        }
    }

    public void setCategoryFilter(String name) {
        selectCategory(name);
    }

    public void setListType(String name) {
        selectCategory(name);
    }

    public boolean isInboxMode() {
        return inboxMode;
    }

    public void setInboxOpen(boolean inboxMode) {
        this.inboxMode = inboxMode;
    }

    public void setFromInbox(boolean inboxMode) {
        this.inboxMode = inboxMode;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(String currentSection) {
        this.currentSection = currentSection;
    }

    public String getCurrentEnvironment() {
        return currentEnvironment;
    }

    public void setCurrentEnv(String currentEnvironment) {
        this.currentEnvironment = currentEnvironment;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public boolean isKnowledgeBaseMode() {
        return knowledgeBaseMode;
    }

    public void setKnowledgeBaseMode(boolean knowledgeBaseMode) {
        this.knowledgeBaseMode = knowledgeBaseMode;
    }

    public boolean isCategoryRefreshNeeded() {
        return categoryRefreshNeeded;
    }

    public void setCategoryRefreshNeeded(boolean categoryRefreshNeeded) {
        this.categoryRefreshNeeded = categoryRefreshNeeded;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }

    public boolean isMigrationRequested() {
        return migrationRequested;
    }

    public void setMigrationRequested(boolean migrationRequested) {
        this.migrationRequested = migrationRequested;
    }

    public boolean isWebClipperAllowed() {
        return webClipperAllowed;
    }

    public void setWebClipperEnabled(boolean webClipperAllowed) {
        this.webClipperAllowed = webClipperAllowed;
    }

    // ---------------------------------------------------------------------------------------
    // training overlays (shown until dismissed with "Got it")
    // ---------------------------------------------------------------------------------------

    public boolean shouldShowTraining() {
        return showTraining;
    }

    public void setTrainingShown(boolean showTraining) {
        this.showTraining = showTraining;
    }

    public boolean isTrainingOverlayPending() {
        return trainingOverlayPending;
    }

    public void setTrainingOverlayPending(boolean trainingOverlayPending) {
        this.trainingOverlayPending = trainingOverlayPending;
    }

    public boolean isTrainingPendingForCategory() {
        return categoryTrainingPending;
    }

    public boolean isSocialModeActive() {
        return categoryTrainingPending;
    }

    public void setCategoryTrainingShown(boolean categoryTrainingPending) {
        this.categoryTrainingPending = categoryTrainingPending;
    }

    public void setCategoryVisible(boolean categoryTrainingPending) {
        this.categoryTrainingPending = categoryTrainingPending;
    }

    public boolean isTrainingPendingForInbox() {
        return inboxTrainingPending;
    }

    public boolean isFeedModeActive() {
        return inboxTrainingPending;
    }

    public void setInboxTrainingShown(boolean inboxTrainingPending) {
        this.inboxTrainingPending = inboxTrainingPending;
    }

    public void setInboxVisible(boolean inboxTrainingPending) {
        this.inboxTrainingPending = inboxTrainingPending;
    }

    // ---------------------------------------------------------------------------------------
    // app and media state
    // ---------------------------------------------------------------------------------------

    public boolean isAppInForeground() {
        return appInForeground;
    }

    public boolean isInBackground() {
        return !appInForeground;
    }

    public void setAppInForeground(boolean appInForeground) {
        this.appInForeground = appInForeground;
    }

    public boolean isAppBlocked() {
        return appBlocked;
    }

    public void setAppBlocked(boolean appBlocked) {
        this.appBlocked = appBlocked;
    }

    public boolean isAudioPlaying() {
        return audioAutoStart;
    }

    public boolean isPlaybackActive() {
        return audioAutoStart;
    }

    public void setMediaActive(boolean audioAutoStart) {
        this.audioAutoStart = audioAutoStart;
    }

    public void setAudioAutoStart(boolean audioAutoStart) {
        this.audioAutoStart = audioAutoStart;
    }

    public void setRebindRequired(boolean audioAutoStart) {
        this.audioAutoStart = audioAutoStart;
    }

    public void setPlaybackActive(boolean audioAutoStart) {
        this.audioAutoStart = audioAutoStart;
    }

    public boolean isAppTaskRunning() {
        return appTaskRunning;
    }

    public boolean isSameTaskLaunch() {
        return sameTaskLaunch;
    }

    public boolean shouldUseNewTask() {
        return useNewTask;
    }

    public boolean shouldUseNoHistory() {
        return useNoHistory;
    }

    public boolean isAutoRefreshEnabled() {
        return autoRefreshEnabled;
    }

    public boolean isFinishRequested() {
        return finishRequested;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isGridLoaded() {
        return gridLoaded;
    }

    public boolean isSettingsOpen() {
        return settingsOpen;
    }

    public int getNewContentCount() {
        return newContentCount;
    }

    public void setNewContentCount(int newContentCount) {
        this.newContentCount = newContentCount;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(int reminderCount) {
        this.reminderCount = reminderCount;
    }

    public int getSyncedContentCount() {
        return syncedContentCount;
    }

    public void setSyncedContentCount(int syncedContentCount) {
        this.syncedContentCount = syncedContentCount;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActivityVisible(boolean activityVisible) {
        this.activityVisible = activityVisible;
    }

    public void setBlockingDialogShown(boolean blockingDialogShown) {
        this.blockingDialogShown = blockingDialogShown;
    }

    public void setDeepLinkPending(boolean deepLinkPending) {
        this.deepLinkPending = deepLinkPending;
    }

    public void setFavouritesSubmitted(boolean favouritesSubmitted) {
        this.favouritesSubmitted = favouritesSubmitted;
    }

    public void setFilterApplied(boolean filterApplied) {
        this.filterApplied = filterApplied;
    }

    /** Same role as setFilterApplied: a list opened from the home screen starts unfiltered. */
    public void setBookmarksOpen(boolean filterApplied) {
        this.filterApplied = filterApplied;
    }

    public void setForceUpgradePending(boolean forceUpgradePending) {
        this.forceUpgradePending = forceUpgradePending;
    }

    public void setFreshLogin(boolean freshLogin) {
        this.freshLogin = freshLogin;
    }

    public void setHomeRefreshPending(boolean homeRefreshPending) {
        this.homeRefreshPending = homeRefreshPending;
    }

    public void setHomeReloadPending(boolean homeReloadPending) {
        this.homeReloadPending = homeReloadPending;
    }

    public void setLaunchedFromNotification(boolean launchedFromNotification) {
        this.launchedFromNotification = launchedFromNotification;
    }

    public void setMetaChanged(boolean metaChanged) {
        this.metaChanged = metaChanged;
    }

    public void setNotificationOpen(boolean notificationOpen) {
        this.notificationOpen = notificationOpen;
    }

    public void setNotificationPage(boolean notificationPage) {
        this.notificationPage = notificationPage;
    }

    public void setOpenedFromDialog(boolean openedFromDialog) {
        this.openedFromDialog = openedFromDialog;
    }

    public void setOpenedFromDownloads(boolean openedFromDownloads) {
        this.openedFromDownloads = openedFromDownloads;
    }

    public void setRedirectPending(boolean redirectPending) {
        this.redirectPending = redirectPending;
    }

    public void setResumeAllowed(boolean resumeAllowed) {
        this.resumeAllowed = resumeAllowed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setReturnToHome(boolean returnToHome) {
        this.returnToHome = returnToHome;
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setSessionInvalid(boolean sessionInvalid) {
        this.sessionInvalid = sessionInvalid;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void setShowcaseDone(boolean showcaseDone) {
        this.showcaseDone = showcaseDone;
    }

    public void setShowInstallPrompt(boolean showInstallPrompt) {
        this.showInstallPrompt = showInstallPrompt;
    }

    public void setUpdateCheckRunning(boolean updateCheckRunning) {
        this.updateCheckRunning = updateCheckRunning;
    }

    // ---------------------------------------------------------------------------------------
    // nested types
    // ---------------------------------------------------------------------------------------

    /** Upload bookkeeping of UploadManager: tasks waiting (in order) and tasks running. */
    public static class UploadQueue {
        private final Map<String, AsyncTask> activeUploads = new HashMap<>();
        private final Map<String, UploadManager.UploadTask> queuedUploads = new LinkedHashMap<>();

        public Map<String, AsyncTask> getActiveUploads() {
            return activeUploads;
        }

        public Map<String, UploadManager.UploadTask> getQueuedUploads() {
            return queuedUploads;
        }

        public synchronized void addRunningTask(String key, UploadManager.UploadTask task) {
            activeUploads.put(key, task);
        }

        public synchronized void removeRunningTask(String key) {
            activeUploads.remove(key);
        }

        public synchronized int getRunningCount() {
            return activeUploads.size();
        }
    }

    /** Title and URL shared into the app, kept until the home screen handles them. */
    public static class SharePayload {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** Server configuration to post after sign-in; an empty URL means there is none. */
    public static class ServerConfig {
        private String url = "";

        public String getUrl() {
            return url;
        }
    }
}
