package sync;

import util.DownloadProgress;

/** Hears how the analysis of downloaded records goes and how it ended (status, result). */
public interface DownloadListener {
    void onProgress(DownloadProgress progress);

    void onComplete(int status, Object result);
}
