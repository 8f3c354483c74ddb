/*
 * Keeps no state but the listener given at construction. Each of the four WebSocketClient
 * callbacks goes to that listener with its arguments unchanged, so the listener alone decides what
 * open, message, close and error do.
 */
package com.calvitix.networkclient.websocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * A WebSocketClient that hands each of its callbacks to one listener.
 */
public class GDWebSocketClient extends WebSocketClient {

    public interface GDWebSocketListener {
        public void onOpen(ServerHandshake handshakedata);
        public void onMessage(String message);
        public void onClose(int code, String reason, boolean remote);
        public void onError(Exception ex);
    }

    /**
     * Each callback calls this listener without a null check, so it has to be non-null from
     * construction on.
     */
    private GDWebSocketListener listener;

    public GDWebSocketClient(URI serverUri, Draft draft, GDWebSocketListener listener) {
        super(serverUri, draft);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        listener.onOpen(handshakedata);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }
}
