// Stand-in for the Easemob chat SDK, which can't be had here: a small chat service kept in this
// process. Accounts hold a password; login checks it and answers at once on the calling thread.
// Each user has one conversation per peer, kept in memory. The logged-in user is the sender of
// what is sent: it goes into the receiver's conversation with the sender, and the new-message
// broadcast goes out through the application of this process (the SDK keeps the one of its init).
package com.easemob.chat;

import android.app.ActivityThread;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
	private final List<EMConnectionListener> listeners = new ArrayList<>();
	private String user;

	public static EMChatManager getInstance() {
		return instance;
	}

	public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
		if (passwords.containsKey(username)) {
			throw new EaseMobException(-1015, "user already exists");
		}
		passwords.put(username, password);
	}

	public synchronized void login(String username, String password, EMCallBack callback) {
		if (!password.equals(passwords.get(username))) {
			callback.onError(-1005, "invalid user name or password");
			return;
		}
		user = username;
		callback.onSuccess();
		for (EMConnectionListener listener : listeners) {
			listener.onConnected();
		}
	}

	public synchronized void logout() {
		user = null;
	}

	/** The conversations are kept in memory, so there is nothing to load. */
	public void loadAllConversations() {
	}

	/** Throws IllegalStateException when nobody is logged in. */
	public synchronized Map<String, EMConversation> getAllConversations() {
		if (user == null) {
			throw new IllegalStateException("not logged in");
		}
		return conversations.computeIfAbsent(user, k -> new HashMap<>());
	}

	public synchronized EMConversation getConversation(String username) {
		return getAllConversations().computeIfAbsent(username, k -> new EMConversation());
	}

	/** Answers at once on the calling thread; the broadcast's extra "from" is the sender. */
	public synchronized void sendMessage(EMMessage message, EMCallBack callback) {
		if (user == null) {
			callback.onError(-1, "not logged in");
			return;
		}
		conversations.computeIfAbsent(message.receipt, k -> new HashMap<>())
				.computeIfAbsent(user, k -> new EMConversation()).addMessage(message.received());
		callback.onSuccess();
		ActivityThread.currentApplication().sendOrderedBroadcast(
				new Intent(getNewMessageBroadcastAction()).putExtra("from", user), null);
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeConnectionListener(EMConnectionListener listener) {
		listeners.remove(listener);
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}
}
