/*
 * Sends a byte packet over TCP to a host and port fixed at construction, opening one short-lived
 * connection per call. send resolves the host, writes and flushes the bytes, then closes the
 * socket.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketManager {

    private Socket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    public int COMMON_SERVERPORT;
    public String COMMON_SERVER_IP;

    public SocketManager(String ip, int port){
        COMMON_SERVER_IP = ip;
        COMMON_SERVERPORT = port;
    }

    public void send(byte[] packet){
        // Installs a thread policy that permits network use, so send can run on the calling
        // thread, including the main thread, without StrictMode rejecting the connection.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        try {
            InetAddress serverAddr = InetAddress.getByName(COMMON_SERVER_IP);
            Log.d("SocketManager", "InetAddress = " + serverAddr.toString());
            // Each call opens a new connection to the address and port given at construction,
            // and closes it once the packet is written.
            mSocket = new Socket(serverAddr, COMMON_SERVERPORT);
            mSocket.setTcpNoDelay(true);
            mSocket.setSoLinger(false, 0);
            mSocket.setReceiveBufferSize(4096);

            mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
            mInputStream = new BufferedInputStream(mSocket.getInputStream());

            if (mOutputStream != null) {
                mOutputStream.write(packet);
                mOutputStream.flush();
            }
            mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
