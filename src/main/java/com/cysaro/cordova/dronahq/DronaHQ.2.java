package com.cysaro.cordova.dronahq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.AboutUsActivity_New;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.FavouriteAppsActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.SearchAppsActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.activities.UserDetailsActivity;
import com.cysaro.dronalite.activities.UserListActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.ijp.R;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DronaHQ extends CordovaPlugin {
  private CallbackContext callbackContext ;

  private Context context ;

  /**
   * Set to true by icon launches that carry a payload. At the end of goToNextScreen it selects the
   * availability check and startActivityForResult instead of a plain startActivity.
   */
  private boolean isDeepingLinkingEnabled = false;

  //Send Error Callback
  public static void fnSendErrorCallback(int code, String message, CallbackContext callbackContext)
    throws JSONException{
      JSONObject error = new JSONObject();
      error.put("code",code);
      error.put("reason",message);
      callbackContext.error(error);
  }

  /**
   * Builds {"icons":[...]}. Visible action items come first, then visible root categories. A
   * folder becomes type "FOLDER" with its own "icons": visible sub-categories first, then visible
   * action buttons. "icons" is added last, so an exception leaves the returned object empty.
   */
  private JSONObject getHomeScreenJson(){
    JSONArray icons = new JSONArray();
    //Create a parent json object
    JSONObject jsonObject = new JSONObject();

    JSONObject jsonObj = null;
    try{
      //loop all root catefories
      for (int i = 0 ; i < AppSession.getInstance().getMetaVO().getActionarray().size();i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);
        // if category is hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          continue;
        }
        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {
          //put type
          jsonObj.put("type","FOLDER");
          //populate json from categoryVo
          populateJsonFromCategoryVo(categoryVO, jsonObj);
          // create one json array, to add folder inside sub-category or action button in that
          // corresponding folderJsonArray.
          JSONArray folderJsonArray = new JSONArray();
          ArrayList<CategoryVO> subCategories =
              AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryarray();
          // Add sub-categories into this folderJsonArray
          for (int j = 0; j < subCategories.size(); j++) {
            CategoryVO childCategory = subCategories.get(j);
            if (childCategory.getIsHidden() == 1) {
              continue;
            }
            JSONObject fjObj = new JSONObject();
            fjObj.put("type", childCategory.getType());
            populateJsonFromCategoryVo(childCategory,fjObj);
            // Only categories carry "new_content"; action buttons do not.
            fjObj.put("new_content",childCategory.isNewCatContent());
            folderJsonArray.put(fjObj);
          }
          // Add action-button into this folderJsonArray
          ArrayList<CategoryVO> actionButtons =
              AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          for (int s = 0; s < actionButtons.size(); s++) {
            CategoryVO actionButtonCategoryVO = actionButtons.get(s);
            if (actionButtonCategoryVO.getIsHidden() == 1) {
              continue;
            }
            JSONObject abjObj = new JSONObject();
            abjObj.put("type", actionButtonCategoryVO.getType());
            populateJsonFromCategoryVo(actionButtonCategoryVO,abjObj);
            folderJsonArray.put(abjObj);
          }
          //put folder into json array
          jsonObj.put("icons",folderJsonArray);
        } else {
          //put type
          jsonObj.put("type",categoryVO.getType());
          //populate json from categoryVo
          populateJsonFromCategoryVo(categoryVO, jsonObj);
        }
        // now add into array of all
        icons.put(jsonObj);
      }

      //Add a new json object and loop all root categories
      for (int i = 0 ; i < AppSession.getInstance().getMetaVO().getCategoryarray().size();i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getCategoryarray().get(i);
        // if category is hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          continue;
        }
        // populate json
        jsonObj.put("type",categoryVO.getType());
        populateJsonFromCategoryVo(categoryVO, jsonObj);
        jsonObj.put("new_content",categoryVO.isNewCatContent());
        //add into global array
        icons.put(jsonObj);
      }
      // push it into parent json
      jsonObject.put("icons",icons);
      Utils.logMessage("e","getHomeScreenJsonReturn",jsonObject.toString());
    } catch (Exception ex) {
      Utils.logException(ex, "getHomeScreenJson", "DronaHQ");
    }
    return jsonObject;
  }

  /**
   * Walks only the action array. Entries that are hidden or have category id "0" are skipped.
   * Inside folders only "localview" children count, while at the root "internalview" also counts.
   * An app with size 0 or less is left out.
   */
  private JSONArray getInstalledMicroAppsJson() {
    JSONArray installedApps = new JSONArray();
    try {

      //get all root categories
      for (int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++){
        JSONObject jsonObject = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);

        if (categoryVO.getIsHidden() == 1 || categoryVO.getCategoryId().equals("0")) {
          continue;
        }
        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {

          ArrayList<CategoryVO> actionArray =
            AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          // loop through all sub- categories and add into json.
          for (int j =0 ; j < actionArray.size();j++){
            CategoryVO ca = actionArray.get(j);
            String type = ca.getDescription();
            if (type.equalsIgnoreCase("localview") && ca.getIsHidden()!=1 && Utils.freeSpaceBytes(ca)) {
              // Get size of micro-app
              double size = Utils.getCategorySize(context , ca, ca.getCategoryId(),"");
              if (size > 0) {
                // populate json
                populateInstalledAppsJsonFromCategoryVo(ca , jsonObject, type , size);
                // add object into installedApps.
                installedApps.put(jsonObject);
              }
            }
          }
        } else {
          String type = categoryVO.getDescription();
          if ((type.equalsIgnoreCase("localview")||
            type.equalsIgnoreCase("internalview")) &&
              Utils.freeSpaceBytes(categoryVO)) {
            // Get size of micro-app
            double size = Utils.getCategorySize(context , categoryVO, categoryVO.getCategoryId(),
              categoryVO.getFolderCatId());

            if (size > 0) {
              // populate json
              populateInstalledAppsJsonFromCategoryVo(categoryVO, jsonObject, type, size);
              // add object into installedApps.
              installedApps.put(jsonObject);
            }
          }
        }
      }
      Utils.logMessage("e","getInstalledMicroAppsJson",installedApps.toString());
    } catch (Exception ex ) {
      Utils.logException(ex, "getInstalledMicroAppsJson", "DronaHQ");
    }
    return installedApps;
  }

  /**
   * Builds {"icons":[...]} of hidden entries only. A folder's children are scanned even when the
   * folder is visible, and each hidden child carries "folder_id" of its folder. A hidden folder
   * itself is listed as "FOLDER" without nested icons. An exception leaves the object empty.
   */
  private JSONObject getHiddenIconsJson() {
    JSONArray icons = new JSONArray();
    //Create a parent json object
    JSONObject jsonObject = new JSONObject();
    try {

      JSONObject jsonObj;
      //loop all root catefories
      for (int i = 0; i < AppSession.getInstance().getMetaVO().getActionarray().size(); i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);

        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {
          // if parent category is hidden add into json-array
          if (categoryVO.getIsHidden() == 1) {
            //put type
            jsonObj.put("type", "FOLDER");
            //populate json from categoryVo
            populateJsonFromCategoryVo(categoryVO, jsonObj);
            // put into array
            icons.put(jsonObj);
          }
          ArrayList<CategoryVO> subCategories = AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryarray();
          // Add hidden sub-categories
          for (int j = 0; j < subCategories.size(); j++) {
            CategoryVO childCategory = subCategories.get(j);
            // if category is not hidden don't add into json.
            if (childCategory.getIsHidden() == 1) {
              jsonObj = new JSONObject();
              jsonObj.put("type", childCategory.getType());
              populateJsonFromCategoryVo(childCategory, jsonObj);
              jsonObj.put("new_content", childCategory.isNewCatContent());
              jsonObj.put("folder_id",categoryVO.getCategoryId());
              // now add into array of all
              icons.put(jsonObj);
            }
          }
          // Add hidden action-buttons
          ArrayList<CategoryVO> actionButtons = AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          for (int s = 0; s < actionButtons.size(); s++) {
            CategoryVO actionButtonCategoryVO = actionButtons.get(s);
            if (actionButtonCategoryVO.getIsHidden() == 1) {
              jsonObj = new JSONObject();
              jsonObj.put("type", actionButtonCategoryVO.getType());
              populateJsonFromCategoryVo(actionButtonCategoryVO, jsonObj);
              jsonObj.put("folder_id",categoryVO.getCategoryId());
              // now add into array of all
              icons.put(jsonObj);
            }
          }
        } else {
          // if category is not hidden don't add into json.
          if (categoryVO.getIsHidden() == 1) {
            //put type
            jsonObj.put("type", categoryVO.getType());
            //populate json from categoryVo
            populateJsonFromCategoryVo(categoryVO, jsonObj);
            // now add into array of all
            icons.put(jsonObj);
          }
        }
      }

      //Add a new json object and loop all root categories
      for (int i = 0; i < AppSession.getInstance().getMetaVO().getCategoryarray().size(); i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getCategoryarray().get(i);
        // if category is not hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          // populate json
          jsonObj.put("type", categoryVO.getType());
          populateJsonFromCategoryVo(categoryVO, jsonObj);
          jsonObj.put("new_content", categoryVO.isNewCatContent());
          //add into global array
          icons.put(jsonObj);
        }
      }
      // push it into parent json
      jsonObject.put("icons", icons);
      Utils.logMessage("e","getHiddenIconsJsonReturn",jsonObject.toString());
    } catch (Exception ex) {
      Utils.logException(ex, "getHiddenIconsJson", "DronaHQ");
    }
    return jsonObject;
  }

  /**
   * Returns app name, version, branding, inbox badge count and the app's display flags and
   * colours. The top bar text has its unicode escapes decoded. On an exception, keys already put
   * are returned as they are.
   */
  private JSONObject getappMeta(Context context) {
    JSONObject json = new JSONObject();
    try {
      json.put("app_name", context.getResources().getString(R.string.app_name));
      json.put("app_version", context.getResources().getString(R.string.version_name));
      AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
      //push branding
      JSONObject branding = new JSONObject();
      branding.put("topbar_text", Utils.decodeUnicodeEscapes(appVO.getTopBarText()));
      branding.put("topbar_logo", appVO.getTopBarIcon());
      //push banding into main
      json.put("branding", branding);
      json.put("inbox_badge", AppDatabase.getInstance().getUnreadCount());
      json.put("allow_social", appVO.isAllowSocial());
      json.put("allow_download", appVO.isAllowDownload());
      json.put("allow_profile", appVO.isAllowProfile());
      json.put("header_color",appVO.getHeaderColor());
      json.put("header_style",appVO.getHeaderStyle());
      json.put("statusbar_color",appVO.getStatusbarColor());
      json.put("statusbar_style",appVO.getStatusbarStyle());
      json.put("status_app",appVO.isShowStatusApp());
      json.put("status_app_color",appVO.getStatusAppColor());
      Utils.logMessage("e", "App Meta Json", json.toString());
    } catch (Exception e) {
      Utils.logException(e, "getMeta", "DronaHq");
    }
    return json;
  }

  /**
   * Types are dispatched ignoring case, except "recommend" and "favourite", which must match
   * exactly. Id, fromId, folderId and payload mean different things per type. For example, fromId
   * is a content type for "content" and "action" or "category" for "icon".
   */
  private void goToNextScreen(final Activity activity, String type, String id, String fromId,
                              String folderId, String payload) {
    Intent intent = new Intent();
    // Get data from params and go to next screen
    //Inbox
    if (type.equalsIgnoreCase("inbox")) {
      //to set the filter toolbar title when category selected
      AppSession.getInstance().setCategoryFilter("");
      AppSession.getInstance().setFromInbox(true);
      AppSession.getInstance().setFilterApplied(false);
      intent = new Intent(activity, ListActivity.class);
      intent.putExtra("isInbox", true);
      // The inbox badge is cleared both in the database and on the launcher icon before the list
      // opens.
      AppDatabase.getInstance().clearInboxBadge();
      AppDatabase.getInstance().refreshInbox();
      NotificationHelper.clearAppIconBadge(activity);
    }//Catalogue
    else if (type.equalsIgnoreCase("Catalogue")) {
      Utils.isRefreshing = true;
      CatalogueData.getInstance().setId(id);
      CatalogueData.getInstance().setType(fromId);
      CatalogueData.getInstance().setFolderId(folderId);

      ArrayList<CategoryVO> mainarray = AppSession.getInstance().getMetaVO()
              .getCategoryarray();
      ArrayList<CategoryVO> actionarray = AppSession
              .getInstance().getMetaVO().getActionarray();
      // A folder id other than null, "" or "0" switches the catalogue lookup to that folder's own
      // arrays. The loop has no break, so the last folder with that id wins.
      if (folderId != null && !folderId.equals("0") && !folderId.equals("")) {
        for (CategoryVO categoryVO : actionarray) {
          if (categoryVO.getCategoryId().equals(folderId)){
            mainarray = categoryVO.getCategoryarray();
            actionarray = categoryVO.getActionarray();
          }
        }
      }
      // fromId was stored as the catalogue type. "c" searches categories and "a" searches action
      // items; any other value searches nothing.
      if (CatalogueData.getInstance().getType().equalsIgnoreCase("c")) {
        checkForCatalogueId(mainarray, CatalogueData.getInstance());
      } else if (CatalogueData.getInstance().getType().equalsIgnoreCase("a")) {
        checkForCatalogueId(actionarray, CatalogueData.getInstance());
      }
      // Only the home screen can show the catalogue banner
      if (activity.getClass().getName().equals(HomePackageActivity.class.getName())) {
        // The fragment change is posted to the UI thread because this code is not assumed to run
        // on it.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromGrid", true);
            String url = "file:///android_asset/appcatalogue/index.html";
            bundle.putString("url", url);
            HomePackageActivity homePackageActivity =
              (HomePackageActivity) activity;
            homePackageActivity.showBannerFragment(bundle);
          }
        });
      }
    }
    //Bookmarks
    else if (type.equalsIgnoreCase("bookmarks")) {
      //to set the filter toolbar title when category selected
      AppSession.getInstance().setCategoryFilter("bookmarked");
      AppSession.getInstance().setFilterApplied(false);
      Bundle bundle = new Bundle();
      bundle.putString("type", "bookmarked");
      intent = new Intent(activity, ListActivity.class);
      intent.putExtra("bundle", bundle);
    }
    //Download
    else if (type.equalsIgnoreCase("downloads")) {
      Bundle bundle = new Bundle();
      bundle.putString("type", "download");
      bundle.putString("type", "download");
      intent = new Intent(activity, DownloadManagerActivity.class);
      intent.putExtra("bundle", bundle);
    }
    //Settings
    else if (type.equalsIgnoreCase("setting")) {
      intent = new Intent(activity, SettingsActivity_New.class);
    }
    //About
    else if (type.equalsIgnoreCase("about")) {
      intent = new Intent(activity, AboutUsActivity_New.class);
    }
    //Search
    else if (type.equalsIgnoreCase("search")) {
      intent = new Intent(activity, SearchAppsActivity.class);
    }
    //logout
    else if (type.equalsIgnoreCase("logout")) {
      // Logout runs on the UI thread of the Cordova activity, not the activity passed in.
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Utils.logOutUser(activity, false);
        }
      });
    }
    //support
    else if (type.equalsIgnoreCase("support")){
      intent = new Intent(activity , ActionButtonWebview.class);
      AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
      if (appVO.getSupportUrl() != null && !appVO.getSupportUrl().isEmpty()) {
        intent.putExtra("url",appVO.getSupportUrl());
      } else {
        // Used when the configured support URL is null or empty.
        intent.putExtra("url", "https://helpdesk.example/newticket");
      }
      intent.putExtra("title", activity.getResources().getString(R.string.support));
      intent.putExtra("actionbuttonscreentype", 3);
      intent.putExtra("tnc", true);
    }
    //UserDetailsActivity
    else if (type.equalsIgnoreCase("userProfile")) {
      intent = new Intent(activity, UserDetailsActivity.class);
      intent.putExtra("openByUser", true);
    }
    //Content view
    else if (type.equalsIgnoreCase("content")){
      DataVO dataVo = new DataVO();
      dataVo.setCid(id);
      dataVo.setType(fromId);
      // Only a "text" content with a non-empty payload gets app fields. On Android, getString
      // returns a JSON null as the text "null", which is why that text is treated as absent below.
      if(fromId.equalsIgnoreCase("text")){
        if (payload!=null && !payload.isEmpty()) {
          JSONObject payloadJson;
          try {

            payloadJson = new JSONObject(payload);
            String appid = payloadJson.getString("app_id");
            if (appid != null && !appid.isEmpty() && !appid.equals("null")) {
              dataVo.setAppId(payloadJson.getString("app_id"));
              dataVo.setTextSubtype("app_noti");
              // getString throws when "noti_id" is missing. In that case the app id and the
              // "app_noti" subtype are already set but the notification id is not, and the catch
              // below keeps that partial DataVO.
              dataVo.setNotiId(payloadJson.getString("noti_id"));
            }
          } catch (JSONException exception) {
            exception.printStackTrace();
          }
        }
      }
      AppSession.getInstance().setCurrentData(dataVo);
      SharedPreferences sharedPreferences =
              activity.getSharedPreferences("cidInfoPref",
                      Context.MODE_PRIVATE);
      Utils.saveCidInfo(activity, sharedPreferences, dataVo.getCid(), "",
              0, null);
      Utils.openContentOnClick(null, dataVo, 0, activity, true);
    }
    //Recommend apps
    else if (type.equals("recommend")) {
      // This branch uses the context field, which must be an Activity for the transition cast to
      // work. The loading flag is set only after the start call.
      Intent i = new Intent(context, UserListActivity.class);
      i.putExtra("ContentId", id);
      context.startActivity(i);
      ((Activity)context).overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
      UserListActivity.isLoadingActive = true;
    } else if (type.equalsIgnoreCase("icon")) {
      // Check if type is action-button
      if (fromId.equalsIgnoreCase("action")) {
        // Go to ActionButtonWebview.class
        intent = new Intent(activity, ActionButtonWebview.class);
        // If not status-app, find the action button; otherwise open status-app screen
        if (!id.equalsIgnoreCase("openStatusApp")&&!id.equals("0")) {
          // get action-array
          ArrayList<CategoryVO> actionArray = AppSession.getInstance().getMetaVO().getActionarray();
          // find it or equals to given catId
          CategoryVO categoryVO = null;
          // The lookup runs in two passes. The first searches root action items, skipping folders.
          // The second searches only the action array of the folder whose id equals folderId.
          boolean isCategoryNotFound = true;
          // first check in root actionArray
          for (int j = 0; j < actionArray.size(); j++) {
            // If the action item is folder, exclude
            boolean isParentActionFolder =
              actionArray.get(j).getDescription().equalsIgnoreCase("folderview");
            // At the root the id is matched ignoring case, but inside a folder the match below is
            // case-sensitive.
            if (actionArray.get(j).getCategoryId().equalsIgnoreCase(id) && !isParentActionFolder) {
              isCategoryNotFound = false;
              categoryVO = actionArray.get(j);
              break;
            }
          }
          // now find into action array of the given folder.
          if (isCategoryNotFound) {
            for (int k =0 ;k < actionArray.size();k++){
              CategoryVO cVo = actionArray.get(k);
              // if category is folder, then loop into all sub-item
              if (cVo.getDescription().equalsIgnoreCase("folderview")) {
                if (cVo.getCategoryId().equals(folderId)) {
                  for (int nk =0 ; nk < cVo.getActionarray().size();nk++ ) {
                    if (cVo.getActionarray().get(nk).getCategoryId().equals(id)) {
                      categoryVO = cVo.getActionarray().get(nk);
                      break;
                    }
                  }

                }

              }
            }
          }
          // If categoryVo is no null and populate other fields.
          if (categoryVO != null) {
            if (categoryVO.getCategoryId() != null && !categoryVO.getCategoryId().isEmpty()) {
              //add to shortcut manager
              addIconToShortcuts(categoryVO);
              // The plugin callback is answered here, before the screen opens. An empty category
              // id reports error "0", but the intent is still built and started.
              callbackContext.success();
            } else {
              callbackContext.error("0");
            }
            intent.putExtra("title", Utils.decodeUnicodeEscapes(categoryVO.getName()));
            intent.putExtra("isOpenInBrowser", false);

            if (categoryVO.getDescription().equalsIgnoreCase("localview")) {
              intent.putExtra("isLocalView", true);
            } else if (categoryVO.getDescription().equalsIgnoreCase("nativeview")) {
              String packageName = categoryVO.getPackageId();
              // Check if package name is not null and not empty.
              if (packageName != null && !packageName.isEmpty()) {
                Intent launchNativeIntent =
                  context.getPackageManager().getLaunchIntentForPackage(packageName);
                // A null launch intent means the package is not installed, so setNativeIntent
                // builds the fallback. Access and time spent are reported only when the installed
                // app is launched directly.
                if (launchNativeIntent == null) {
                  intent = setNativeIntent(categoryVO, activity);
                } else {
                  intent = launchNativeIntent;
                  Utils.startContentDownloadTask(context,
                    "categoryAccessed", "",
                    "GetCategoryContent.aspx", 9078, "0", id);
                  Utils.sendTimeSpent(context, 0L, categoryVO.getCategoryId(),
                    categoryVO, "actionButton");
                }
              } else {
                intent = setNativeIntent(categoryVO, activity);
              }

            }
            // If the action-item is comes from folder-view, then set folder-id
            // Otherwise just send action id.
            if (folderId != null && !folderId.isEmpty() && !folderId.equals("0") ) {
              intent.putExtra("catId", folderId);
              intent.putExtra("folderCategoryId",id);
            } else {
              intent.putExtra("catId", id);
            }
            // Passing true marks an action item and false marks a category (see the category
            // branch).
            toggleNewTags(categoryVO,true);
          }
          // set type of micro-app
          if (payload!=null && !payload.isEmpty()) {
            isDeepingLinkingEnabled = true;
            intent.
              putExtra("actionbuttonscreentype", 4);
          } else {
            intent.
              putExtra("actionbuttonscreentype", 2);
          }
        } else {
          // status-app.
          intent .putExtra("actionbuttonscreentype", 5);
          // If deep-linking is enabled
          if ( payload!=null && !payload.isEmpty()) {
            isDeepingLinkingEnabled = true;
          }
          Utils.putCategoryExtrasByCode(intent ,"statusview",5,false);

        }
      } else if (fromId.equalsIgnoreCase("category")) {
        // category-view
        // first get MetaVO
        MetaVO metaVO = AppSession.getInstance().getMetaVO();
        //Then loop through root category array.
        ArrayList<CategoryVO> rootCategoryArray = metaVO.getCategoryarray();
        CategoryVO categoryVO = null;
        boolean isCategoryNotFound= true;
        // Root categories are matched ignoring case. If none matches, sub-categories of every
        // folder are searched case-sensitively, and folderId is not used. The inner break leaves
        // only one folder, so a match in a later folder replaces an earlier one.
        for (int i=0;i < rootCategoryArray.size();i++) {
          if (rootCategoryArray.get(i).getCategoryId().equalsIgnoreCase(id)) {
            categoryVO = rootCategoryArray.get(i);
            isCategoryNotFound = false;
            break;
          }
        }
        // if category is not found , find the id inside folder.
        if (isCategoryNotFound) {
          // get inside categorys folder
          ArrayList<CategoryVO> actionCategoryArray = metaVO.getActionarray();
          // Check its a folder
          for (int i=0 ; i < actionCategoryArray.size();i++) {
            // get it
            CategoryVO cVO = actionCategoryArray.get(i);
            if (cVO.getDescription().equalsIgnoreCase("folderview")) {
              // get the sub-categoryArray
              ArrayList<CategoryVO> categoryVOS =  cVO.getCategoryarray();
              for (int j = 0;j < categoryVOS.size();j++){
                if (categoryVOS.get(j).getCategoryId().equals(id)) {
                  categoryVO = categoryVOS.get(j);
                  break;
                }
              }
            }
          }

        }
        if (categoryVO != null) {
          addIconToShortcuts(categoryVO);
          AppSession.getInstance().setCategoryFilter(categoryVO.getName());
          intent = new Intent(activity, ListActivity.class);
          intent.putExtra("categoryname", Utils.decodeUnicodeEscapes(categoryVO.getName()));
          intent.putExtra("categoryid", categoryVO.getCategoryId());
          intent.putExtra("categorydesc", Utils.decodeUnicodeEscapes(categoryVO.getDescription()));
          toggleNewTags(categoryVO,false);
        }
      }
    } else if (type.equals("favourite")){
      intent = new Intent(activity,FavouriteAppsActivity.class);
    }
    // Content is opened by openContentOnClick above, so no activity is started for it here. Every
    // other type ends by starting the intent built in its branch.
    if (!type.equalsIgnoreCase("content")) {
      if (isDeepingLinkingEnabled) {
        // Deep-linked launches are checked against the available micro-apps first. A match starts
        // with request code 4000 so the result comes back to this activity. Otherwise a toast is
        // shown on the UI thread.
        boolean isAppFound = isMicroAppOfSameEnvAvailable(id, intent, payload);
        if (isAppFound) {
          activity.startActivityForResult(intent, 4000, null);
        } else {
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, R.string.app_not_available, Toast.LENGTH_SHORT).show();
              Utils.logMessage("e", "Environment not found ", "No MicroApp Available");
            }
          });
        }
      } else {
        activity.startActivity(intent);
      }
    }
  }
}
