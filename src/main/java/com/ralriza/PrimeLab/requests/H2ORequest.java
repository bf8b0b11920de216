/*
 * Sends one text command to a device over its socket streams and blocks the caller until a
 * complete reply arrives, an error occurs or time runs out. launch starts a RequestThread, which
 * writes the bytes from toByteArray once and then reads chunks. Each chunk is passed to
 * parseResult, which appends it to mResultData and asks the subclass's doparseResult whether the
 * accumulated reply is complete. Meanwhile launch polls the thread every mInterval ms. It returns
 * on R_DONE and throws IOException on R_ERROR or after mTimeOut plus mMargin ms. mResultData and
 * mResultCode are written by the worker thread and read by the caller, and both are volatile.
 */
package com.ralriza.PrimeLab.requests;

import android.util.Log;

import com.ralriza.PrimeLab.devicectrl.PrimelabDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class H2ORequest {


	public enum RequestStatus {
		R_WORKING,
		R_DONE,
		R_ERROR;
	}

	/**
	 * The status starts at R_WORKING. It becomes R_DONE after a complete parse, or R_ERROR on a
	 * write failure, a read failure or end of stream; those are the only ways out of run.
	 */
	private class RequestThread extends Thread {

		private InputStream is;
		private OutputStream os;
		private H2ORequest req;
		private RequestStatus status = RequestStatus.R_WORKING;

		public RequestThread(PrimelabDevice device, H2ORequest r) {
			is = device.getSock().getInStream();
			os = device.getSock().getOutStream();
			req = r;
		}

		public void run() {
			// write to sock
			try {
				os.write(req.toByteArray());
				Log.v("SerialConn", "WRITE:[ " + new String(req.toByteArray()).replace('\n', '|') + " ]" );
			} catch (IOException e) {
				status = RequestStatus.R_ERROR;
				Log.e("SerialConn", "ERROR Writing to sock.");
				return;
			}

			// read answers
			while (status != RequestStatus.R_DONE) {
				// Each pass allocates a fresh 4096-byte buffer. A read of 0 bytes simply loops
				// again.
				byte[] buffer = new byte[4096];
				int bytes;
				try {
					bytes = is.read(buffer);
				} catch (IOException e) {
					status = RequestStatus.R_ERROR;
					Log.e("SerialConn", "ERROR reading from sock.");
					break;
				}
				if (bytes < 0) {
					// The device closed the link, so no more data will come.
					status = RequestStatus.R_ERROR;
					Log.e("SerialConn", "ERROR sock closed by device.");
					break;
				}
				if (bytes > 0) {
					String msgbuffer = "";
					for (int i=0;i<bytes;i++){
						// Carriage returns are dropped so the parsers see only '\n' line ends, and
						// each byte becomes one char. For example, "0x00005000\r\n" reaches the
						// parser as "0x00005000\n".
						if (buffer[i] != 0x0d) {
							msgbuffer += (char) buffer[i];
						}
					}
					// One reply can span several reads. parseResult therefore receives every chunk
					// and returns true only once the accumulated text forms a complete reply.
					if (req.parseResult(msgbuffer)) {
						status = RequestStatus.R_DONE;
						break; // -> finish
					}
				}
			}

		}

		public synchronized RequestStatus getStatus() {
			return status;
		}
	}
	protected final String nlChar = "\n";

	protected final int mMargin = 2500; // ms
	protected final int mInterval = 251;

	protected String mRequestID;
	protected int mTimeOut;

	protected volatile String mResultData = "";
	protected volatile String mResultCode = "";


	public H2ORequest(String reqID, int timeout){
		mRequestID 	= reqID;
		mTimeOut 	= timeout;
	}

	public void launch(PrimelabDevice ondevice) throws IOException {
		RequestThread thread = new RequestThread(ondevice, this);
		thread.start();

		// Each join waits at most mInterval (251 ms). With mTimeOut 5000, polling stops after
		// about 7500 ms.
		long time_started = System.currentTimeMillis();
		do {
			synchronized(thread) {
				try {
					thread.join(mInterval);
				} catch (InterruptedException e) {
					// An interrupted join is only logged, and polling continues until the
					// deadline.
					Log.w("SerialConn", "This thread should not have been interrupted.");
				}
				if (!thread.isAlive()) {
					RequestStatus status = thread.getStatus();
					if (status.equals(RequestStatus.R_DONE)) {
						return;
					} else if (status.equals(RequestStatus.R_ERROR)){
						throw new IOException();
					}
				}
			}
		} while (( System.currentTimeMillis() - time_started <= (mTimeOut+mMargin)  ));

		// On timeout, a worker still blocked in a read is interrupted and the caller gets an
		// IOException.
		Log.e("SerialConn", "ERROR Time Out: " + debugString());
		synchronized (thread) {
			if (thread.isAlive()) {
				thread.interrupt();
			}
		}
		throw new IOException();
	}

	public String debugString() {
		return 	"\nRequestCode: " + getRequestCode() +
				"\nTimeOut: <<" + mTimeOut  + ">>" +
				"\nResultCode: <<" + getResultCode() + ">>" +
				"\nResultRawData: <<" + getResultRawData() + ">>\n";
	}

	public String getResultCode() {
		return mResultCode;
	}

	public String getRequestCode() {
		return mRequestID;
	}

	public String getResultRawData() {
		return mResultData;
	}

	/**
	 * Before any parse mResultCode is "", so this returns false.
	 */
	public boolean resultOk() {
		return mResultCode.equals("0x00005000");
	}

	/**
	 * Chunks accumulate for the object's whole life, so reusing a request object parses old data
	 * together with the new.
	 */
	public boolean parseResult(String result) {
		mResultData = mResultData + result;
		return doparseResult();
	}

	protected abstract boolean doparseResult();

	protected abstract byte[] toByteArray();
}
