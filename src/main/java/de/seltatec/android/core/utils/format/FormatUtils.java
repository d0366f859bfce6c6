package de.seltatec.android.core.utils.format;

import org.apache.commons.io.FileUtils;

public class FormatUtils {

    /**
     * A byte count for display, e.g. "12 MB" (whole units, rounded down).
     */
    public static String formatFileSize(long bytes) {
        return FileUtils.byteCountToDisplaySize(bytes);
    }
}
