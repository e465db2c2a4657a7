// Stand-in for org.apache.cordova.CordovaInterface of the customised Apache Cordova host (no
// registry serves it): what the hosting Activity/Fragment offers to plugins, including the fork's
// status-bar methods.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    Activity getActivity();

    Context getContext();

    ExecutorService getThreadPool();

    Object onMessage(String id, Object data);

    boolean hasPermission(String permission);

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    void hideStatusBar();

    void showStatusBar();

    void resetStatusBarColor();

    void setStatusBarGradient(GradientDrawable gradientDrawable);
}
