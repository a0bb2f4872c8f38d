package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Avatars saved as "<owner>.png" (owner: a cellphone or a sender id) in the app's files.
 */
public class AvatarCache {

	private String ownerId = "";

	private static File folder() {
		File folder = new File(G.appContext.getFilesDir(), "avatars");
		folder.mkdirs();
		return folder;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getFileName() {
		return ownerId + ".png";
	}

	public ArrayList<String> getSavedFileNames() {
		ArrayList<String> names = new ArrayList<>();
		String[] files = folder().list();
		if (files != null) {
			for (String name : files) {
				names.add(name);
			}
		}
		return names;
	}

	public void saveAvatar(Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(new File(folder(), getFileName()))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e) {
			ErrorLogger.log("", "save avatar exception: ", e, G.logEnabled);
		}
	}

	/** The saved avatar, or null when there is none. */
	public Bitmap loadAvatar(String fileName) {
		return BitmapFactory.decodeFile(new File(folder(), fileName).getPath());
	}

	/** Downloads the image at url on a worker thread and saves it as this owner's avatar. */
	public void execute(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						saveAvatar(bitmap);
					}
				}
				catch (Exception e) {
					ErrorLogger.log("", "avatar download exception: ", e, G.logEnabled);
				}
			}
		}).start();
	}
}
