/*
 * Empty marker message whose only content is its type.
 */
package com.drabeza.powfolio.platform.messages;

public class RefreshFeedMessage {
}
