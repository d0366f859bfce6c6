package de.seltatec.android.core.utils.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Fails if to already exists.
     */
    public static void moveFile(File from, File to) throws IOException {
        org.apache.commons.io.FileUtils.moveFile(from, to);
    }

    /**
     * Deletes a file, or a folder with everything in it; a missing file is no error.
     */
    public static void deleteFile(File file) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }
}
