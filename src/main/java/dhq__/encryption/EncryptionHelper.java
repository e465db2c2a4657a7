package dhq__.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;


/**
 * Encryption at rest of downloaded content files (AES-256, JNCryptor format) and the per-cid
 * status kept in the "file_encryption_decryption_status_pref" preferences: 0 plain, 1 encrypted,
 * 2 decryption running, 3 re-encryption due once the decryption ends.
 */
public class EncryptionHelper {

    public static final String FILE_ENCRYPTION_KEY = "FILE_ENCRYPTION_KEY_PLACEHOLDER";
    public static final String STATUS_PREFS = "file_encryption_decryption_status_pref";

    public static void setStatus(Context context, String cid, int status) {
        SharedPreferences.Editor editor = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(cid, status);
        editor.commit();
    }

    public static int getStatus(Context context, String cid) {
        return context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE).getInt(cid, 0);
    }

    /**
     * A JNCryptor v3 password message starts with version 3 and options 1.
     */
    public static boolean isEncrypted(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            return in.length() > 2 && in.read() == 3 && in.read() == 1;
        } finally {
            in.close();
        }
    }

    /**
     * Encrypts (or decrypts) the file in place, streamed through a temporary file beside it, so a
     * large video is never held in memory whole.
     */
    public static void transform(File file, boolean encrypt) throws IOException, CryptorException {
        File temp = new File(file.getPath() + ".tmp");
        char[] key = FILE_ENCRYPTION_KEY.toCharArray();
        InputStream in = encrypt ? new FileInputStream(file) : new AES256JNCryptorInputStream(new FileInputStream(file), key);
        try {
            OutputStream out = encrypt ? new AES256JNCryptorOutputStream(new FileOutputStream(temp), key) : new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
