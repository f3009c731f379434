/*
 * Receives the server reply for a file upload on the handler's thread. It passes the reply on to
 * one of FileSharing's send methods, with the chatroom id, the file path held statically by
 * FileSharing and the file name.
 */
package com.solberix.plugins;

import android.os.Handler;
import android.os.Message;

final class FileSharingHandler extends Handler {
	
	private final boolean useNumericId; 
	private final long chatroomId;
	private final String fileName;
	FileSharingHandler(boolean useNumericId, long chatroomId, String fileName) {
		super();
		this.useNumericId = useNumericId;
		this.chatroomId = chatroomId;
		this.fileName = fileName;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			String ajaxResponse = msg.obj.toString();
			// Numeric ids parse the reply with Long.valueOf, so "42" becomes 42. A non-numeric
			// reply, or a null msg.obj, throws and is caught below, so nothing is sent.
			if (useNumericId) {
				FileSharing.sendFileById(Long.valueOf(ajaxResponse), chatroomId, FileSharing.filePath, fileName);
			}
			else {
				FileSharing.sendFileByStringId(ajaxResponse, chatroomId, FileSharing.filePath, fileName, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
