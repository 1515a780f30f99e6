package uk.co.fenlafen.android.kiji.qtk.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EmailAttachment {
	/**
	 * Interface for items attached to an email intent 
	 */
	public interface Attachment {
		Uri getEmailAttachment(Context context);
	}

	/**
	 * Tag for logging
	 */
	private static final String TAG = "EmailAttachment"; 

	/**
	 * Create a temporary file containing the given text and
	 * return a URI to that created temporary file.
	 * 
	 * @param context    Context used to find directory for temporary file
	 * @param filename   Name of file to create
	 * @param contents   Contents of file
	 * @return           File URI
	 */
	public static Uri createUri(Context context, String filename, String contents) {
		Uri uri = null;

		try {
			// Write the file	
			FileOutputStream fOut = context.openFileOutput
					(filename, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			osw.write(contents);
			osw.close();

			// Get File
			File file = new File(context.getFilesDir() + "/" + filename);
			FileInputStream fIn = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fIn);

			// Read the file
			char[] inputBuffer = new char[contents.length()];
			int charsRead = isr.read(inputBuffer, 0, inputBuffer.length);
			isr.close();
	
			// Check the file 
			String check = String.copyValueOf(inputBuffer);
			if(charsRead == inputBuffer.length && contents.equals(check)) {
				Log.v(TAG, "File created: " + file.getPath()
						+ "\n\n" + check);
				uri = Uri.fromFile(file);
			} else {
				throw new IOException();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: could not create temporary file");
		}
		return uri;
	}
}
