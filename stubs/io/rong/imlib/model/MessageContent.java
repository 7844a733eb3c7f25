// Stand-in for RongCloud's IM message content base type (io.rong.imlib.model.MessageContent).
package io.rong.imlib.model;

public abstract class MessageContent {
}
