package dhq__.tasks;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.PdfViewerScreen;

import java.io.File;

import dhq__.encryption.EncryptionHelper;

/**
 * Decrypts a stored PDF in place before it is shown, then hands over to
 * PdfViewerScreen.onPdfDecrypted on the UI thread (which sets the status again and re-encrypts
 * when the screen was closed meanwhile).
 */
public class DecryptTask implements Runnable {

    public final File file;
    public final String path;
    public final String cid;
    public final boolean fromReceiver;
    public final PdfViewerScreen screen;

    public DecryptTask(File file, String path, String cid, boolean fromReceiver, PdfViewerScreen screen,
                       boolean canEmail, String audioUrl) {
        this.file = file;
        this.path = path;
        this.cid = cid;
        this.fromReceiver = fromReceiver;
        this.screen = screen;
    }

    @Override
    public void run() {
        try {
            if (file.exists() && EncryptionHelper.isEncrypted(file)) {
                EncryptionHelper.setStatus(screen, cid, 2);
                EncryptionHelper.transform(file, false);
            }
        } catch (Exception e) {
            Utils.logException(e, "run", DecryptTask.class.getSimpleName());
        }
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.onPdfDecrypted(fromReceiver);
            }
        });
    }
}
