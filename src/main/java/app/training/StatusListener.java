/*
 * Callback that receives progress reports as a single integer status value.
 */
package app.training;

public interface StatusListener {
	void onProgress(int status);
}
