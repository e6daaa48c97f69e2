// Stand-in for the Easemob chat SDK's message: a type, a body, a receiver and string attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VOICE, LOCATION
	}

	private final Type type;
	private final Map<String, String> attributes = new HashMap<>();
	private MessageBody body;
	private String receipt;

	private EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setReceipt(String username) {
		receipt = username;
	}

	public Type getType() {
		return type;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getStringAttribute(String key, String defaultValue) {
		return attributes.containsKey(key) ? attributes.get(key) : defaultValue;
	}
}
