/*
 * Sends the request ID plus a newline and expects a header line "code count" followed by count
 * further lines. The reply is complete when the accumulated text holds exactly count+1 newlines.
 * At that point every line, the header included, is stored in mResultLines.
 */
package com.ralriza.PrimeLab.requests;

import com.ralriza.PrimeLab.ui.helpers.StringHelpers;

import java.util.ArrayList;

public class H2ORequestMultiGet extends H2ORequest {

	protected ArrayList<String> mResultLines;
	protected int mResultLinesCount;
	
	public H2ORequestMultiGet(String reqID, int timeout) {
		super(reqID, timeout);
	}

	@Override
	protected byte[] toByteArray() {
		return ((mRequestID + nlChar)).getBytes();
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

		// Unlike the atomic requests, there is no check that the data ends in a newline;
		// completion rests on the newline count below.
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
				
				// The space must come before the first newline, so the count is read from the
				// header line. A count that fails to parse returns false and reading goes on.
				if (firstws != -1 && firstnl > firstws) {
					try {
						mResultLinesCount = Integer.parseInt(data.substring(
								firstws+1, firstnl).trim());
					} catch (Exception e) { return parsed; }

					// "0x00005000 2\nA\nB\n" has count 2 and three newlines, so it completes as
					// ["0x00005000 2", "A", "B"]. The match is exact: more newlines than count+1
					// never satisfy it.
					if (newlines == mResultLinesCount + 1) {
						mResultLines = new ArrayList<String>();
						// split drops trailing empty strings, so the final newline adds no empty
						// entry. The header stays at index 0.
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
