/*
 * Receives the server reply for an image upload and logs it. For status 200 with a non-empty body,
 * it hands the reply to its ImageSharing owner as a numeric or string id, with the chatroom id.
 */
package com.solberix.plugins;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solberix.utils.Logger;

class ImageSharingHandler extends Handler {
	
	private final boolean useNumericId; 
	private final long chatroomId;

	ImageSharingHandler(ImageSharing imageSharing, boolean useNumericId, long chatroomId) {
		super();
		this.owner = imageSharing;
		this.useNumericId = useNumericId;
		this.chatroomId = chatroomId;
	}
	
	final ImageSharing owner;
	
	@Override
    public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    try {
			String ajaxResponse = msg.obj.toString();
			Logger.error("image ajax=" + ajaxResponse);
			// msg.what carries the status: only 200 is acted on, and anything else is logged as a
			// problem.
			switch (msg.what) {
				case 200:
					if (!TextUtils.isEmpty(ajaxResponse)) {
						// Long.valueOf throws on a non-numeric reply such as "abc". The catch
						// below swallows it and nothing is passed on.
						if (useNumericId) ImageSharing.access$3400(owner, Long.valueOf(ajaxResponse), chatroomId);
						else ImageSharing.access$3500(owner, ajaxResponse, chatroomId);
					}
					break;
				default:
					Logger.error("problem");
			}	    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
