// Stand-in for the Easemob chat SDK's image body. No chat server stores the file, so it has no
// remote URL.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	private final File file;

	public ImageMessageBody(File file) {
		this.file = file;
	}

	public String getLocalUrl() {
		return file.getAbsolutePath();
	}

	public String getRemoteUrl() {
		return null;
	}
}
