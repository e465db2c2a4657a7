/*
 * Connects the activity's annotated view fields to views in a given root view. The constructor
 * looks up each view by its resource id and assigns it, cast to the field's type, to the matching
 * field on the target. It runs when the activity calls ButterKnife.bind.
 */
package com.cysaro.dronalite.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.ijp.R;

import butterknife.internal.Utils;

public class CustomHomeScreenActivity_ViewBinding implements Unbinder {
  /**
   * findRequiredViewAsType throws when a view is missing or of the wrong type, and its message
   * names the field given here.
   */
  public CustomHomeScreenActivity_ViewBinding(CustomHomeScreenActivity target, View source) {
    target.imgDecoration1 = Utils.findRequiredViewAsType(source, R.id.img_decoration_1, "field 'imgDecoration1'", ImageView.class);
    target.imgChannelIcon = Utils.findRequiredViewAsType(source, R.id.img_channel_icon, "field 'imgChannelIcon'", ImageThumbLayout.class);
    target.txtChannelName = Utils.findRequiredViewAsType(source, R.id.txt_channel_name, "field 'txtChannelName'", TextView.class);
    target.pbConfiguring = Utils.findRequiredViewAsType(source, R.id.pb_configuring, "field 'pbConfiguring'", ProgressBar.class);
    target.tvConfiguring = Utils.findRequiredViewAsType(source, R.id.tv_configuring, "field 'tvConfiguring'", TextView.class);
    target.tvBottomMsg = Utils.findRequiredViewAsType(source, R.id.txt_bottom_msg, "field 'tvBottomMsg'", TextView.class);
    target.statusBarGradientView = Utils.findRequiredViewAsType(source, R.id.status_bar_gradient_view, "field 'statusBarGradientView'", RelativeLayout.class);
  }

  /**
   * Does nothing, so the activity's fields keep their view references.
   */
  @Override
  public void unbind() {
  }
}
