/*
 * Keeps a long-lived TCP connection to a server chosen from stored settings, running on a
 * background thread started by onStartCommand. That thread sends an "online" packet, then reads
 * the socket in chunks and extracts a JSON object from the first "{" to the last "}". A "data"
 * command re-authorises and an "update" command downloads content; both then call onDataCommand on
 * every registered listener. When the connection ends, the socket is closed and onStartCommand
 * runs again after five seconds, as long as mIsStarted is still true. Clients reach the listener
 * list through the binder returned by onBind.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;
import ru.garreza.bayerconferenceprague2018.utility.Authorise;
import ru.garreza.bayerconferenceprague2018.utility.ContentDownloader;

public class SocketService extends Service
{

    /**
     * The socket thread iterates this list while binder calls add or remove entries; a
     * copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    private List<ISocketServiceListener> mListeners = new CopyOnWriteArrayList<ISocketServiceListener>();
    /**
     * Written on the main thread in onStartCommand and onDestroy and read on the socket thread, so
     * volatile makes each change visible to the read loop and the reconnect check.
     */
    private volatile boolean mIsStarted = false;
    private final Binder mBinder = new SocketServiceBinder();


    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    public Thread mSocketThread;
    /**
     * Created in onCreate, so the delayed reconnect posted from the socket thread runs on the
     * thread that created the service.
     */
    Handler handler;
    String mServer;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Set before the thread starts so that the read-loop condition holds from the first pass.
        mIsStarted = true;
        EventSQLiteHelper datasource = new EventSQLiteHelper(this);
        EventVariable alternate_server = datasource.getEventVariable("server_alternate");
        boolean server_check = new DataStorePrefs(this).getBooleanByKey("server_address_enabled");
        Log.d("SocketService", "server_address_enabled Auth = " + server_check);
        boolean check_profile = false;


        if (alternate_server != null)
        {
            Log.d("SocketService", "server_alternate = " + alternate_server.getVar_value());
            // Only the value "true", in any letter case, counts as enabled.
            if(alternate_server.getVar_value().equalsIgnoreCase("true"))
                check_profile = true;
        }
        // Use the alternate server only when it is enabled and actually set
        String temp_alt_server = new DataStorePrefs(this).getStringByKey("ALTER_SERVER_IP");
        if (((server_check) || (check_profile)) && (!temp_alt_server.equalsIgnoreCase("")))
        {
            mServer = new DataStorePrefs(this).getStringByKey("ALTER_SERVER_IP");
        }
        else
        {
            // The common server is used when neither switch is on or the stored alternate address
            // is empty.
            mServer = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
        }


        mSocketThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // Lifts any StrictMode network ban for this worker thread only.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitNetwork()
                        .build();
                StrictMode.setThreadPolicy(policy);
                try
                {
                    InetAddress serverAddress = InetAddress.getByName(mServer);
                    Log.d("SocketService", "InetAddress = " + serverAddress.toString());
                    mSocket = new Socket(serverAddress, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                    mSocket.setTcpNoDelay(true);
                    mSocket.setSoLinger(false, 0);
                    // Matches the 4096-byte cap applied to each chunk below.
                    mSocket.setReceiveBufferSize(4096);

                    mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
                    mInputStream = new BufferedInputStream(mSocket.getInputStream());

                    CommandMessage msg = new CommandMessage(SocketService.this, "online", null);
                    // The "online" packet is always the first thing written, before any reading
                    // starts.
                    byte[] _msg = DataPacker.pack(new CoreMessage(SocketService.this, msg, false));

                    if (mOutputStream != null)
                    {
                        mOutputStream.write(_msg);
                        mOutputStream.flush();
                    }
                    Log.d("SocketService", "(!mSocket.isConnected() || mSocket.isClosed()) = " + (!mSocket.isConnected() || mSocket.isClosed()));
                    String partial = "";
                    while (mIsStarted && mSocket.isConnected() && !mSocket.isClosed())
                    {
                        // Wait for the next bytes; -1 means the server closed the connection
                        mInputStream.mark(1);
                        // Reading one byte blocks until data arrives; reset then rewinds to the
                        // mark, so that byte stays in the stream and is counted by available().
                        if (mInputStream.read() == -1) break;
                        mInputStream.reset();
                        int length = mInputStream.available();
                        if (length != 0)
                        {
                            // If 6000 bytes are available, 4096 are read now and the remaining
                            // 1904 on the next pass.
                            if (length > 4096){
                                length = 4096;
                            }
                            byte[] buffer = new byte[length];

                            mInputStream.read(buffer, 0, buffer.length);

                            // Left-over text from an incomplete earlier read is put in front, and
                            // the bytes are decoded with the platform default charset.
                            String received = partial + new String(buffer);

                            Log.d("SocketService", "thread reading from socket: "+buffer.length);
                            Log.d("SocketService", "thread reading from socket: "+received);
                            // If the text is {"command":"da, then index_first is 0 and index_last
                            // is -1, so it is kept in partial and not parsed; the next chunk ta"}
                            // completes it. Text with no braces at all gives -1 for both and is
                            // dropped.
                            int index_first = received.indexOf("{");
                            int index_last = received.lastIndexOf("}");
                            // A message split across reads is kept until its closing "}" has come
                            partial = index_last < index_first ? received : "";
                            if (index_first >= 0 && index_last > index_first && received.contains("command"))
                            {
                                // Everything from the first "{" to the last "}" is parsed as a
                                // single object, so two messages in one read become one substring.
                                received = received.substring(index_first, index_last + 1);
                                Log.d("SocketService", "Substring recieved: " + received);
                                JSONObject json_out_msg = new JSONObject(received);

                                // getString throws JSONException when the key is absent, which
                                // ends the loop and leads to a reconnect.
                                String command = json_out_msg.getString("command");

                                Log.d("SocketService", "Substring recieved command: " + command);
                                if (command.equalsIgnoreCase("data"))
                                {
                                    new Authorise(SocketService.this).authorise();
                                    Log.d("SocketService", "Authorise is done");
                                    for (ISocketServiceListener l : mListeners)
                                    {
                                        l.onDataCommand();
                                    }
                                }
                                else if (command.equalsIgnoreCase("update"))
                                {
                                    // The download runs on this socket thread, so no further
                                    // socket data is read until it, the date save and the listener
                                    // calls finish.
                                    ContentDownloader contentDownloader = new ContentDownloader(SocketService.this, false);
                                    contentDownloader.setBackground_download(true);
                                    contentDownloader.getListOfFiles();
                                    contentDownloader.download(null, null);
                                    Log.d("SocketService", "Udpate is downloaded");
                                    Log.d("SocketService", "Udpate date = " + contentDownloader.getUpdate_date());
                                    new DataStorePrefs(SocketService.this).saveIntByKey("update_date", contentDownloader.getUpdate_date());

                                    for (ISocketServiceListener l : mListeners)
                                    {
                                        l.onDataCommand();
                                    }
                                }
                            }
                        }
                    }

                }
                catch (NullPointerException e)
                {
                    // Each caught failure is only printed; control then always falls through to
                    // closeSocket and the scheduled reconnect.
                    e.printStackTrace();
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                closeSocket();
                // The connection has ended: connect again after a pause while the service runs
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-running onStartCommand picks the server again from current settings
                        // and starts a fresh thread; nothing happens if onDestroy has already
                        // cleared the flag.
                        if (mIsStarted)
                            onStartCommand(intent, flags, startId);
                    }
                }, 5000);
            }
        });
        mSocketThread.start();
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the flag stops the read loop at its next check and makes any pending reconnect
        // do nothing. Closing the socket makes a read that is blocked waiting for data fail, which
        // ends the thread.
        mIsStarted = false;
        closeSocket();
        mSocketThread = null;
    }

    private void closeSocket()
    {
        try
        {
            // mSocket is still null if no connection was ever made.
            if (mSocket != null)
                mSocket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // A client that binds before any start call triggers startService, so binding alone still
        // opens the connection.
        if (!mIsStarted)
        {
            startService(intent);
        }
        return mBinder;
    }

    /**
     * Callbacks are invoked on the socket thread, not the main thread.
     */
    public interface ISocketServiceListener
    {

        void onUpdateCommand();

        void onDataCommand();
    }

    /**
     * Returned by onBind; clients cast the IBinder to this type to register or remove listeners.
     */
    public class SocketServiceBinder extends Binder
    {
        public void registerListener(ISocketServiceListener l)
        {
            mListeners.add(l);
        }

        public void unregisterListener(ISocketServiceListener l)
        {
            mListeners.remove(l);
        }
    }
}
