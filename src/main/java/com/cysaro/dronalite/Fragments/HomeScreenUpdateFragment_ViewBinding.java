package com.cysaro.dronalite.Fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.ijp.R;

import dhq__.g3.c;

public class HomeScreenUpdateFragment_ViewBinding implements Unbinder {
  public HomeScreenUpdateFragment_ViewBinding(HomeScreenUpdateFragment target, View source) {
    target.imgAppIcon = c.c(source, R.id.img_app_logo, "field 'imgAppIcon'", ImageThumbLayout.class);
    target.txtAppName = c.c(source, R.id.txt_app_name, "field 'txtAppName'", TextView.class);
    target.tvDoNotClose = c.c(source, R.id.tv_do_not_close, "field 'tvDoNotClose'", TextView.class);
    target.tvNecessary = c.c(source, R.id.tv_necessary, "field 'tvNecessary'", TextView.class);
    target.titleTextview = c.c(source, R.id.title_textview, "field 'titleTextview'", TextView.class);
  }
}
