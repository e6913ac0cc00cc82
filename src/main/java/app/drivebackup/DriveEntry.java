package app.drivebackup;

import java.util.List;

/**
 * One Drive entry (a backup file or the backup folder) as the Drive API lists it.
 */
public class DriveEntry {

    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private boolean trashed;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The first parent's id, "" for an entry at the top. */
    public String getParentId() {
        return parents != null && !parents.isEmpty() ? parents.get(0) : "";
    }

    public boolean isTrashed() {
        return trashed;
    }

    public boolean isFolder() {
        return FOLDER_MIME_TYPE.equals(mimeType);
    }
}
