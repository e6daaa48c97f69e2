// Stand-in for the Easemob chat SDK's message: a type, a body, a receiver, string attributes, its
// direction (sent by this side or received) and whether it is sent yet.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VOICE, LOCATION
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		CREATE, SUCCESS
	}

	public final Direct direct;
	public Status status = Status.CREATE;

	private final Type type;
	private final Map<String, String> attributes = new HashMap<>();
	private MessageBody body;
	String receipt;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	/** The message as its receiver gets it. */
	EMMessage received() {
		EMMessage copy = new EMMessage(type, Direct.RECEIVE);
		copy.body = body;
		copy.attributes.putAll(attributes);
		return copy;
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
