package dhq__.livesync;

import android.content.Context;

/**
 * Whether document changes brought in by a CouchDB sync are pushed to the open micro app
 * ("channeldocumentupdated" / "currentmicroappdocumentupdated"). On until a micro app turns it off.
 */
public class LiveDbChangesManager {

    private static LiveDbChangesManager instance;

    private boolean liveChangesEnabled = true;

    private LiveDbChangesManager() {
    }

    public static synchronized LiveDbChangesManager getInstance(Context context) {
        if (instance == null) {
            instance = new LiveDbChangesManager();
        }
        return instance;
    }

    public synchronized void setLiveChangesEnabled(boolean enabled) {
        liveChangesEnabled = enabled;
    }

    public synchronized boolean isLiveChangesEnabled() {
        return liveChangesEnabled;
    }
}
