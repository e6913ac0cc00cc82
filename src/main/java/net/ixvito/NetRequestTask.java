/*
 * Sends one HttpClient request on a background thread and reports the outcome to a ResultListener
 * on the main thread. The submit methods build a login, sync, update or upload request, turn a
 * failed validity check into code 135, and call execute. doInBackground sends through
 * sendWithRetry, and any exception is turned into an empty Response. Upload and download progress
 * goes from progressListener through publishProgress to onProgressUpdate, which records the last
 * progress type. onPostExecute then dispatches on the request type. The constructor fills static
 * login fields on HttpClient.LoginRequest, which are shared by every task in the process.
 */
package net.ixvito;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.net.URI;

import app.fitness.AppSettings;
import app.fitness.DeviceTypes;
import app.fitness.ErrorCodeException;

import logging.Logger;

import util.DownloadProgress;
import util.NetworkUtils;

public class NetRequestTask extends AsyncTask<HttpClient.Request, NetRequestTask.ProgressUpdate, NetRequestTask.TaskResult> {
	private static final String TAG = (NetRequestTask.class.getSimpleName());
	private Context appContext;
	private HttpClient client;
	private ResultListener callback;
	/**
	 * Stays -1 until a progress update arrives; onPostExecute reports an upload failure itself
	 * only while it is still -1.
	 */
	private int progressType = -1;

	// Sends the request, retrying every 2 s (at most 5 retries) while the HTTP status
	// is not 200 or the body still reports type 2 with a positive length.
	private HttpClient.Response sendWithRetry(HttpClient.Request request) throws InterruptedException {
		HttpClient.Response resp;
		int tried;
		// For example, six straight failures: sends at tried 0 to 5, each followed by a 2 s sleep,
		// then the break at tried 5 returns the last failing response.
		for (tried = 0; ; ++tried) {
			resp = client.send("", request);
			if (resp.httpStatus != 200)
				; // retry
			else if ((resp.body != null) && (resp.body.type == 2) && (resp.body.length > 0))
				; // retry
			else
				break;
			Thread.sleep(2000);
			if (tried >= 5)
				break;
		}
		return resp;
	}

    /**
     * Whether the stage server is used depends only on DeviceTypes.isTestBuild(), and the choice
     * is logged on every call.
     */
    public static boolean isStageEnabled() {
        boolean stgEnabled = DeviceTypes.isTestBuild();
        Logger.log(TAG, "Stage enable=" + stgEnabled);
        return stgEnabled;
    }

    /**
     * Every callback is an empty default, so a subclass overrides only the ones it needs.
     */
    public abstract static class ResultListener {
		public void onUploadProgress(URI filepath, int progressType, DownloadProgress p, int resultCode) {
			
		}
		
		public void onDownloadProgress(URI uri, String filepath, int progress) {
			
		}

		public void onLoginResult(int resultCode, HttpClient.LoginResult r) {
			
		}
		
		public void onSyncResult(int resultCode, HttpClient.SyncResult r) {
			
		}

		public void onSyncFailure(int resultCode, HttpClient.SyncResult r) {
			
		}
	}

	public NetRequestTask(Context ctx, ResultListener callback) {
		super();
		// Keeping the application context means the task does not hold on to the caller's activity
		// while it runs.
		this.appContext = ctx.getApplicationContext();
		this.callback = callback;
		this.client = new HttpClient(isStageEnabled());
		// The static login fields are filled only while userKey is null, so later tasks reuse
		// them; getLoginInfo must return at least two entries.
		if (HttpClient.LoginRequest.userKey == null) {
			final String[] logininfo = NetworkUtils.getLoginInfo(ctx);
			DeviceTypes.DeviceCatalog dinfo = DeviceTypes.catalog;
			HttpClient.LoginRequest.label = dinfo.label;
			HttpClient.LoginRequest.userName = logininfo[0];
			HttpClient.LoginRequest.userKey = logininfo[1];
			HttpClient.LoginRequest.version = dinfo.version;
		}
	}

	public void submitLogin(String username, String userKey, String label, String product_code, long last_sync) throws ErrorCodeException {
		String uuid = NetworkUtils.getDeviceUuid(appContext);
		HttpClient.LoginRequest request = new HttpClient.LoginRequest(uuid, username, userKey, label, product_code, last_sync);
		if (!request.isValid())
			throw (ErrorCodeException) new ErrorCodeException(135);
		// AsyncTask.execute throws IllegalStateException once a task has been started, so each
		// instance accepts one submit call; a second call becomes code 130.
		try {
			execute(request);
		} catch (IllegalStateException e) {
			throw (ErrorCodeException) new ErrorCodeException(130, e.getMessage());
		}
	}

	public void submitLoginRecord(final AppSettings.FirmwareInfo record, long lastSync) throws ErrorCodeException {
		// The record's password field is passed as userKey.
		submitLogin(record.user, record.password, record.model, record.code, lastSync);
	}

	public void submitSync(String username, String userKey, String label, String product_code, long last_sync) throws ErrorCodeException {
		String uuid = NetworkUtils.getDeviceUuid(appContext);
		HttpClient.SyncRequest request = new HttpClient.SyncRequest(uuid, username, userKey, label, product_code, last_sync);
		if (!request.isValid())
			throw (ErrorCodeException) new ErrorCodeException(135);
		try {
			execute(request);
		} catch (IllegalStateException e) {
			throw (ErrorCodeException) new ErrorCodeException(130, e.getMessage());
		}
	}

