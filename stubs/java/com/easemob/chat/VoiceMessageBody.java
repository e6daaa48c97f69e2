// Stand-in for the Easemob chat SDK's voice body: a file and its length in seconds. No chat server
// stores the file, so it has no remote URL.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends MessageBody {
	private final File file;
	private final int length;

	public VoiceMessageBody(File file, int length) {
		this.file = file;
		this.length = length;
	}

	public String getLocalUrl() {
		return file.getAbsolutePath();
	}

	public String getRemoteUrl() {
		return null;
	}
}
