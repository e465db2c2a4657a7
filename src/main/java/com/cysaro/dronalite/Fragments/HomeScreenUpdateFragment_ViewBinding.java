/*
 * Fills the five `@BindView` fields of `HomeScreenUpdateFragment` from its inflated layout when
 * `ButterKnife.bind` is called. `findRequiredViewAsType` throws if a view id is missing or has the
 * wrong type, naming the field in the message.
 */
package com.cysaro.dronalite.Fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.ijp.R;

import butterknife.internal.Utils;

public class HomeScreenUpdateFragment_ViewBinding implements Unbinder {
  public HomeScreenUpdateFragment_ViewBinding(HomeScreenUpdateFragment target, View source) {
    target.imgAppIcon = Utils.findRequiredViewAsType(source, R.id.img_app_logo, "field 'imgAppIcon'", ImageThumbLayout.class);
    target.txtAppName = Utils.findRequiredViewAsType(source, R.id.txt_app_name, "field 'txtAppName'", TextView.class);
    target.tvDoNotClose = Utils.findRequiredViewAsType(source, R.id.tv_do_not_close, "field 'tvDoNotClose'", TextView.class);
    target.tvNecessary = Utils.findRequiredViewAsType(source, R.id.tv_necessary, "field 'tvNecessary'", TextView.class);
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
