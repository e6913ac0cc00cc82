/*
 * Carries the id of a deleted Drive entry to a callback, which gets either it or a DriveException.
 */
package model;

import exceptions.DriveException;

/** A deleted Drive entry. */
public class DeleteResult {

    public interface Callback {
        void onSuccess(DeleteResult result);

        void onError(DriveException error);
    }

    public final String fileId;

    public DeleteResult(String fileId) {
        this.fileId = fileId;
    }
}
