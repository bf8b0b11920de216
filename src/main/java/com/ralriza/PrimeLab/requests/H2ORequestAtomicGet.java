/*
 * Sends the request ID plus a newline and expects a reply of the form "code value\n". Any "0x00"
 * code completes the reply. For the code "0x00005000", the reply is complete only when a non-blank
 * value follows the first space; that value is kept for getResult.
 */
package com.ralriza.PrimeLab.requests;

import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

public class H2ORequestAtomicGet extends H2ORequest {

	protected String mResult;

	public H2ORequestAtomicGet(String reqID, int timeout) {
		super(reqID, timeout);
	}

	@Override
	protected byte[] toByteArray() {
		return (mRequestID + nlChar).getBytes();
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
						// Trimming keeps stray leading spaces from entering the code.
						rCode = data.substring(0, i).trim();
						break;
					}
				}

				if (rCode.matches("0x00(.*)")) {
					mResultCode = rCode;
				} else {
					// A non-matching code leaves mResultCode unchanged, and reading goes on.
					return parsed;
				}

					// "0x00005000 7.2\n" yields mResult "7.2", the text between the first space
					// and the final newline. A reply without a space leaves parsed false, so
					// reading continues.
					if (rCode.equals("0x00005000")) {
					int roffset = StringHelpers.findNextChar(data, 0,' ');
					if (roffset != -1) {
						mResult = data.substring(roffset + 1,
								data.length() - 1).trim();
						parsed = true;
						mResultCode = rCode;
						// This overrides the true set just above: a blank value such as
						// "0x00005000  \n" keeps the reply incomplete.
						parsed = !mResult.trim().equals("");
					}
				} else {
					// Any other "0x00" code completes the reply without setting mResult.
					parsed = true;
					mResultCode = rCode;
				}

			} // 0x0A
		}

		return parsed;

	}

	
	public String getResult() {
		return mResult;
	}
}
