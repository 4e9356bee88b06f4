/*
 * Connects the TCP game server to native code on an Android activity, with static fields holding
 * one server, its port, the activity and a Handler. startConnection runs the server's blocking
 * accept loop on one thread and a readiness watcher on another, which reports onConnected or
 * onError to native code on the GL thread. Incoming lines, already prefixed with the sender's
 * address, reach native onMessageRecieved as UTF-8 bytes. Outgoing lines are broadcast or sent to
 * one address. isConnectionOpen gates the callbacks so that a deliberate closeConnection does not
 * surface as an error, and a Handler-driven poller broadcasts "?" every ten seconds while it runs.
 */
package com.rt.tarneeb.servercom;

import android.app.Activity;
import android.os.Handler;

import com.rt.tarneeb.THETarneeb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class THETCPServerWrapper {
    private static final String TAG = "THETCPServerWrapper";
    public static interface IOnServerReady{
        void onServerReady();
        void onServerError();
        void onClientConnected(String ip);
        void onClientDisconnected(String ip);
    }
    
    static THETCPServer mTcpServer;
    static Handler mHandler;
    static Activity mContext;
    
    static int sServerPort = 0;
    
    /**
     * Set when a connection starts; cleared by closeConnection or a failed start. The message,
     * error and connected paths check it, so clearing it first silences those callbacks while a
     * server is torn down.
     */
    static boolean isConnectionOpen = false;
    private static boolean isPollerRunning = false;
    
    static IOnServerReady mListener;
  
    /**
     * Only fills static fields, so the last wrapper built supplies the activity and handler for
     * every static method. It must run before startConnection, whose callbacks cast the activity
     * to THETarneeb.
     */
    public THETCPServerWrapper(Activity ctx, Handler handler){    
        mContext = ctx;
        mHandler = handler;
    }
    
    /**
     * Returns the bound socket address, or null when no server exists.
     */
    public static String getServerAddress(){
        return mTcpServer!=null?mTcpServer.getIpAddress():null;
    }
    
    /**
     * Keeps an existing server and only updates the port the next start uses.
     */
    public static void createTCPServer(int serverPort){       
        if (mTcpServer == null)
            mTcpServer = new THETCPServer();
        sServerPort = serverPort;
    }
    
    /**
     * Returns true in every case; success or failure arrives later through native onConnected or
     * onError. The port comes from the last createTCPServer call.
     */
    public static boolean startConnection(){        
        // set before either thread starts, so the watcher does not give up before the connection is tried
        isConnectionOpen = true;
        createTCPServer(sServerPort);
        // Server thread: attaches a listener, then blocks inside startServer until the server is
        // closed or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createTCPServer above normally leaves a server here, so this branch runs only if
                // closeConnection cleared the field before the thread ran.
                if(mTcpServer==null){
                    mTcpServer = new THETCPServer(new THETCPServer.IServerSocketListener() {
                        
                        // Posts to the GL thread and drops the line if the connection has closed
                        // by the time it runs; the message already has the "address,line" form.
                        @Override
                        public void messageReceived(String ip, final String message) {
                            ((THETarneeb)mContext).runOnGLThread(new Runnable() {                            
                                @Override
                                public void run() {
                                    try{
                                        if(isConnectionOpen){
                                            onMessageRecieved(message.getBytes("UTF-8"));
                                        }
                                    }
                                    catch(UnsupportedEncodingException ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        
                        @Override
                        public void clientDisconnected(final String ip) {
                            // Connection events in this branch go through the Handler; the other
                            // branch calls mListener directly on the calling thread.
                            mHandler.post(new Runnable() {                            
                                @Override
                                public void run() {
                                    mListener.onClientDisconnected(ip);
                                }
                            });
                        }
                        
                        @Override
                        public void clientConnected(final String ip) {                            
                            mHandler.post(new Runnable() {                            
                                @Override
                                public void run() {
                                    mListener.onClientConnected(ip);
                                }
                            });
                        }
                    });
                }else{
                    // A server made by createTCPServer gets the same message path, but its
                    // connection callbacks call mListener without the Handler.
                    mTcpServer.setListener(new THETCPServer.IServerSocketListener() {
                        
                        @Override
                        public void messageReceived(String ip, final String message) {
                            ((THETarneeb)mContext).runOnGLThread(new Runnable() {                            
                                @Override
                                public void run() {
                                    try{
                                        if(isConnectionOpen){
                                            onMessageRecieved(message.getBytes("UTF-8"));
                                        }
                                    }
                                    catch(UnsupportedEncodingException ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        
                        @Override
                        public void clientDisconnected(final String ip) {
                            mListener.onClientDisconnected(ip);
                        }
                        
                        @Override
                        public void clientConnected(final String ip) {                            
                            mListener.onClientConnected(ip);
                        }
                    });
                }
                
                try {
                    isConnectionOpen = true;
                    // Blocks here for the life of the server.
                    mTcpServer.startServer(sServerPort);                    
                }catch (Exception e) {
                        e.printStackTrace();
                        // A false flag means closeConnection caused the failure, so nothing is
                        // reported. Otherwise the error goes to native code and the server is torn
                        // down.
                        if(isConnectionOpen){
                            callNativeOnError();
                            closeConnection();
                        }                       
                    isConnectionOpen = false;
                }                              
            }
        }).start();
        
        // Watcher thread: spins until the socket is bound, the flag is cleared or 11000 ms pass,
        // then reports the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                
                if(mTcpServer==null)
                    result = false;
                else{
                    // Holding the server's monitor here also blocks its synchronized methods, such
                    // as addClient, until the wait ends. closeConnection clears the flag before
                    // locking so this loop can exit.
                    synchronized (mTcpServer) {
                        long startTimeStamp = System.currentTimeMillis();
                        while(mTcpServer!=null&&!mTcpServer.isConnected()){
                            long endTimeStamp = System.currentTimeMillis();
                            if( !isConnectionOpen || (endTimeStamp-startTimeStamp)>11000){
                                result=false;
                                break;
                            }
                        }
                    }
                    // Checked again after the loop, so a bind right at the timeout still counts
                    // and a close during the wait does not.
                    if(mTcpServer!=null&&mTcpServer.isConnected()&&isConnectionOpen)
                        result = true;
                }
                if(result){
                    ((THETarneeb)mContext).runOnGLThread(new Runnable() {                        
                        @Override
                        public void run() {               
                            onConnected();
                                 
                        }
                    });
                }                    
                else if(isConnectionOpen)
                    callNativeOnError();
            }
        }).start();
        
        return true;
    }
    
    /**
     * Stops the accept loop and all clients, then drops the server so the next startConnection
     * creates a new one. The inner null check covers another caller that cleared the field while
     * this one waited for the lock.
     */
    public static void closeConnection(){
        if(mTcpServer!=null){
            // cleared before the lock, which the watcher holds while it polls this flag
            isConnectionOpen = false;
            synchronized (mTcpServer) {
              if(mTcpServer!=null){
                  try {
                        mTcpServer.stopServer();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                  mTcpServer = null;
              }
            }
            
        }        
    }
    
    /**
     * Schedules the first keep-alive ten seconds out; each run reschedules itself only while
     * isPollerRunning is set.
     */
    public static void startPoller(){
        isPollerRunning = true;
        pollMessage();
    }
    
    public static void endPoller(){
        // Removes any pending run before clearing the flag, so no further broadcast goes out.
        mHandler.removeCallbacks(mPollerRunnable);
        isPollerRunning = false;
    }
    
    /**
     * Restarts the ten-second countdown: a call 7 s after the last post pushes the next "?" from
     * 10 s to 17 s.
     */
    public static void updatePoller(){
        mHandler.removeCallbacks(mPollerRunnable);
        pollMessage();
    }
    
    private static Runnable mPollerRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the connection closes, the chain stops without rescheduling, until startPoller
            // or updatePoller posts it again.
            if (isConnectionOpen&&mTcpServer!=null){                
                sendMessage("?");
                if(isPollerRunning) pollMessage();                
            }            
        }
    };
    
    private static void pollMessage(){
        mHandler.postDelayed(mPollerRunnable, 10000);    //10 sec
    }
    
    public static void closeClient(String ip){
        if(mTcpServer!=null) mTcpServer.closeClient(ip);
    }
    
    /**
     * Broadcasts with a trailing newline, since clients read whole lines. The local copy below is
     * delivered even when no server exists.
     */
    public static void sendMessage(String msg){
        if(mTcpServer!=null){
            String msgLine = msg + "\n";
            mTcpServer.sendBroadCastMessage(msgLine);
        }
        // the host also receives its own message, as if sent from the local address
        String msg_str = "/127.0.0.1" + "," + msg;
        onMessageRecieved(msg_str.getBytes());
    }

    public static void sendMessage(String ip, String message){
        if(mTcpServer!=null){
            message+="\n";
            mTcpServer.sendMessage(ip, message);
        }
    }
    
    /**
     * Native callbacks run on the GL thread, not on the caller's thread.
     */
    static void callNativeOnError(){
        ((THETarneeb)mContext).runOnGLThread(new Runnable() {
            
            @Override
            public void run() {
                onError();                        
            }
        });
    }
    
    /**
     * Receives "address,line" bytes, both from remote clients and from the host's own broadcasts.
     */
    public static native void onMessageRecieved(byte [] responseBytes);
    public static native void onConnected();    
    public static native void onError();
}
