/*
 * Copies the seven views marked for binding in ThirdPartyLoginActivity from the given root view
 * into that activity's fields. It uses ButterKnife's required-view lookups, which throw with the
 * field name when an id is missing or the view has the wrong type.
 */
package com.cysaro.dronalite.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysaro.ijp.R;

public class ThirdPartyLoginActivity_ViewBinding implements Unbinder {
  public ThirdPartyLoginActivity_ViewBinding(ThirdPartyLoginActivity target, View source) {
    target.statusBarGradientView = Utils.findRequiredViewAsType(source, R.id.status_bar_gradient_view, "field 'statusBarGradientView'", RelativeLayout.class);
    target.webViewHolder = Utils.findRequiredViewAsType(source, R.id.rv_webViewHolder, "field 'webViewHolder'", RelativeLayout.class);
    target.signInHeaderView = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'signInHeaderView'", RelativeLayout.class);
    // Bound as a plain View, so no type check or cast is needed.
    target.topBarSeperator = Utils.findRequiredView(source, R.id.top_bar_seperator, "field 'topBarSeperator'");
    target.ll_no_connection = Utils.findRequiredViewAsType(source, R.id.ll_no_connection, "field 'll_no_connection'", LinearLayout.class);
    target.tv_error_message = Utils.findRequiredViewAsType(source, R.id.tv_error_message, "field 'tv_error_message'", TextView.class);
    target.tv_retry = Utils.findRequiredViewAsType(source, R.id.tv_retry, "field 'tv_retry'", TextView.class);
  }

  /**
   * Does nothing, so the target's view fields keep their references.
   */
  @Override
  public void unbind() {
  }
}
