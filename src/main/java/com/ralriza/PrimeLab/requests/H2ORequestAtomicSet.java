/*
 * Sends the request ID, a space, a parameter and a newline, then waits for a status code. The
 * reply is complete once it ends in a newline, is longer than 8 characters and its first token
 * starts with "0x00". Any value after the code is ignored; getResultCode and resultOk report the
 * outcome.
 */
package com.ralriza.PrimeLab.requests;

public class H2ORequestAtomicSet extends H2ORequest {

	protected String mParam;

	public H2ORequestAtomicSet(String reqID, String param, int timeout) {
		super(reqID, timeout);
		mParam = param;
	}

	@Override
	protected byte[] toByteArray() {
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

		// Both checks must hold. A reply of 8 characters or fewer, or one with text after its last
		// newline, keeps the thread reading.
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
				// Codes not starting with "0x00" leave the reply incomplete until the timeout.
				if (rCode.matches("0x00(.*)")) {
					parsed = true;
					mResultCode = rCode;
				}

			} // 0x0A
		}

		return parsed;

	}
}
