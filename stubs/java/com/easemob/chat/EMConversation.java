// Stand-in for the Easemob chat SDK's conversation: the messages with one peer, kept in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final List<EMMessage> messages = new ArrayList<>();

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public void addMessage(EMMessage message) {
		messages.add(message);
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
