package dhq__.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;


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
     * Encrypts (or decrypts) the file in place.
     */
    public static void transform(File file, boolean encrypt) throws IOException, CryptorException {
        byte[] data = Files.readAllBytes(file.toPath());
        AES256JNCryptor cryptor = new AES256JNCryptor();
        char[] key = FILE_ENCRYPTION_KEY.toCharArray();
        byte[] result = encrypt ? cryptor.encryptData(data, key) : cryptor.decryptData(data, key);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(result);
        } finally {
            out.close();
        }
    }
}
