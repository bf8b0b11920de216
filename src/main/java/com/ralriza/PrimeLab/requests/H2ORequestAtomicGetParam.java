/*
 * Sends the request ID, a space, a parameter and a newline, and expects "code value\n" back. A
 * reply ending in a newline, longer than 8 characters and whose first token starts with "0x00" is
 * complete. The text after the first space becomes mResult. The one exception is a space followed
 * only by blanks, which keeps the request reading.
 */
package com.ralriza.PrimeLab.requests;

import android.util.Log;

import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

public class H2ORequestAtomicGetParam extends H2ORequest {

	protected String mParam;
	protected String mResult;

	public H2ORequestAtomicGetParam(String reqID, String param, int timeout) {
		super(reqID, timeout);
		mParam = param;
	}

	@Override
	protected byte[] toByteArray() {
		// For ID R and param P the bytes sent are "R P\n".
		return (mRequestID + " " + mParam + nlChar).getBytes();
	}

	@Override
	protected boolean doparseResult() {

		boolean parsed = false;
		int newlines = 0;
		String data = mResultData;
		if (newlines == 0) {
			for (int i = 0; i < mResultData.length(); i++) {
				if (data.charAt(i) == '\n') {
					newlines++;
				}
			}
		}

		if (newlines > 0 && mResultData.length() > 8) {
			if ((mResultData.charAt(mResultData.length() - 1)) == '\n') {
				// mResult code
				String rCode = "";
				for (int i = 0; i < data.length(); i++) {
					char cht = data.charAt(i);
					if ((cht == ' ') || (cht == '\n')) {
						rCode = data.substring(0, i);
						break;
					}
				}
				// A mismatching code is logged and the reply stays incomplete, with mResultCode
				// unchanged.
				if (rCode.matches("0x00(.*)")) {
					parsed = true;
				} else {
					parsed = false;
					Log.e("rcode mismatch",rCode);
					return parsed;
				}
				
				// Without a space the reply is a code alone, such as an error, and mResult stays
				// unset.
				int roffset = StringHelpers.findNextChar(data, 0, ' ');
				if (roffset != -1) {
					mResult = data.substring(roffset + 1, data.length() - 1)
							.trim();
				}
			
				mResultCode = rCode;
				// "0x00001234\n" completes with mResult left unset. "0x00005000 7.2\n" completes
				// with "7.2". "0x00005000 \n" stays incomplete because its value is blank.
				parsed = !(roffset != -1 && mResult.trim().equals(""));
			} 
		}

		return parsed;

	}
	
	
	public String getResult() {
		return mResult;
	}

}
