/*
 * Supplies the listener that a WebsocketClient sends its connection events to.
 */
package com.valretro.push;

public interface WebsocketClientProvider {

    WebsocketListener getWebsocketListener();
}
