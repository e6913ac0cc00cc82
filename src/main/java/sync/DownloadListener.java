package sync;

import util.ProgressTick;

/** Hears how the analysis of downloaded records goes and how it ended (status, result). */
public interface DownloadListener {
    void onProgress(ProgressTick progress);

    void onComplete(int status, Object result);
}
