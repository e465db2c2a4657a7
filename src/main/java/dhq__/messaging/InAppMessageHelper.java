package dhq__.messaging;

import android.content.Context;

/**
 * Stand-in for an in-app messaging (campaign) service, which this app does not have: there is no
 * campaign source, so showPending finds nothing to show.
 */
public class InAppMessageHelper {

    private static InAppMessageHelper instance;

    private InAppMessageHelper() {
    }

    public static synchronized InAppMessageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InAppMessageHelper();
        }
        return instance;
    }

    /**
     * Shows the messages waiting for the visible screen (none without a campaign service).
     */
    public void showPending(Object listener) {
    }
}
