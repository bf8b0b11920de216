/*
 * Sends the request ID plus a newline and waits for a reply that is a bare status code. The reply
 * is complete once it ends in a newline, is longer than 8 characters and its first token starts
 * with "0x00". Any value after the code is ignored.
 */
package com.ralriza.PrimeLab.requests;

public class H2ORequestAtomic extends H2ORequest {

	public H2ORequestAtomic(String reqID, int timeout) {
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
		// newlines is always 0 here, so the count always runs.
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
				// The code is the text before the first space or newline; "0x00005000\n" gives
				// "0x00005000".
				for (int i = 0; i < data.length(); i++) {
					char cht = data.charAt(i);
					if ((cht == ' ') || (cht == '\n')) {
						rCode = data.substring(0, i);
						break;
					}
				}
				// A first token not starting with "0x00" leaves the reply incomplete, so the
				// thread keeps reading until the timeout.
				if (rCode.matches("0x00(.*)")) {
					parsed = true;
					mResultCode = rCode;
				}

			} // 0x0A
		}

		return parsed;

	}

}
