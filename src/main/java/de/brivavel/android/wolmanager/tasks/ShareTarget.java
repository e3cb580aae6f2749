package de.brivavel.android.wolmanager.tasks;

import java.io.File;

/**
 * The constructors are package-private, so only code in this package creates instances. Each
 * keeps its argument for the subscriber: the path the backup was written to, or the file to
 * share, while the other stays null.
 */
public class ShareTarget {
    private String fileName;
    private File file;

    ShareTarget(String fileName) {
        this.fileName = fileName;
    }

    ShareTarget(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }
}
