/*
 * Collects the shared-preference keys, all built from PREFIX so they share one namespace, along
 * with the backup file naming and the enums for item types and backup actions.
 */
package de.brivavel.android.wolmanager.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppSettings {
    public static final String PREFIX = "a";
    public static final String CRASHLYTICS_KEY = PREFIX + ".KEY_CRASHLYTICS";
    public static final String ANALYTICS_KEY = PREFIX + ".KEY_ANALYTICS";
    public static final String CRASHLYTICS_CONSENT_KEY = PREFIX + ".KEY_CRASHLYTICS_CONSENT";
    public static final String ANALYTICS_CONSENT_KEY = PREFIX + ".KEY_ANALYTICS_CONSENT";
    public static final String LAUNCH_COUNTER_KEY = PREFIX + ".KEY_LAUNCH_COUNTER";
    public static final String RATING_KEY = PREFIX + ".KEY_RATING";
    public static final String PLAY_STORE_RATING_KEY = PREFIX + ".KEY_PLAY_STORE_RATING";

    /**
     * With true the name is "wol-manager-backup." plus the current time in pattern
     * yyyy-MM-dd-HH.mm plus ".txt"; with false it is always "wol-manager-backup.latest.txt".
     * Locale.ENGLISH keeps the formatted digits independent of the device locale.
     */
    public static String backupFileName(boolean withTimestamp) {
        if (withTimestamp) {
            return String.format("wol-manager-backup.%s.txt",
                    new SimpleDateFormat("yyyy-MM-dd-HH.mm", Locale.ENGLISH).format(new Date())
            );
        } else {
            return String.format("wol-manager-backup.%s.txt",
                    "latest"
            );
        }
    }

    public enum ItemType {
        DEVICE, GROUP, TIMER, LOCATION
    }

    /**
     * Stored in App; ExportTask writes its external copy only for CONFIGURATION_SHARE and
     * EXPORT_TO_FILE.
     */
    public enum BackupAction {
        CONFIGURATION_SHARE,
        EXPORT_TO_FILE,
        EXPORT_TO_GOOGLE_DRIVE,
        IMPORT_FROM_FILE,
        IMPORT_FROM_GOOGLE_DRIVE
    }
}
