package de.brivavel.android.wolmanager.tasks;

import java.io.File;

/**
 * The constructors are package-private, so only code in this package creates instances. The
 * arguments are not stored.
 */
public class ShareTarget {
    ShareTarget(String fileName) {
    }

    ShareTarget(File file) {
    }
}
