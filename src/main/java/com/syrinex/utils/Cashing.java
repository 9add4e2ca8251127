/*
 * Saves, loads, checks and deletes bitmaps in the app-private imageDir directory, naming each file
 * by the id, the optional name and ".png". All methods are static and read the static context, so
 * a Cashing object must be built first. LoadImageFromWebOperations instead fetches a Drawable from
 * a URL.
 */
package com.syrinex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Cashing {

	static public Context context;
	private static String packageName;

	public Cashing(Context context) {
		// Sets the static fields that every static method shares; the latest instance wins.
		this.context = context;
		this.packageName = context.getPackageName();
	}

	public static String saveToInternalSorage(Bitmap bitmapImage, int id, String name) {
		ContextWrapper cw = new ContextWrapper(context);
		// path to /data/data/<package>/app_imageDir
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		if (!directory.exists()) {
		}


		File mypath;
		if (name != null) {
			// Id 7 with name "front" gives "7front.png" and a null name gives "7.png"; the other
			// methods build the same names.
			mypath = new File(directory, id + name + ".png");

		} else {
			mypath = new File(directory, id + ".png");

		}

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(mypath);

			// Use the compress method on the BitMap object to write image to
			// the OutputStream
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bitmap is recycled even when writing failed, so callers must not use it afterwards.
		bitmapImage.recycle();
		// Returns the directory path, not the file path.
		return directory.getAbsolutePath();
	}

	public static Bitmap loadImageFromStorage(int id, String name) {

		try {
			File f;
			if (name != null) {
				f = new File(getStroragePath(), id + name + ".png");
			} else {
				f = new File(getStroragePath(), id + ".png");
			}
			// A missing file is logged and yields null.
			return BitmapFactory.decodeStream(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean deleteImageFromStorage(int id, String name) {


		File f;
		if (name != null) {
			f = new File(getStroragePath(), id + name + ".png");

		} else {
			f = new File(getStroragePath(), id + ".png");

		}

		if (!isImageExist(id, name))
			return false;

		return f.delete();
	}

	public static String getStroragePath() {
		// getDir creates the directory when it is missing.
		return context.getDir("imageDir", Context.MODE_PRIVATE) + "/";
	}

	public static boolean isImageExist(int id, String name) {


		File f;
		if (name != null) {

			f = new File(getStroragePath()
					, id + name + ".png");
		} else {
			f = new File(getStroragePath(), id + ".png");
		}

		return f.exists();

	}

	public static Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			return Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			// Any failure, including a bad URL, yields null.
			return null;
		}
	}


}
