package dhq__.encryption;

import android.app.Activity;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.DataVO;

import java.io.File;

/**
 * Encrypts a downloaded content file at rest. fileOrCid is the local file path or the cid (the
 * file is then looked up under dhq/PDF, Videos or Audios). uiCode "bi" (after a download or a
 * deferred re-encryption) tells the open screens to refresh their download state.
 */
public class EncryptTask implements Runnable {

    public final boolean canEmail;
    public final String fileOrCid;
    public final DataVO data;
    public final Activity activity;
    public final int status;
    public final String uiCode;

    public EncryptTask(boolean canEmail, String fileOrCid, DataVO data, Activity activity, int status, String uiCode) {
        this.canEmail = canEmail;
        this.fileOrCid = fileOrCid;
        this.data = data;
        this.activity = activity;
        this.status = status;
        this.uiCode = uiCode;
    }

    @Override
    public void run() {
        String cid = data != null ? data.getCid() : fileOrCid;
        try {
            // a decryption still running re-encrypts itself when it ends (PdfViewerScreen)
            if (status == 2) {
                EncryptionHelper.setStatus(activity, cid, 3);
                return;
            }
            File file = contentFile();
            if (file == null || !file.exists()) {
                return;
            }
            if (!EncryptionHelper.isEncrypted(file)) {
                EncryptionHelper.transform(file, true);
            }
            EncryptionHelper.setStatus(activity, cid, 1);
            if ("bi".equals(uiCode)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.sendLocalBroadcast("refresh_view", activity, null);
                    }
                });
            }
        } catch (Exception e) {
            Utils.logException(e, "run", EncryptTask.class.getSimpleName());
        }
    }

    public final File contentFile() {
        File file = new File(fileOrCid);
        if (file.isFile() || data == null) {
            return file.isFile() ? file : null;
        }
        String type = data.getType();
        if (type.equalsIgnoreCase("v")) {
            return new File(Utils.getMemoryFilePath("/dhq/Videos", activity, data.getCid() + ".mp4"));
        } else if (type.equalsIgnoreCase("audio")) {
            return new File(Utils.getMemoryFilePath("/dhq/Audios", activity, data.getCid() + ".mp3"));
        }
        return new File(Utils.getMemoryFilePath("/dhq/PDF", activity, data.getCid() + ".pdf"));
    }
}
