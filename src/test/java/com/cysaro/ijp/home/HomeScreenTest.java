package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.AppTestBase;

import org.junit.Test;
import org.robolectric.Shadows;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void j23_homeWebAppAfterSignIn() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(1500);
        System.out.println("URL=" + Shadows.shadowOf((android.webkit.WebView) home.cordovaWebView.getView()).getLastLoadedUrl());
        System.out.println("TEXT=" + visibleText(home));
        System.out.println("EVENTS=" + backend.store.events);
        System.out.println("FRAG=" + home.getFragmentManager().findFragmentByTag("Banner"));
    }
}
