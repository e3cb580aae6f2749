/*
 * Holds shared constants for the scan classes.
 */
package de.brivavel.android.wolmanager.ui.device.scan;

public class ScanConstants {
    public static final String DEFAULT_INTERFACE = null;
}
