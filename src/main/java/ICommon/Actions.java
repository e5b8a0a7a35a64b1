/*
 * Collects Android broadcast action strings in two static holders: USB_ACTION for media mount,
 * eject, unmount and scanner events, and SYSTEM_ACTION for boot completion, activity state and
 * connectivity changes. Each holder's ALL_ACTION array lists its constants so they can be handled
 * as one set.
 */
package ICommon;

/**
 * @ClassName: Actions 系统各种action Intent
 * 
 */

public class Actions {
    public static class USB_ACTION{

    public final static String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    public final static String MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
    public final static String MEDIA_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
    public final static String MEDIA_SCANNER_STARTED = "android.intent.action.MEDIA_SCANNER_STARTED";
    public final static String MEDIA_SCANNER_FINISHED = "android.intent.action.MEDIA_SCANNER_FINISHED";
    /**
     * Built from the constants above, so a new action reaches ALL_ACTION only if it is also added
     * to this list.
     */
    public final static String[] ALL_ACTION = {
        MEDIA_MOUNTED, 
        MEDIA_EJECT, 
        MEDIA_UNMOUNTED,
        MEDIA_SCANNER_STARTED,
        MEDIA_SCANNER_FINISHED};
    }

    public static class SYSTEM_ACTION{
        public final static String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

        // ACTIVITY
        public final static String ACTIVITY_CHANGER = "android.activity.action.STATE_CHANGED";

        // 网络变化
        public final static String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

        public final static String[] ALL_ACTION = {
            BOOT_COMPLETED, 
            ACTIVITY_CHANGER, 
            CONNECTIVITY_CHANGE};
    }

}
