/*
 * Sends the request ID, a space, a parameter and a newline. It expects a header "code count"
 * followed by count lines. The reply is complete when the text holds exactly count+1 newlines; all
 * lines, the header included, then land in mResultLines. A code not starting with "0x00", or a
 * count that does not parse, keeps the thread reading until the timeout.
 */
package com.ralriza.PrimeLab.requests;

import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.util.ArrayList;

public class H2ORequestMultiGetParam extends H2ORequest {

	protected String mParam;
	protected ArrayList<String> mResultLines;
	protected int mResultLinesCount;
	
	public H2ORequestMultiGetParam(String reqID, String param, int timeout) {
		super(reqID, timeout);
		mParam = param;
	}

	@Override
	protected byte[] toByteArray() {
		// For ID R and param P the bytes sent are "R P\n".
		return ((mRequestID + " " +  mParam + nlChar)).getBytes();
	}
	
	public ArrayList<String> getResultLines() {
		return mResultLines;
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

		// There is no check for a trailing newline. Completion depends only on the newline count
		// matching the header's count.
		if (newlines > 0 && mResultData.length() > 8) {

				// mResult code
				String rCode = "";
				for (int i = 0; i < data.length(); i++) {
					char cht = data.charAt(i);
					if ((cht == ' ') || (cht == '\n')) {
						rCode = data.substring(0, i);
						break;
					}
				}
				if (rCode.matches("0x00(.*)")) {
					mResultCode = rCode;
				} else {
					return parsed;
				}

				int firstws = StringHelpers.findNextChar(data, 0, ' ');
				int firstnl = StringHelpers.findNextChar(data, 0, '\n');
				
				// The count is the text between the header's first space and first newline.
				// ++firstws skips the space itself, so "0x00005000 3\n" gives 3.
				if (firstws != -1 && firstnl > firstws) {
					try {
						mResultLinesCount = Integer.parseInt(data.substring(
								++firstws, firstnl).trim());
					} catch (Exception e) { return parsed; }

					// With count 3, the reply is complete at exactly four newlines: the header
					// plus three data lines.
					if (newlines == mResultLinesCount + 1) {
						mResultLines = new ArrayList<String>();
						String[] lines = data.split("\n");
						for (int i = 0; i < lines.length; i++) {
							mResultLines.add(lines[i]);
						}
						parsed = true;
					}
				}
			} 

		return parsed;

	}
}
