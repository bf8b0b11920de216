package com.ralriza.PrimeLab.ui.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ralriza.PrimeLab.R;

import java.io.File;

/**
 * Only MEDIA_MOUNTED counts as writable; a read-only mount makes this return false.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AndroidHelpers {
	
	/** Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/** Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts as readable, unlike the writable check above.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
	
	/** returns the public downloads directory of the external storage, creating it if needed.
	 *  returns null on error. */
	public static File getPublicDocumentPath(Context c) {
		File f = null;
        try {
    		f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    		// The result of mkdirs is not checked. It is false both on failure and when the
    		// directory already exists, so the returned path may not exist.
    		f.mkdirs();	// make sure its there
        } catch (Exception e) {
            e.printStackTrace();
            // on error null is returned
            f = null;
        }
		return f;
	}
	
	public static void androidOpenPublicDocument(Context c, String filename, String mimetype) {
		// The file is looked up by name in the public Downloads directory, the same place
		// CSVExport writes to.
		String location = getPublicDocumentPath(c).getPath() + "/" + filename;

		File f = new File(location);
		Log.d("FileName", "Location = \"" + f.getAbsolutePath() + "\"");
		Uri tmpuri = Uri.fromFile(f);
    	try {
	    	Intent intent = new Intent();
	    	intent.setAction(android.content.Intent.ACTION_VIEW);
	    	intent.setDataAndType(tmpuri, mimetype);
	    	String sendbystr = c.getResources().getString(R.string.fragment_accountdetails_open_by);
	    	// The chooser lets the user pick the viewing app, titled from a string resource. Any
	    	// failure, such as no app handling the type, is only printed.
	    	c.startActivity( Intent.createChooser(intent, sendbystr));
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
	}
	
	public static void androidSendPublicDocument(Context c, String filename) {
		String location = getPublicDocumentPath(c).getPath() + "/" + filename;
		// The attachment is passed as a file URI built from the full path.
		Uri tmpuri = Uri.parse("file://" + location);

    	try {
	    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    	intent.setType("plain/text");
	    	intent.putExtra(Intent.EXTRA_STREAM, tmpuri); // set the attachment
	    	String sendbystr = c.getResources().getString(R.string.fragment_accountdetails_send_by);
	    	c.startActivity(Intent.createChooser(intent, sendbystr));
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
	}
}
