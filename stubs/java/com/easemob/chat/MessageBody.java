// Stand-in for the Easemob chat SDK: the common type of message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}
