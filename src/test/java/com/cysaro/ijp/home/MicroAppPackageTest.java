package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;

import org.junit.Test;

import java.io.File;

/** A packaged micro app is downloaded, checked, decrypted, unzipped and loaded. */
public class MicroAppPackageTest extends HomeTestSupport {

    @Test
    public void runPackagedMicroApp() throws Exception {
        MicroAppTest.navigate((HomePackageActivity) signInToHome(USER, PASSWORD), "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        waitFor("micro app page", () -> MicroAppTest.url(abw) != null, 20000);
        File index = new File(app().getFilesDir(), "dhq/Apps/cat202_3/index.html");
        assertEquals("file://" + index.getAbsolutePath(), MicroAppTest.url(abw).replace("file:///", "file://"));
        assertTrue(index.exists());
        assertFalse(new File(app().getFilesDir(), "dhq/ZIPS/cat202.zip").exists());
    }

}
