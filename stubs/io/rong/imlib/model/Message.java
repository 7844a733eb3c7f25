// Stand-in for RongCloud's IM message (io.rong.imlib.model.Message): carries the received content.
package io.rong.imlib.model;

public class Message {

    private final MessageContent content;

    public Message(MessageContent content) {
        this.content = content;
    }

    public MessageContent getContent() {
        return content;
    }
}
