/*
 * WebSocket server bound to the loopback address on port 8091 and shared as one instance that
 * getInstance creates and starts on first use. Each incoming text message is handed to
 * CommandHandler for parsing. The most recently opened connection is kept so sendDataToWebSocket
 * can reply on it.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MyWebSocketServer extends WebSocketServer {

    private final static String TAG = WebSocketServer.class.getSimpleName();

    private final static int SOCKET_PORT = 8091;

    /**
     * Replaced on every onOpen and not cleared on close. Sending before any client has connected
     * throws NullPointerException.
     */
    private WebSocket mWebSocket;

    /**
     * Unlike the no-argument constructor, this one does not call start.
     */
    public MyWebSocketServer(InetSocketAddress address){
        super(address);
    }
    public MyWebSocketServer(){
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), SOCKET_PORT));

        start();
    }
    public static MyWebSocketServer mWebServer = null;
    public static MyWebSocketServer getInstance(){
        if(mWebServer == null)
            mWebServer = new MyWebSocketServer();

        return mWebServer;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.d(TAG,"Server onOpen()");

        mWebSocket = conn;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.d(TAG,"Server onClose()");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.d(TAG,"Server onMessage() message = " + message);

        CommandHandler dataHandler = CommandHandler.getInstance();
        dataHandler.parseWebSocketMessage(message);
    }


    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.d(TAG,"Server onClose()");
    }

    public void sendDataToWebSocket(String data){

        Log.d(TAG,"sendDataToWebSocket " + data);
        mWebSocket.send(data);
    }
}
