/*
 * Uploads one file from the public downloads directory to an FTP server using Apache Commons Net,
 * logging in with the given credentials and storing the file in binary mode under a destination
 * name. put() runs the transfer on the calling thread and reports the result by its return value.
 * put_async() runs it on a worker thread and posts message codes to a handler. Both paths go
 * through work(), which updates the volatile status code through onProgress, onDone or onError, so
 * another thread can read it with getStatusCode() during the transfer.
 */
package com.ralriza.PrimeLab.ui.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

/** takes a filename from the public document path and sends this file to a specified FTP-Server
 *  multiple ways to call:
 *   * sync/async
 *
 */
public class FTPPut {
	/**
	 * Handler message codes (msg.what). Progress messages also carry the percentage in their data
	 * bundle under FTP_PROGRESS_PERCENT.
	 */
	public static int M_FTP_ERROR = 40960;
	public static int M_FTP_PROGRESS = 40962;
	public static int M_FTP_DONE = 40963;
	public static int M_FTP_ERR_CONNECTION = 40964;
	public static int M_FTP_ERR_LOGIN = 40965;
    public static int M_FTP_ERR_OTHER = 40966;
	
	public static String FTP_PROGRESS_PERCENT = "prog_percent";
	
	/**
	 * Values reported by getStatusCode(). onError turns FTP_ERR_LOGIN into M_FTP_ERR_LOGIN,
	 * FTP_ERR_CONNECTION and FTP_ERR_SOCKET into M_FTP_ERR_CONNECTION, and any other code into
	 * M_FTP_ERR_OTHER.
	 */
	public static int FTP_READY = 0;
	public static int FTP_WORKING = 1;
	public static int FTP_DONE = 2;
	public static int FTP_ERR_FILE = 3;
	public static int FTP_ERR_CONNECTION = 4;
	public static int FTP_ERR_LOGIN = 5;
	public static int FTP_ERR_PUT = 6;
	public static int FTP_ERR_SOCKET = 7;
	
	/**
	 * Starts at 0, which equals FTP_READY.
	 */
	private volatile Integer mStatusCode = 0;
	private String mFilepath;
	private String mDestName;
	private String mHost;
	private int mPort;
	private String mUser;
	private String mPw;
	
	// for working in background
	private Handler mCallback = null;
	/**
	 * Set by the first put_async call; later put_async calls see it non-null and do nothing, so
	 * one instance starts at most one worker.
	 */
	private Thread mWorker = null;
	
	private CopyStreamAdapter mCSAdapter = null;
	
	/**
	 * The full local path is fixed here by appending filename to the downloads directory.
	 */
	public FTPPut(Context c, String filename, String dest_name, String host, int port, String user, String password) {
		super();
		mFilepath = AndroidHelpers.getPublicDocumentPath(c).toString() + "/" + filename;
		mDestName = dest_name;
		mHost = host;
		mPort = port;
		mUser = user;
		mPw = password;
	}
	
	/**
	 * If the port text does not parse, FTP.DEFAULT_PORT (21) is used, e.g. "abc" gives 21 while
	 * "2121" gives 2121.
	 */
	public FTPPut(Context c, String filename, String dest_name, String host, String port, String user, String password) {
		this(c, filename, dest_name, host, FTP.DEFAULT_PORT, user, password);
		try {
			mPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			mPort = FTP.DEFAULT_PORT;
		}
	}
	
	/** returns status of FTP transfer. Possible values: FTP_READY, FTP_WORKING, FTP_DONE, FTP_ERR_FILE, FTP_ERR_CONNECTION, FTP_ERR_LOGIN, FTP_ERR_PUT, FTP_ERR_SOCKET */
	public int getStatusCode() {
		synchronized (mStatusCode) {
			return mStatusCode;
		}
	}
	
