package de.seltatec.android.model.resources;

/**
 * A media file of a book: ONLINE files are loaded from url, OFFLINE files lie in the book folder.
 */
public class File {

    private final Location location;
    private final String url;
    /**
     * Name of the file in the book folder.
     */
    private final String fileName;
    /**
     * Path of the file relative to the book folder.
     */
    private final String path;

    public File(Location location, String url, String fileName, String path) {
        this.location = location;
        this.url = url;
        this.fileName = fileName;
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public Location getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public enum Location {
        ONLINE,
        OFFLINE
    }
}
