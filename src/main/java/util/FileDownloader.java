/*
 * Streams a URL into savePath/fileName in 8 KB chunks on the caller's thread, which must not be
 * the main thread. Results are posted through G.mainHandler. cancel() only sets a flag, which the
 * loop checks after each read and again once the stream ends.
 */
package util;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on the calling (worker) thread and reports to the listener on the main thread. A
 * cancelled or failed download deletes the partial file and reports onError.
 */
public class FileDownloader {

	public interface DownloadListener {
		void onProgress(long totalBytes, long downloadedBytes, int progress);

		void onComplete(File file);

		void onError();
	}

	/**
	 * volatile, because cancel() is called from another thread than the one running download.
	 */
	private volatile boolean canceled = false;

	public void cancel() {
		canceled = true;
	}

	public void download(String url, String fileName, String savePath, final DownloadListener listener) {
		File folder = new File(savePath);
		folder.mkdirs();
		final File file = new File(folder, fileName);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// -1 when the server sends no length; progress then stays 0 throughout.
			final long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				int lastProgress = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked before the chunk is written, so a cancelled download stops within
					// one read.
					if (canceled) {
						throw new InterruptedException("download canceled");
					}
					out.write(buffer, 0, count);
					downloaded += count;
					// A final copy for the posted lambda, since downloaded keeps changing.
					final long done = downloaded;
					// For example, 250 of 1000 bytes gives 25.
					final int progress = total > 0 ? (int) (done * 100 / total) : 0;
					// Posts only when the whole percent changes, so at most 101 progress updates
					// reach the main thread for a known length.
					if (progress != lastProgress) {
						lastProgress = progress;
						G.mainHandler.post(() -> listener.onProgress(total, done, progress));
					}
				}
			}
			finally {
				// Runs on success, failure and cancel alike.
				connection.disconnect();
			}
			// Catches a cancel that came after the last read, so onComplete is not reported for
			// it.
			if (canceled) {
				throw new InterruptedException("download canceled");
			}
			G.mainHandler.post(() -> listener.onComplete(file));
		}
		catch (Exception e) {
			e.printStackTrace();
			// Removes the partial file; the listener then gets onError.
			file.delete();
			ErrorLogger.log("", "download exception: ", e, G.logEnabled);
			G.mainHandler.post(listener::onError);
		}
	}
}
