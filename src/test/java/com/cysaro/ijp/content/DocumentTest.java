package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cysaro.dronalite.activities.ImageGalleryActivity;
import com.cysaro.dronalite.activities.PdfViewerScreen;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import dhq__.encryption.EncryptionHelper;

@Config(shadows = {DevicePdfRenderer.class, DevicePdfRenderer.Page.class})
public class DocumentTest extends ContentTestSupport {

    /** Opens the travel policy from its detail screen; the viewer downloads it and shows page 1. */
    private PdfViewerScreen readPolicy() throws Exception {
        VideoScreenActivity detail = openFromHome("507", "pdf", VideoScreenActivity.class);
        waitFor("detail shown", () -> visibleText(detail).contains("Travel policy 2024"), 10000);
        tap(detail, R.id.startSurveySection);
        PdfViewerScreen viewer = follow(PdfViewerScreen.class, 10000);
        waitFor("page counter", () -> visibleText(viewer).contains("1/1"), 20000);
        return viewer;
    }

    @Test
    public void readAPdf() throws Exception {
        backend.store.contents.stream().filter(c -> c.get("cid").getAsString().equals("507")).forEach(c -> c.addProperty("can_email", false));
        PdfViewerScreen viewer = readPolicy();
        assertEquals("no e-mail where the content forbids it", View.GONE, viewer.findViewById(R.id.sharePDFSection).getVisibility());
        waitFor("reading reported", () -> responses("contentWatched").stream()
                .anyMatch(r -> r.get("cid").getAsString().equals("507")), 10000);
    }

    @Test
    public void emailAPdf() throws Exception {
        PdfViewerScreen viewer = readPolicy();
        tap(viewer, R.id.sharePDFSection);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Travel policy 2024", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Asha Rao"));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cysaro.ijp.fileprovider", file.getAuthority());
        assertTrue(file.getPath().endsWith("/dhq/PDF/507.pdf"));
    }

    @Test
    public void aReadPdfIsKeptEncryptedOnTheDevice() throws Exception {
        PdfViewerScreen viewer = readPolicy();
        File stored = new File(viewer.getFilesDir(), "dhq/PDF/507.pdf");
        tap(viewer, R.id.backSection);
        waitFor("encrypted again", () -> {
            try {
                return EncryptionHelper.isEncrypted(stored) && EncryptionHelper.getStatus(app(), "507") == 1;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void viewAnImageGallery() throws Exception {
        ImageGalleryActivity gallery = openFromFeed("509", ImageGalleryActivity.class);
        waitFor("first image", () -> visibleText(gallery).contains("1/3"), 10000);
        assertTrue(visibleText(gallery), visibleText(gallery).contains("Ribbon cutting"));
        ImageGalleryActivity.pager.setCurrentItem(2, false);
        settle(300);
        assertTrue(visibleText(gallery), visibleText(gallery).contains("3/3"));
        tap(gallery, R.id.doneSection);
        waitFor("gallery reported", () -> !responses("galleryWatched").isEmpty(), 10000);
        assertEquals("[\"1\",\"3\"]", responses("galleryWatched").get(0).get("image_seen").toString());
        // the home page's navigation names only the cid and type: the gallery gets the content too
        ImageGalleryActivity fromHome = tapHomeCard("509", "ig", ImageGalleryActivity.class);
        waitFor("images from home", () -> visibleText(fromHome).contains("1/3") && visibleText(fromHome).contains("Ribbon cutting"), 10000);
    }
}
