/*
 * Re-declares ServiceCallback's onProgress as abstract, so every concrete subclass must implement
 * it itself.
 */
package com.branotix.ilib.service;

import util.DownloadProgress;

public abstract class BaseListener implements ServiceCallback
{
    @Override
    public abstract void onProgress(int percent, DownloadProgress status);
}
