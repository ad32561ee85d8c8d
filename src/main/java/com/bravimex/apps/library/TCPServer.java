package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP Server
 */
public class TCPServer {
    // sets up local server listener variable
    private ServerSocket server;
    private int tcpServerId = 0;
    private boolean badSocket = false; // Is the server dead?
    private boolean socketActive = false;
    private boolean autoBroadcast = false;
    /**
     * Keyed by each client's socket guid; a second client reporting the same guid replaces the
     * earlier entry, which then gets no broadcasts and is not disconnected by disconnect().
     */
    private ConcurrentHashMap<String,TCPClient> connectedClients = new ConcurrentHashMap<String,TCPClient>();

    /**
     * Listener interface for when we recieve a messge
     */
    public static interface OnMessageReceived {
        public void messageReceived(String message, String fromClientGuid);
    }

    private OnMessageReceived mMessageListener = null;

    /**
     * Sets up the message listener
     * @param listener
     */
    public void setMessageRecievedListener(OnMessageReceived listener){
        mMessageListener = listener;
    }

    /**
     * Thread that keeps a connected client running
     */
    public static class SocketThreadTest extends Thread{

        private TCPClient client;

        public SocketThreadTest(TCPClient client){

            this.client = client;

        }

        public void run(){
            Log.d("Client Thread", client.getSocketGuid() + " is running!");
            // Blocks for the client's whole lifetime, so the "is dead" log only prints after the
            // client's own run loop returns.
            client.run();
            Log.d("Client Thread", client.getSocketGuid() + " is dead!");
        }
    }



    /**
     * Constructor
     * @param port - port to run on
     */
    public TCPServer(int port){
        try{
            // On failure server stays null and badSocket is set; run() must not be called then,
            // since accept() would throw on null.
            server = new ServerSocket(port);
        }catch (IOException e){
            e.printStackTrace();
            badSocket = true;
            server = null;
        }
    }

    /**
     * Sets the Autobroadcast setting
     * If this is turned on, then all messages will be sent to all connected clients
     * @param b
     */
    public void setAutoBroadcast(boolean b){
        autoBroadcast = b;
    }

    /**
     *  Returns if the socket is bad (dead)
     * @return
     */
    public boolean getBadSocket(){
        return badSocket;
    }

    /**
     * Sets the Server ID.  This is to help keep track of it
     * @param i
     */
    public void setTcpServerId(int i){
        tcpServerId = i;
    }

    /**
     * Returns the TCP server ID
     * @return
     */
    public int getTcpServerId(){
        return tcpServerId;
    }

    /**
     * Stops the server and disconnects all connected clients
     */
    public void disconnect() {
        // Closing the listening socket ends a pending accept(), and run() then stops.
        socketActive = false;
        ServerSocket listening = server;
        try {
            if (listening != null) listening.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (TCPClient client : connectedClients.values()){
            client.disconnect();
        }
    }

    /**
     * Run the server, accepting clients until it is stopped or fails
     */
    public void run() {
        socketActive = true;

        try {
            while (socketActive) {
                try {
                    Socket socket = server.accept();
                    TCPClient client = new TCPClient(socket);
                    String clientGuid = client.getSocketGuid();
                    client.setMessageRecievedListener(clientMessageRecieved);
                    Log.d("Connected", socket.getInetAddress().toString() + " : " + clientGuid);

                    // The map is written here on the accept thread and read by broadcastMessage on
                    // client threads, so it is a concurrent map.
                    connectedClients.put(clientGuid, client);

                    SocketThreadTest stt = new SocketThreadTest(client);
                    stt.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    socketActive = false;
                    badSocket = true;
                }

            }
            socketActive = false;
            // A failed close is also reported through badSocket.
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
        }

        server = null;
    }




    /**
     * This recieves the message from the client
     */
    private TCPClient.OnMessageReceived clientMessageRecieved = new TCPClient.OnMessageReceived() {
        @Override
        public void messageReceived(int i, String message, String clientGuid) {
            // With auto-broadcast on, the message goes to every other client and then to the
            // listener (untrimmed list send, trimmed listener call); with it off, only the
            // listener sees it.
            if (autoBroadcast) {
                broadcastMessage(message, clientGuid,null);
            }else{
                if (mMessageListener != null) {
                    mMessageListener.messageReceived(message.trim(), clientGuid);
                }
            }
        }
    };

    /**
     * Sends the broadcast message to all clients
     * @param message - Message to send
     * @param exceptGuid - Guid to skip sending to
     * @param onlyGuid - Guid to only send to
     */
    public void broadcastMessage(String message, String exceptGuid, String onlyGuid) {
        Log.d("Got Message",message);

        if (message == null) return;
        // A null exceptGuid sends nothing at all; pass "server" to reach every client without the
        // listener callback.
        if (exceptGuid == null) return;

        //send message to everyone
        for (String guid : connectedClients.keySet()){
            if (guid.contentEquals(exceptGuid)){
                continue;
            }

            // if we need to only send to a particular guid, then do it
            if (onlyGuid != null){
                if (!guid.contentEquals(onlyGuid)){
                    continue;
                }
            }

            TCPClient client = connectedClients.get(guid);
            // Clients that have stopped stay in the map but are skipped here.
            if (client.getServerRunning()){
                client.sendMessage(message);
            }
        }

        // "server" marks a message that came from this side, so it is not echoed back to the local
        // listener.
        if (!exceptGuid.contentEquals("server")){
            if (mMessageListener != null) {
                mMessageListener.messageReceived(message.trim(), exceptGuid);
            }
        }
    }

}