	public void submitSyncRecord(final AppSettings.FirmwareInfo record, long lastSync) throws ErrorCodeException {
		submitSync(record.user, record.password, record.model, record.code, lastSync);
	}

	public void submitUpdate(String username, String userKey, String label, String product_code, long last_sync) throws ErrorCodeException {
		String uuid = NetworkUtils.getDeviceUuid(appContext);
		HttpClient.UpdateRequest request = new HttpClient.UpdateRequest(uuid, username, userKey, label, product_code, last_sync);
		if (!request.isValid())
			throw (ErrorCodeException) new ErrorCodeException(135);
		try {
			execute(request);
		} catch (IllegalStateException e) {
			throw (ErrorCodeException) new ErrorCodeException(130, e.getMessage());
		}
	}
	
	public void uploadFile(String path, File srcPath, byte[] extra) throws ErrorCodeException {
		// progressListener is passed in so that HttpClient's progress callbacks reach
		// publishProgress.
		final HttpClient.UploadRequest request = new HttpClient.UploadRequest(path, srcPath, extra, progressListener);
		if (!request.isReady()) {
			throw (ErrorCodeException) new ErrorCodeException(135);
		}
		try {
			execute(request);
		} catch (IllegalStateException e) {
			throw (ErrorCodeException) new ErrorCodeException(130, e.getMessage());
		}
	}

	@Override
	protected TaskResult doInBackground(HttpClient.Request... reqs) {
		// Only the first request is used; a call to execute with no requests would fail here.
		final HttpClient.Request req = reqs[0];
		final TaskResult result = new TaskResult(req.type);
		HttpClient.Response resp = null;
		// Type 100 marks an upload, so the cast depends on UploadRequest using that type.
		if (req.type == 100) {
			final HttpClient.UploadRequest uploadReq = (HttpClient.UploadRequest) req;
			result.uri = uploadReq.uri;
			result.info = uploadReq.progress;
		}
		try {
			resp = sendWithRetry(req);
			result.response = resp;
		} catch (Exception e) {
			Logger.log(TAG, "NetSvc request failed: " + e);
			// reported as a failed connection: httpStatus 0, resultCode -1, no body
			result.response = new HttpClient.Response();
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		Logger.log(TAG, "NetSvc result=" + result.response.resultCode + ", httpStatus=" + result.response.httpStatus);
		if (callback == null)
			return;
		// Types 1 and 2 go to the login and sync callbacks, 3 to onSyncFailure and 100 to upload
		// handling; any other type only gets the log line.
		switch (result.type) {
		case 1: {
			final HttpClient.LoginResult loginRes = (HttpClient.LoginResult) result.response.body;
			callback.onLoginResult(result.response.resultCode, loginRes);
			break;
		}
		case 2: {
			final HttpClient.SyncResult syncRes = (HttpClient.SyncResult) result.response.body;
			callback.onSyncResult(result.response.resultCode, syncRes);
			break;
		}
		case 100: {
			final int resultCode = result.response.resultCode;
			// For example, a result code of 0 reports nothing, while code 7 with no earlier
			// progress calls onUploadProgress(uri, -1, info, 7).
			if (resultCode != 0) {
				if (progressType == -1) {
					callback.onUploadProgress(result.uri, progressType, result.info, resultCode);
				}
			}
			break;
		}
		case 3: {
			final HttpClient.SyncResult syncRes = (HttpClient.SyncResult) result.response.body;
			callback.onSyncFailure(result.response.resultCode, syncRes);
			break;
		}
		}
	}
	
	@Override
	protected void onProgressUpdate(final ProgressUpdate... param) {
		final ProgressUpdate u = param[0];
		// Stored before the null check so that onPostExecute sees it even when there is no
		// listener.
		progressType = u.type;
		if (callback == null)
			return;
		switch (progressType) {
		case 4:
			// Type 4 is set only by onDownloadProgress, and the cast to int truncates the progress
			// value.
			callback.onDownloadProgress(u.uri, u.text, (int) u.info.getProgress());
			break;
		default:
			callback.onUploadProgress(u.uri, u.type, u.info, u.value);
			break;
		}
	}

	/**
	 * Each update is queued with publishProgress, which delivers it to onProgressUpdate on the
	 * main thread.
	 */
	private HttpClient.ProgressCallback progressListener = new HttpClient.ProgressCallback() {
		@Override
		public void onUploadProgress(URI filepath, int progressType, DownloadProgress p, int resultCode) {
			ProgressUpdate u = new ProgressUpdate();
			u.type = progressType;
			u.info = p;
			u.value = resultCode;
			u.uri = filepath;
			publishProgress(u);
		}

		@Override
		public void onDownloadProgress(URI uri, String filepath, DownloadProgress p) {
			ProgressUpdate u = new ProgressUpdate();
			u.type = 4;
			u.info = p;
			u.uri = uri;
			u.text = filepath;
			publishProgress(u);
		}
	};

	/**
	 * value carries the upload result code, and text carries the download file path.
	 */
	static class ProgressUpdate {
		int type;
		int value;
		URI uri;
		DownloadProgress info;
		String text;
	}
	
	/**
	 * uri and info are filled only for upload requests of type 100.
	 */
	static class TaskResult {
		final int type;
		HttpClient.Response response;
		DownloadProgress info;
		URI uri;

		TaskResult(int type) {
			this.type = type;
		}
	}
}
