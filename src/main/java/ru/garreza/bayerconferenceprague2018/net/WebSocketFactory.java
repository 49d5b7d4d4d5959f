/*
 * Lets JavaScript in the WebView open web socket clients through getInstance, which gives each
 * socket a unique id and starts connecting. Each socket's open, message, close and error callbacks
 * run on the client's own thread; sendEvent turns them into a JSON event and posts a javascript:
 * URL load to the handler's thread, where the WebView is used. The page therefore learns of
 * everything by id, and the socket may be returned before its "open" event arrives.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface that lets a page open a web socket, mostly to MyWebSocketServer
 * (ws://127.0.0.1:8091). The page calls WebSocketFactory.getInstance(url) and keeps the returned
 * socket under its getId(); every event comes back as
 * javascript:WebSocket.triggerEvent({"_target":id,"type":"open|message|close|error","data":...}).
 */
public class WebSocketFactory {

    private static final String TAG = "MoscowGarreZa";

    private Handler handler;
    private WebView webView;
    /**
     * Counts sockets made by this factory; each new socket gets the next value, so ids are
     * "socket1", "socket2" and so on.
     */
    private int lastId = 0;

    public WebSocketFactory(Handler handler, WebView webView) {
        // Events are loaded into the page on the main thread.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.webView = webView;
    }

    @JavascriptInterface
    public PageSocket getInstance(String url) {
        Log.d(TAG, "WebSocketFactory.getInstance url = " + url);
        PageSocket socket = new PageSocket(URI.create(url), "socket" + (++lastId));
        // connect starts the client's own thread and returns without waiting, so the "open" event
        // follows later.
        socket.connect();
        return socket;
    }

    private void sendEvent(String id, String type, String data) {
        String event;
        try {
            // JSONObject quotes and escapes every value, so message text cannot break out of the
            // argument of triggerEvent.
            event = new JSONObject().put("_target", id).put("type", type).put("data", data).toString();
        } catch (JSONException e) {
            return;
        }
        // '%' is escaped so the URL decoding of a javascript: URL does not break the literal
        final String script = "javascript:WebSocket.triggerEvent(" + event.replace("%", "\\u0025") + ")";
        // The client's callbacks run on its socket thread, but a WebView may only be used from the
        // thread it was created on, so the load is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    /**
     * The socket object handed to the page; only getId, send and close are visible to JavaScript.
     */
    public class PageSocket extends WebSocketClient {
        private String id;

        PageSocket(URI serverUri, String id) {
            super(serverUri);
            this.id = id;
        }

        @JavascriptInterface
        public String getId() {
            return id;
        }

        @JavascriptInterface
        @Override
        public void send(String text) {
            Log.d(TAG, "WebSocketFactory send " + text);
            super.send(text);
        }

        @JavascriptInterface
        @Override
        public void close() {
            super.close();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            sendEvent(id, "open", "");
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "WebSocketFactory message " + message);
            sendEvent(id, "message", message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            sendEvent(id, "close", reason);
        }

        @Override
        public void onError(Exception ex) {
            // String.valueOf turns a missing message into the text "null", so the error event
            // always carries a string.
            sendEvent(id, "error", String.valueOf(ex.getMessage()));
        }
    }
}
