package com.drabeza.powfolio.platform.messages;

/**
 * Carries the publisher list type to show (the selected tab's position).
 */
public class PublisherTypeMessage {

    private final int type;

    public PublisherTypeMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
