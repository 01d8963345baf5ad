/*
 * Keeps one WebSocket to the push server: connect builds the address from the stored push info,
 * and the socket's callbacks post to the listener on the main thread. After every close it
 * schedules connect again five seconds later unless destory has run. The socket keeps its last
 * error so that the close callback can report it.
 */
package com.valretro.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 推送长连接: 断开后延时重连, 直到 destory
 */
public class WebsocketClient {

    private final static long ReconnectDelay = 5000;

    private final Context context;
    private final WebsocketListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so destory can cancel a pending reconnect with removeCallbacks.
     */
    private final Runnable reconnect = this::connect;
    /**
     * volatile because the socket callbacks run on the library's own thread and read this flag.
     */
    private volatile boolean destroyed;
    private WebSocketClient socket;

    public WebsocketClient(Context context, WebsocketClientProvider provider) {
        this.context = context;
        this.listener = provider.getWebsocketListener();
        connect();
    }

    private synchronized void connect() {
        if (destroyed) {
            return;
        }
        PushClient.PushInfo info = PushClient.getPushInfo(context);
        URI uri = URI.create("ws://" + info.pushServer + "/push-server/ws?appKey=" + info.appKey + "&userId=" + info.userId);
        socket = new WebSocketClient(uri) {
            private Exception error;

            @Override
            public void onOpen(ServerHandshake handshake) {
                // destory 时尚未连上: 连上即关
                if (destroyed) {
                    close();
                    return;
                }
                handler.post(listener::onSocketConnected);
            }

            @Override
            public void onMessage(String message) {
                handler.post(() -> listener.onActionEvent(JSON.parseObject(message)));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Copied to a local because the posted lambda runs later, on the main thread.
                Exception e = error;
                handler.post(() -> {
                    // NEVER_CONNECTED means the handshake never completed and is reported as a
                    // connect failure; any other code is reported as a close.
                    if (code == CloseFrame.NEVER_CONNECTED) {
                        listener.onSocketConnectFail(e);
                    } else {
                        listener.onSocketClosed(e);
                    }
                });
                if (!destroyed) {
                    handler.postDelayed(reconnect, ReconnectDelay);
                }
            }

            @Override
            public void onError(Exception e) {
                // Only stored here, for onClose to pass on.
                error = e;
            }
        };
        socket.connect();
    }

    /**
     * Synchronized with connect: either a pending connect sees destroyed and returns, or destory
     * closes the socket that connect has just made.
     */
    public synchronized void destory() {
        destroyed = true;
        handler.removeCallbacks(reconnect);
        socket.close();
    }
}
