// Stand-in for the Easemob chat SDK's callback of login and sending.
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onProgress(int progress, String status);

	void onError(int code, String message);
}
