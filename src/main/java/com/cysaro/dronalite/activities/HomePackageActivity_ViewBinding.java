/*
 * Binds five views of the home screen layout to fields of HomePackageActivity with Butter Knife.
 * The constructor looks each one up by id under the given root view and checks the type of four of
 * them. A missing view makes the lookup throw instead of leaving the field null.
 */
package com.cysaro.dronalite.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import com.cysaro.ijp.R;

import butterknife.internal.Utils;

public class HomePackageActivity_ViewBinding implements Unbinder {
  /**
   * The view is the root that the lookups search, so the activity's layout must already be
   * inflated and must contain all five ids.
   */
  public HomePackageActivity_ViewBinding(HomePackageActivity activity, View view) {
    activity.webviewLayout = Utils.findRequiredViewAsType(view, R.id.webviewLayout, "field 'webviewLayout'", RelativeLayout.class);
    activity.homeFrame = Utils.findRequiredViewAsType(view, R.id.homeFrame, "field 'homeFrame'", FrameLayout.class);
    activity.homeContainerLayout = Utils.findRequiredView(view, R.id.homeContainerLayout, "field 'homeContainerLayout'");
    activity.bannerProgressBar = Utils.findRequiredViewAsType(view, R.id.banner_progress_bar, "field 'bannerProgressBar'", RelativeLayout.class);
    activity.statusBarGradientView = Utils.findRequiredViewAsType(view, R.id.status_bar_gradient_view, "field 'statusBarGradientView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
  }
}
