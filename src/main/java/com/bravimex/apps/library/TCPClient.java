/*
 * A line-based TCP client. One constructor connects to an address and port, and the other wraps an
 * existing socket. run() then creates the reader and writer and blocks its calling thread, passing
 * each received line to the listener with the server id and a per-instance GUID. It stops when the
 * peer closes, disconnect() is called or an error occurs. sendMessage writes through the writer
 * that run() creates, so sends before run() starts are dropped.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

public class TCPClient {
    public interface OnMessageReceived
    {
        void messageReceived(int serverID, String message, String guid);
    }
    /**
     * Set when the connect fails, a read fails or closing fails. Nothing resets it.
     */
    private boolean badSocket = false;

    public boolean getBadSocket() { return badSocket; }

    private Socket socket;

    private BufferedReader in;
    private PrintWriter out;
    private boolean socketActive = false;
    private String serverMessage = null;
    private OnMessageReceived mMessageListener = null;
    private String ipad;
    private int tcpServerId = 0;
    /**
     * A random UUID per instance, so a listener shared by several clients can tell which
     * connection a message came from.
     */
    private String socketGuid;

    public void setMessageRecievedListener(OnMessageReceived listener)
    {
        this.mMessageListener = listener;
    }
    /**
     * The connection is made synchronously here. On IOException the socket is left null and
     * badSocket is set, and the "connected" log line is written either way.
     */
    public TCPClient(String ipAddress, int portNumber)
    {
        socketGuid = UUID.randomUUID().toString();
        ipad = ipAddress;
        try {
            socket = new Socket(ipAddress, portNumber);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            badSocket = true;
            socket = null;
        }
        Log.d("New Client", "Client connected with address!");
    }

    public TCPClient(Socket sock)
    {
        socket = sock;
        socketGuid = UUID.randomUUID().toString();
        Log.d("New Client", "Client connected with a socket!");
    }

    public void setTcpServerId(int tcpServerId){
        this.tcpServerId = tcpServerId;
    }
    public int getTcpServerId(){ return tcpServerId; }
    public String getSocketGuid() { return this.socketGuid; }

    public boolean getServerRunning() { return socketActive; }

    /**
     * The message is dropped with an error log if run() has not created the writer yet, or if the
     * writer has hit an error. Otherwise println sends it followed by a line separator.
     */
    public void sendMessage(String msg)
    {
        if (this.ipad != null)
            Log.d("Socket Message", "Sending (" + ipad + "): " + msg);
        else
            Log.d("Socket Message", "Sending: " + msg);

        if (out != null && !out.checkError()) {
            out.println(msg);
            out.flush();
        }
        else
            Log.e("Socket Message", "SEND FAIL!");
    }

    /**
     * Clears the flag and closes the socket, which ends a blocking readLine in run().
     */
    public void disconnect()
    {
        socketActive = false;
        Socket open = socket;
        try
        {
            if (open != null) open.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void run()
    {
        // The flag is set before the streams open, so getServerRunning reports true for the whole
        // read loop.
        socketActive = true;
        if (this.ipad != null)
            Log.d("Socket Start", "Running Socket Client (" + this.ipad + ")");
        else
            Log.d("Socket Start", "Running Socket Client from Existing Socket");

        try
        {
            // The PrintWriter is created with autoflush on, on top of the explicit flush in
            // sendMessage.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // A null readLine means the peer closed, which ends the loop.
            while (socketActive)
            {
                serverMessage = in.readLine();
                if (serverMessage == null)
                    break;

                // The listener receives the trimmed line and runs on the thread that called run().
                // The log below prints the untrimmed text.
                if (mMessageListener != null)
                    mMessageListener.messageReceived(this.tcpServerId, serverMessage.trim(), this.socketGuid);

                Log.d("Client Message", serverMessage);

                serverMessage = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            badSocket = true;
            socketActive = false;
        }

        // Whatever ended the loop, the client is marked inactive, the socket is closed and the
        // reference is dropped.
        socketActive = false;

        try
        {
            socket.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            badSocket = true;
        }

        socket = null;
    }
}
