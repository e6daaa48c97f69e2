// Stand-in for the Easemob chat SDK's voice recorder, which needs a microphone. There is none
// here: startRecording writes an empty file and stopRecoding reports the seconds (of
// SystemClock.elapsedRealtime) since the start. The file goes to the app's files folder (the code
// passes no folder). No volume levels go to the handler.
package com.easemob.util;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
	private File file;
	private long startTime;

	public VoiceRecorder(Handler micImageHandler) {
	}

	public void startRecording(String dir, String toChatName, Context context) throws IOException {
		startTime = SystemClock.elapsedRealtime();
		file = new File(context.getFilesDir(), getVoiceFileName(toChatName));
		file.createNewFile();
	}

	public void discardRecording() {
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	public int stopRecoding() {
		return file == null ? 0 : (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public String getVoiceFileName(String toChatUid) {
		return toChatUid + startTime + ".amr";
	}
}
