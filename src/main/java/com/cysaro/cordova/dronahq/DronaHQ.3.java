package com.cysaro.cordova.dronahq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.recievers.CustomTabReceiver;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.ui.BannerFragment;
import app.tasks.ValueProvider;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import dhq__.customtabs.CustomTabsClient;
import dhq__.customtabs.CustomTabsIntent;
import dhq__.customtabs.CustomTabsServiceConnection;
import app.data.AppDatabase;
import dhq__.imaging.ImageLoader;
import dhq__.network.ApiRequestTask;
import app.net.ApiClient;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DronaHQ extends CordovaPlugin {

    private Context context;
    private CallbackContext callbackContext;
    private CustomTabsClient mClient;

    private ArrayList<CallbackContext> arrCallbackContextGPS = new ArrayList<CallbackContext>();

    /**
     * context must be an Activity, because it is cast for the transition and for finish.
     */
    private void gotoHomeScreen() {
        Intent homeIntent = null;
        if (ActivityHelper.isCustomHomeScreen(context))
            homeIntent = new Intent(context, CustomHomeScreenActivity.class);
        else
            homeIntent = new Intent(context, HomePackageActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing home instance and drops every activity
        // above it instead of stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        ((Activity) context).finish();
    }

     private void handleException(Exception e, String data) {
        Utils.logException(e, data, "DronaHQ-Cordova");
    }

    @SuppressWarnings("Since15")
    private boolean handleMedia(final org.json.JSONArray args) throws org.json.JSONException{
        try{
            final String mediaUrl = args.getString(0);
            String mediaType = args.getString(1);
            switch (mediaType) {
                case "URL":
                    final Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
                    intent.setData(android.net.Uri.parse(mediaUrl));
                    if(args.length()>2) {
                        String appFilter = args.optString(2);
                        boolean appFound = false;
                        if(appFilter!=null && !appFilter.isEmpty()) {
                            // Restrict the intent to the first installed app whose package or activity matches the filter
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            PackageManager pm = context.getPackageManager();
                            List<ResolveInfo> allApps = pm.queryIntentActivities(intent, 0);
                            if (!allApps.isEmpty()) {
                                for (ResolveInfo ri : allApps) {
                                    // Package and activity names are lowercased before matching
                                    // but the filter is not, so the filter can match only in its
                                    // lowercase form.
                                    if (ri.activityInfo.packageName.toLowerCase().contains(appFilter) || ri.activityInfo.name.toLowerCase().contains(appFilter)) {
                                        intent.setPackage(ri.activityInfo.packageName);
                                        appFound = true;
                                        break;
                                    }
                                }
                            }
                            if(!appFound) {
                                // No installed app matched the filter, so nothing is launched and
                                // false goes back to the caller.
                                return false;
                            }
                        }
                    }
                    cordova.getActivity().startActivity(intent);
                    break;
            }
            // Media types other than "URL" do nothing but still return true.
            return true;
        } catch (Exception e){
            Utils.logMessage("e", "DronaHQ", "handleMedia: ");
            throw e;
        }
    }

    /**
     * Returns true when the target may open in the current environment, after putting that
     * environment and the deep-link data on the intent. For "openStatusApp" this holds only when
     * no environment is set. An unknown category id gives false.
     */
    private boolean isMicroAppOfSameEnvAvailable(String catCode, Intent nextScreenIntent, String deepLinkingData){
        String envCurrent = AppSession.getInstance().getCurrentEnvironment();
        boolean isEnvChangeRequired=false;
        if(catCode.equalsIgnoreCase("openStatusApp")){
            if (envCurrent.equalsIgnoreCase("")) {
                nextScreenIntent.putExtra("envOfAlreadyRunningMicroApp", envCurrent);
                nextScreenIntent.putExtra("deepLinkingData", deepLinkingData);
                isEnvChangeRequired = true;
            }
        }
        else{
            CategoryVO currentCat = Utils.findCategoryById(catCode);
            ArrayList<String> envList = null;
            if (currentCat != null) {
                try{
                    envList= currentCat.getEnvList();
                } catch (Exception e){
                    Utils.logException(e, "gotonextscreen","");
                }
                // && binds tighter than ||, so an empty current environment matches even when the
                // category has no environment list.
                if (envList!=null && envList.contains(envCurrent) || envCurrent.equalsIgnoreCase("")) {
                    nextScreenIntent.putExtra("envOfAlreadyRunningMicroApp",envCurrent );
                    nextScreenIntent.putExtra("deepLinkingData", deepLinkingData);
                    isEnvChangeRequired=true;
                }
            }
        }
        return isEnvChangeRequired;
    }

    @SuppressLint("ResourceAsColor")
    private void openCustomBrowser(String fullUrl, String barColor, boolean animate, boolean share){
        CustomTabsIntent.Builder builder=new CustomTabsIntent.Builder();
        // Only the "#RRGGBB" form, such as "#1A2B3C", is parsed. Any other value, including
        // "#AARRGGBB", takes the fallback.
        if (barColor != null && !TextUtils.isEmpty(barColor)&&barColor.contains("#")&&barColor.length()==7)
            builder.setToolbarColor(Color.parseColor(barColor));
        else
            builder.setToolbarColor(R.color.colorPrimary);
        if(animate){
            builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
            builder.setExitAnimations(context,android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if(share) {
            Intent shareIntent = new Intent(context, CustomTabReceiver.class);
            shareIntent.putExtra("url_to_share", fullUrl);
            PendingIntent sharePendingIntent = PendingIntent.getBroadcast(context, 0, shareIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.addMenuItem(context.getResources().getString(R.string.share), sharePendingIntent);
        }
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                    Uri.parse("android-app://" + context.getPackageName()));
            // Prefer Chrome; fall back to any custom tabs provider if it is missing
            customTabsIntent.intent.setPackage("com.android.chrome");
            try {
                customTabsIntent.launchUrl(context, Uri.parse(fullUrl));
            } catch (ActivityNotFoundException e) {
                // Clearing the package lets the system pick any handler. If that launch also
                // fails, ActivityNotFoundException reaches the caller.
                customTabsIntent.intent.setPackage(null);
                customTabsIntent.launchUrl(context, Uri.parse(fullUrl));
            }
    }


    private void populateInstalledAppsJsonFromCategoryVo(CategoryVO cat, JSONObject catJson, String installType, double appSize) throws JSONException {
        catJson.put("id", cat.getCategoryId());
        catJson.put("title", cat.getName());
        catJson.put("display_order", cat.getDisplayIndex());
        catJson.put("icon_img", cat.getImageUrl());
        catJson.put("install_type", cat.getZipDownloadType());
        catJson.put("app_type", cat.getDescription());
        catJson.put("is_hidden", cat.getIsHidden());
        catJson.put("type", installType);
        catJson.put("app_size", appSize);
    }

    /**
     * is_installed is true only for "localview" apps that are installed.
     */
    private void populateJsonFromCategoryVo(CategoryVO cat, JSONObject catJson) throws JSONException {
        boolean isInstalled;
        catJson.put("id", cat.getCategoryId());
        catJson.put("title", cat.getName());
        catJson.put("dispay_order", cat.getDisplayIndex());
        catJson.put("icon_img", cat.getImageUrl());
        catJson.put("is_new", cat.isNewCategory());
        catJson.put("my_fav", cat.getMyFavorite());
        String  appType= cat.getDescription();
        if(Utils.isInstalled(cat) && appType.equalsIgnoreCase("localview")){
            isInstalled = true;
        }
        else
            isInstalled = false;
        catJson.put("app_type", appType);
        catJson.put("is_installed", isInstalled);
    }


    private void requestForInbox(String func, JSONArray args, final CallbackContext callbackContext) {
        try {
            final boolean isAvailable = Utils.isSeamlessDataAllowed(context);
            if (isAvailable) {

                // The arguments are, in order, inbox id, count, search text and filter type. A
                // missing one throws JSONException, which is only logged.
                String inboxId = args.get(0).toString();
                String inboxCount = args.get(1).toString();
                String searchText = args.get(2).toString();
                String filterType = args.get(3).toString();
                final JSONObject requestJson = new org.json.JSONObject();
                requestJson.put("inbox_id", inboxId);
                requestJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));
                requestJson.put("channel_id", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(context), context));
                requestJson.put("inbox_count", inboxCount);
                requestJson.put("filter_type", filterType);
                requestJson.put("search_text", searchText);
                CategoryVO category = BannerFragment.getCategory();
                ApiRequestTask mTask = new ApiRequestTask(context, callbackContext, category, func);
                String url = "https://api.inbox-service.example/interface/v3/ContentInbox.aspx";
                mTask.sendRequest(requestJson.toString(), url, "POST");
            } else {
                // Offline: answer with the locally stored inbox
                callbackContext.success(AppDatabase.getInstance().getOfflineInbox());
            }
        }catch (JSONException e)
        {
            Utils.logException(e, "requestForInbox", "DronaHQ");
        }
    }

    private void sendCallbackGPSTurnedOff(JSONObject gpsStatus) {

        try {
            gpsStatus.put("error_code", 2);
            gpsStatus.put("isGPSEnabled", false);

            // Every registered GPS callback receives the same status object, with error_code 2
            // marking GPS as turned off.
            for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
                arrCallbackContextGPS.get(i).error(gpsStatus);
            }

        } catch (JSONException e) {
            // A JSON error is reported to the plugin's current callback, not to the registered GPS
            // callbacks.
            callbackContext.error(-1);
            e.printStackTrace();
        }
    }

    private void sendCallbackGPSTurnedOn(JSONObject gpsStatus) {

        try {
            gpsStatus.put("isGPSEnabled", true);

            for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
                arrCallbackContextGPS.get(i).success(gpsStatus);
            }

        } catch (JSONException e) {
            callbackContext.error(-1);
            e.printStackTrace();
        }
    }

    private void sendCommunityRequest(final String func, final JSONArray args, final CallbackContext callbackContext) {
               final ValueProvider ValueExecutor = new ValueProvider(func, args, context, callbackContext);
               // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
               // AsyncTask's default serial executor.
               ValueExecutor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setBottomBar(JSONArray args, final CallbackContext callbackContext) {

        String color = null;
        try {
            // "FF" turns a six-digit hex color given without '#' into fully opaque ARGB, so
            // "1A2B3C" becomes "FF1A2B3C". A missing argument gives just "FF".
            color = "FF" + args.optString(1);
            if (Utils.setNavigationBarColor2((Activity) context, color))
                callbackContext.success();
            else
                callbackContext.error(-1);
        } catch (Exception e) {
            Utils.logException(e,"setBottomBarFn","DronaHQ");
            callbackContext.error(-1);
        }
    }

    @Deprecated
    private void setBottomBarColor(JSONArray args, final CallbackContext callbackContext) {

        String color = null;
        try {
            color = "FF" + args.getString(2);
            if (Utils.setNavigationBarColor2((Activity) context, color))
                callbackContext.success();
            else
                callbackContext.error(-1);
        } catch (JSONException e) {
            Utils.logException(e, "run", "DronaHQ");
            callbackContext.error(-1);
        }
    }

    private void setFavouriteIcons(final String func, final JSONArray args, final CallbackContext callbackContext) {

        String response = "";
        JSONObject favoriteJson = new org.json.JSONObject();
        try {
            favoriteJson.put("type", "setFavIcon");
            favoriteJson.put("data", args.getJSONObject(0));
        } catch (JSONException e) {
            Utils.logException(e,"setFavouriteIcons","DronaHQ");
            callbackContext.error("");
        }
        ApiClient mApiClient = new ApiClient(context);
        try {
            response = mApiClient.postRequest(favoriteJson.toString(), "AppCatalogue.aspx", 9090);
            JSONObject favReqObj = new org.json.JSONObject(response);
            // Local favourites change only when the server answers success "1". The raw response
            // is returned to JS either way.
            if (favReqObj.optString("success").equals("1") ) {
                // args[0] is read again as a string and parsed a second time to get the add and
                // remove lists.
                JSONObject favouriteData = new JSONObject(args.getString(0));
                JSONArray addIcons = favouriteData.getJSONArray("add_icons");
                JSONArray removeIcons = favouriteData.getJSONArray("remove_icons");
                Utils.updateCategoriesFromJson(addIcons, removeIcons);
            }
            callbackContext.success(response);
        } catch (JSONException e) {
            Utils.logException(e,"setFavouriteIcons","DronaHQ");
            callbackContext.error(response);
        }
    }

    private Intent setNativeIntent(final CategoryVO categoryVO, final Activity activity){
        AsyncTask.execute(new Runnable(){
            @Override
            public void run() {
                // Prefetches the app image at 300x300 off the calling thread. The intent is
                // returned without waiting for it.
                ImageLoader.with(activity).load(categoryVO.getImage_path()).into(300,300);
            }
        });
        Intent intent = new Intent(activity, NativeAppConnect.class);
        intent.putExtra("schemeUrl", categoryVO.getDesignation());
        intent.putExtra("dronaToNative", true);
        return intent;
    }

    //setStatusBar style

    private void setStatusBar(JSONArray args, final CallbackContext callbackContext) {

        try {
            String styleColor = null;
            String styleColorBottom = null;
            styleColor = "FF" + args.optString(1);
            styleColorBottom = "FF" + args.optString(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // args[1] is the start color and args[2] the optional end color, both six hex
                // digits without '#'. An empty args[1] removes the gradient.
                if (!args.optString(1).isEmpty()) {
                    if (!args.optString(2).isEmpty()) {
                        styleColorBottom = "FF" + args.optString(2);
                    }
                    // An invalid color leaves the current gradient in place, yet success is still
                    // reported.
                    if (ActivityHelper.isValidHexColor(styleColor) && ActivityHelper.isValidHexColor(styleColorBottom)) {
                        // Long.parseLong is needed because an opaque ARGB value such as "FF000000"
                        // is 4278190080, which is above Integer.MAX_VALUE, so Integer.parseInt
                        // would throw. The cast to int keeps the bit pattern and gives -16777216
                        // (0xFF000000).
                        int colors[] = {(int) Long.parseLong(styleColor, 16), (int) Long.parseLong(styleColorBottom, 16)};

                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        gradientDrawable.setCornerRadius(0f);

                        cordova.setStatusBarGradient(gradientDrawable);
                    }

                } else
                    cordova.setStatusBarGradient(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String statusBarTextColor = null;
                    Object value=  args.opt(3);
                    if (value !=null) {
                        // A truthy args[3] gives light text and anything else gives dark. With no
                        // args[3], the text style is left unchanged.
                        statusBarTextColor = Utils.parseBoolean(value).booleanValue() ? "LIGHT" : "DARK";
                        ActivityHelper.setStatusBarTextStyle((Activity) context, statusBarTextColor);
                    }
              }
                callbackContext.success();
            }
        }catch (Exception e) {
            Utils.logException(e,"setStatusBarFn","DronaHQ");
            callbackContext.error(-1);
        }
    }


    @Deprecated
    private void setStatusBarColor(JSONArray args, final CallbackContext callbackContext) {

        String styleColor = null;
        String styleColorBottom = null;
        try {
            styleColor = "FF" + args.getString(2);
            styleColorBottom = "FF" + args.getString(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!args.optString(2).isEmpty()) {
                    // In this older form, args[2] is the start color and args[1] says whether
                    // args[3] supplies the end color.
                    if (!args.getString(1).isEmpty() && Utils.parseBoolean(args.get(1)))
                        styleColorBottom = "FF" + args.getString(3);

                    if (ActivityHelper.isValidHexColor(styleColor) && ActivityHelper.isValidHexColor(styleColorBottom)) {

                        int colors[] = {(int) Long.parseLong(styleColor, 16), (int) Long.parseLong(styleColorBottom, 16)};

                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        gradientDrawable.setCornerRadius(0f);
                        cordova.setStatusBarGradient(gradientDrawable);
                    }
                } else
                    cordova.setStatusBarGradient(null);

                String statusBarTextColor = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Only pure black or pure white picks a text style. Any other color passes
                    // null.
                    if (styleColor.equalsIgnoreCase("FF000000"))
                        statusBarTextColor = "DARK";
                    else if (styleColor.equalsIgnoreCase("FFFFFFFF"))
                        statusBarTextColor = "LIGHT";
                    ActivityHelper.setStatusBarTextStyle((Activity) context, statusBarTextColor);
                }
                callbackContext.success();
            }
        } catch (JSONException e) {
            handleException(e, "setStatusBarColor");
            callbackContext.error(-1);
        }
    }


    private void toggleNewTags(CategoryVO category, boolean isAction)
    {
        try {
            // Does nothing unless the category still carries a "new" flag. Otherwise it clears
            // both flags and marks the category seen.
            if (category.isNewCategory() || category.isNewCatContent()) {
                    category.setNewCategory(false);
                    category.setNewCatContent(false);
                    category.setSeen(true);
                    ArrayList<CategoryVO> categoryVOs = null;
                    if (isAction)
                        categoryVOs = AppDatabase.getInstance().getMetaVO().getActionarray();
                     else
                        categoryVOs = AppDatabase.getInstance().getMetaVO().getCategoryarray();
                    int index = Utils.indexOfCategory(categoryVOs,category);
                    if (index != -1) {
                        // Replacing the entry at the same index keeps the category's position in
                        // the list.
                        categoryVOs.remove(index);
                        categoryVOs.add(index, category);
                        if (isAction)
                            AppSession.getInstance().getAllCategories().setActionarray(categoryVOs);
                         else
                            AppSession.getInstance().getAllCategories().setCategoryarray(categoryVOs);

                    Utils.saveMeta(context, AppSession.getInstance().getAllCategories());
                }
            }

        }catch (Exception me){

            Utils.logMessage("e", "toggleNewTags",me.getMessage());
        }

    }

    private void warmUpCustomBrowser(final CallbackContext callbackContext) {
        // Binds to the custom tabs service only once. Later calls reuse the connected client.
        if (mClient == null) {
            String packageName = Utils.getCustomTabsPackage(context);
            CustomTabsClient.bindCustomTabsService(context, packageName, new CustomTabsServiceConnection() {
                @Override
                public void onBindingDied(ComponentName name) {
                    mClient = null;
                    callbackContext.error(-1);
                }

                @Override
                public void onCustomTabsServiceConnected (ComponentName name, CustomTabsClient client){
                mClient = client;
                if (mClient != null) {
                    // Pre-warming
                    mClient.warmup(0L);
                    callbackContext.success();
                }
            }

                @Override
                public void onServiceDisconnected (ComponentName name){
                    mClient = null;
                    callbackContext.error(-1);
                }
            });
        } else {
            mClient.warmup(0L);
            callbackContext.success();
        }
    }


    /**
     * Stops at the first category whose id equals the catalogue data id.
     */
    public void checkForCatalogueId(ArrayList<CategoryVO> catalougeList, CatalogueData mCatalogueData) {
        for (int i = 0; i < catalougeList.size(); i++) {
            if (mCatalogueData.getId().equals(catalougeList.get(i).getCategoryId())) {
                setCatalogueData(mCatalogueData, catalougeList.get(i));
                break;
            }
        }
    }

}
