package model;

import exceptions.DriveException;

import java.nio.ByteBuffer;

/** Receives a downloaded Drive file's content. */
public interface DownloadListener {
    void onSuccess(ByteBuffer buffer);

    void onError(DriveException error);
}