	/** starts the FTP transfer in the background sending M_FTP_PROGRESS, M_FTP_DONE, M_FTP_ERR_CONNECTION, M_FTP_ERR_LOGIN or M_FTP_ERR_OTHER via the handler.
	 * Works only if the handler is specified 
	 */
	public void put_async(Handler callback) {
		if (mWorker == null) {
			mCallback = callback;
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			});
			mWorker.start();
		}
	}
	
	/** starts the FTP transfer in this thread. returns true if the transfer did not finish
	 */
	public boolean put() {
		// Returns true on failure: a rejected login leaves FTP_ERR_LOGIN, which differs from
		// FTP_DONE, so the result is true.
		work();
		return getStatusCode() != FTP_DONE;
	}
	
	private void onError(int ecode) {
		// The status is stored before any message is sent, so a handler that reads getStatusCode()
		// on receipt sees the error code.
		synchronized (mStatusCode) {
			mStatusCode = ecode;
		}
		if (mCallback != null) {
			Message m;
			if (ecode == FTP_ERR_LOGIN) {
				m = mCallback.obtainMessage(M_FTP_ERR_LOGIN);
				m.sendToTarget();
			} else if (ecode == FTP_ERR_CONNECTION || ecode == FTP_ERR_SOCKET) {
				m = mCallback.obtainMessage(M_FTP_ERR_CONNECTION);
				m.sendToTarget();
			} else {
				m = mCallback.obtainMessage(M_FTP_ERR_OTHER);
				m.sendToTarget();
			}
		}
	}
	
	private void onProgress(int percent) {
		synchronized (mStatusCode) {
			mStatusCode = FTP_WORKING;
		}
		if (mCallback != null) {
			Message m = mCallback.obtainMessage(M_FTP_PROGRESS);
			m.getData().putInt(FTP_PROGRESS_PERCENT, percent);
			m.sendToTarget();
		}
	}
	
	private void onDone() {
		synchronized (mStatusCode) {
			mStatusCode = FTP_DONE;
		}
		if (mCallback != null) {
			Message m = mCallback.obtainMessage(M_FTP_DONE);
			m.sendToTarget();
		}
	}
	
	private void setupCSAdapter() {
		this.mCSAdapter = new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long totalBytesTransferred,
					int bytesTransferred, long streamSize) {
				long percent = 100L*(totalBytesTransferred / streamSize);
			}
		};
	}
	
	private void work() {
		
		Log.d("FTPP", "started");
		FTPClient con = new FTPClient();
		
		if (this.mCallback != null) {
			setupCSAdapter();
		}
		try {
			// Reporting 0% sets the status to FTP_WORKING and tells the handler the transfer has
			// started, before connect() blocks.
			onProgress(0);

			// Set before connect() so that commands such as the destination file name are sent as
			// UTF-8.
			con.setControlEncoding("UTF-8");
			con.connect(mHost,mPort);
			if (!con.login(mUser, mPw)){
				Log.d("FTPP", "login failed");
				onError(FTP_ERR_LOGIN);
				con.disconnect();
				return;
			}
			else{
				Log.d("FTPP", "login ok");
				// Binary type sends the file bytes unchanged; ASCII mode could rewrite line
				// endings.
				con.setFileType(FTP.BINARY_FILE_TYPE);

				// Get input stream to upload file
				FileInputStream fin = null;
				
				try {
					File f = new File(mFilepath);
					// A missing local file becomes FileNotFoundException, so it lands in the catch
					// below and is reported as FTP_ERR_FILE.
					if (f.exists()) {
						fin = new FileInputStream(mFilepath);
					}
					else {
						throw new FileNotFoundException();
					}
					Log.d("FTPP", "fin ok");
					if (!con.storeFile(mDestName, fin)) {
						Log.d("FTPP", "store failed");
						onError(FTP_ERR_PUT);
						fin.close();
						con.disconnect();
						return;
					}
					fin.close();
					
				} catch(Exception e) {
					// Any exception from opening, storing or closing the file is reported as
					// FTP_ERR_FILE here, including network IOExceptions thrown by storeFile, not
					// as a connection error.
					e.printStackTrace();
					onError(FTP_ERR_FILE);
					
					if (fin != null) {
						try{ fin.close();
					  	}catch(Exception e2){}
					}
					try{ con.disconnect();
					}catch(Exception e2){}
					return;
				}
				
				// Reached only after a successful store. Logout comes before disconnect, and
				// onDone runs last, so FTP_DONE is set only after the connection is closed.
				con.logout();
				con.disconnect();
			
				onDone();
			}
		} catch(SocketException e) {
			// SocketException is caught before its superclass IOException. Connection failures
			// give FTP_ERR_CONNECTION and other I/O failures give FTP_ERR_SOCKET, and onError
			// sends both to the handler as M_FTP_ERR_CONNECTION.
			onError(FTP_ERR_CONNECTION);
			e.printStackTrace();
			try{ con.disconnect();
			}catch(Exception e2){}
			return;
		} catch (IOException e) {
			onError(FTP_ERR_SOCKET);
			e.printStackTrace();
			try{ con.disconnect();
			}catch(Exception e2){}
			return;
		}
		
	}
	

}
