/*
 * Binds the views of ActionButtonWebview with ButterKnife's helpers. Each target field is looked
 * up in the source view by resource id and cast to its declared widget type. Four of the views
 * also get debounced click listeners that call the target's handler methods: closing the app, and
 * choosing the prod, beta or dev environment. All binding happens in the constructor, so the
 * fields are set once it returns, while unbind has an empty body and leaves fields and listeners
 * in place.
 */
package com.cysaro.dronalite.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysaro.ijp.R;

public class ActionButtonWebview_ViewBinding implements Unbinder {
  /**
   * The quoted text in each call names the field, and the method where there is one; ButterKnife
   * puts it in the exception it throws when a required id is missing, and that failure stops
   * binding of all later fields.
   */
  public ActionButtonWebview_ViewBinding(final ActionButtonWebview target, View source) {
    target.progressbarwebview = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressbarwebview'", ProgressBar.class);
    target.btnPrevious = Utils.findRequiredViewAsType(source, R.id.btnPrevious, "field 'btnPrevious'", ImageButton.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    target.bottomBarButtonContainer = Utils.findRequiredViewAsType(source, R.id.bottomBarButtonContainer, "field 'bottomBarButtonContainer'", LinearLayout.class);
    target.rotateDeviceLayout = Utils.findRequiredViewAsType(source, R.id.rotate_device_layout, "field 'rotateDeviceLayout'", LinearLayout.class);
    target.pbDownload = Utils.findRequiredViewAsType(source, R.id.pb_download, "field 'pbDownload'", ProgressBar.class);
    target.tvDownloadingText = Utils.findRequiredViewAsType(source, R.id.downloading_text, "field 'tvDownloadingText'", TextView.class);
    target.progressBarSupport = Utils.findRequiredViewAsType(source, R.id.progressBarSupport, "field 'progressBarSupport'", ProgressBar.class);
    target.txtUpgrade = Utils.findRequiredViewAsType(source, R.id.txt_upgrade, "field 'txtUpgrade'", TextView.class);
    target.doNotCloseAppTexr = Utils.findRequiredViewAsType(source, R.id.doNotCloseAppTV, "field 'doNotCloseAppTexr'", TextView.class);
    target.runAppTV = Utils.findRequiredViewAsType(source, R.id.runAppTV, "field 'runAppTV'", TextView.class);
    target.appSplashSection = Utils.findRequiredViewAsType(source, R.id.app_splash_section, "field 'appSplashSection'", RelativeLayout.class);
    target.appIcon = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'appIcon'", ImageView.class);
    target.img_decoration_splash_1 = Utils.findRequiredViewAsType(source, R.id.img_decoration_splash_1, "field 'img_decoration_splash_1'", ImageView.class);
    target.txtCategoryName2 = Utils.findRequiredViewAsType(source, R.id.txt_category_name_2, "field 'txtCategoryName2'", TextView.class);
    // The local view is reused for the four clickable views, which each need both a typed field
    // and a listener.
    View view;
    // Lookup and cast are split here so that the uncast view can take the click listener after the
    // field is assigned.
    view = Utils.findRequiredView(source, R.id.txt_close_app, "field 'txtCloseApp' and method 'closeAppPresses'");
    target.txtCloseApp = Utils.castView(view, R.id.txt_close_app, "field 'txtCloseApp'", TextView.class);
    // DebouncingOnClickListener ignores further clicks on debounced views until its reset runs on
    // the main thread, so a quick double tap calls closeAppPresses only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.closeAppPresses();
      }
    });
    target.zipDownloadProgressSection = Utils.findRequiredViewAsType(source, R.id.zipDownloadProgressSection, "field 'zipDownloadProgressSection'", RelativeLayout.class);
    target.categoryImage = Utils.findRequiredViewAsType(source, R.id.categoryImage, "field 'categoryImage'", ImageView.class);
    target.statusBarGradientView = Utils.findRequiredViewAsType(source, R.id.status_bar_gradient_view, "field 'statusBarGradientView'", RelativeLayout.class);
    // The prod, beta and dev environment rows each get their own listener and handler on the
    // target; this binding does not decide which row is selected.
    view = Utils.findRequiredView(source, R.id.ll_id_prod_env, "field 'llProdEnv' and method 'prodEnvSelected'");
    target.llProdEnv = Utils.castView(view, R.id.ll_id_prod_env, "field 'llProdEnv'", LinearLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.prodEnvSelected();
      }
    });
    // The version and label text views for each environment row are plain fields without
    // listeners.
    target.tvProdVersion = Utils.findRequiredViewAsType(source, R.id.tv_id_prod_version, "field 'tvProdVersion'", TextView.class);
    target.tvProdText = Utils.findRequiredViewAsType(source, R.id.tv_id_prod_text, "field 'tvProdText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_id_beta_env, "field 'llBetaEnv' and method 'betaEnvSelected'");
    target.llBetaEnv = Utils.castView(view, R.id.ll_id_beta_env, "field 'llBetaEnv'", LinearLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.betaEnvSelected();
      }
    });
    target.tvBetaVersion = Utils.findRequiredViewAsType(source, R.id.tv_id_beta_version, "field 'tvBetaVersion'", TextView.class);
    target.tvBetaText = Utils.findRequiredViewAsType(source, R.id.tv_id_beta_text, "field 'tvBetaText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_id_dev_env, "field 'llDevEnv' and method 'devEnvSelected'");
    target.llDevEnv = Utils.castView(view, R.id.ll_id_dev_env, "field 'llDevEnv'", LinearLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.devEnvSelected();
      }
    });
    target.tvDevVersion = Utils.findRequiredViewAsType(source, R.id.tv_id_dev_version, "field 'tvDevVersion'", TextView.class);
    target.tvDevText = Utils.findRequiredViewAsType(source, R.id.tv_id_dev_text, "field 'tvDevText'", TextView.class);
    // The remaining text views are bound without listeners; the target decides their text and
    // visibility.
    target.tvSelectEnvText = Utils.findRequiredViewAsType(source, R.id.tv_id_select_env_text, "field 'tvSelectEnvText'", TextView.class);
    target.tvRecommendDuringOptInstall = Utils.findRequiredViewAsType(source, R.id.tv_recommended, "field 'tvRecommendDuringOptInstall'", TextView.class);
    target.tvLessTimeDuringOptInstall = Utils.findRequiredViewAsType(source, R.id.tv_id_less_time, "field 'tvLessTimeDuringOptInstall'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
