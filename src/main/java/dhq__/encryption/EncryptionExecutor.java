package dhq__.encryption;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread for the encrypt/decrypt tasks, so two tasks never work on a file at once.
 */
public class EncryptionExecutor {

    public static EncryptionExecutor instance;
    public final Executor executor = Executors.newSingleThreadExecutor();

    public static synchronized EncryptionExecutor getInstance() {
        if (instance == null) {
            instance = new EncryptionExecutor();
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
