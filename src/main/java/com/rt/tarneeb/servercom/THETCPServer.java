/*
 * Runs a line-based TCP server. A blocking accept loop binds the port, gives each accepted socket
 * its own reader thread, and keeps those threads in a shared pool with at most one entry per
 * address text. Each line a client sends goes to the listener as "address,line". Outgoing text is
 * written to one client, to all clients, or to all but one. A client whose write fails or whose
 * stream ends is closed and dropped from the pool. The pool is guarded by its own lock, and most
 * pool methods also hold the server's monitor. startServer blocks its caller until stopServer
 * closes the socket.
 */
package com.rt.tarneeb.servercom;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class THETCPServer {
    private static final String TAG = "THETCPServer"; 
    
    /**
     * Volatile so that the socket assigned on the thread inside startServer is seen by
     * isConnected, getIpAddress and stopServer when they are called from other threads.
     */
    private volatile ServerSocket mServer;
    private int mServerPort;
    /**
     * Stays null with the no-argument constructor. It must be set before any client sends a line,
     * since onMessageReceived calls it without a check.
     */
    private IServerSocketListener mServerListener=null;
    
    /**
     * Of these, only messageReceived is called by this class, and it runs on the sending client's
     * reader thread.
     */
    public interface IServerSocketListener{        
        void clientConnected(String ip);
        void clientDisconnected(String ip);
        void messageReceived(String ip, String message);
    }
    
    public THETCPServer(){}
    
    public THETCPServer(IServerSocketListener listener){
        mServerListener = listener;
    }
    
    public void setListener(IServerSocketListener listener){
        mServerListener = listener;
    }
    
    /**
     * Blocks the calling thread inside run's accept loop until the server socket is closed or
     * fails, so call it from a worker thread.
     */
    public void startServer(int port) throws Exception{
        mServerPort = port;        
                
        run();
    }
    
    /**
     * Clients are closed without each one removing itself, since the pool is cleared in one step.
     * Closing the server socket afterwards makes the pending accept throw, which ends run.
     */
    public void stopServer() throws IOException{
        closeAllClients();
        isServerConnected = false;
        if(mServer!=null)
            mServer.close();  
    }
    
    private void closeAllClients() {
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=0;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    element.closeConncetion(false);
                }
                mClientThreads.clear();
            }
        }
    }
    
    public synchronized void closeClient(String ip){
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=0;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    if(element.getIp()==null) {
                        element.closeConncetion(true);
                    closeClient(ip);
                        return;
                    }
                    if(element.getIp().equals(ip)){
                        element.closeConncetion(true);
                        return;
                    }
                }
            }
        }
    }
            
    /**
     * True once bind has succeeded; the wrapper polls this to learn when the server is ready.
     */
    public boolean isConnected(){
        return mServer==null?false:mServer.isBound();
    }
    
    /**
     * Writes to the first client with that address and does nothing if none matches. The message
     * is written as given, so the caller adds the line break that the client's reader needs.
     */
    public synchronized void sendMessage(String ip, String message){
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=0;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    if(element.getIp()==null) {
                        element.closeConncetion(true);
                    sendMessage(ip, message);
                        return;
                    }
                    if(element.getIp().equals(ip)){
                        flushMessageToClientWriter(element , message);
                        return;
                    }
                }
            }
        }
    }   
    
    private synchronized void addClient(ClientThread pCt){
        String ip = pCt.getIp();
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=0;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    if(element.getIp()==null) {
                        element.closeConncetion(true);
                        addClient(pCt); 
                        return;
                    }
                    if(element.getIp().equals(ip)){
                        element.closeConncetion(true);                       
                        mClientThreads.add(pCt);
                        return;
                    }
                }                              
            }
            mClientThreads.add(pCt);
        }
    }
    
    /**
     * Sends to every client except the one whose address equals exceptionIp, such as the sender of
     * a relayed line.
     */
    public synchronized void sendMulticastMessage(String message, String exceptionIp){
        sendMessageToClientPool(message, 0, exceptionIp);
    }
    
    public synchronized void sendBroadCastMessage(String message){
        sendMessageToClientPool(message, 0);
    }   
    
    /**
     * After a failed write, scanning resumes at the same index: the failing client was removed, so
     * the next one moved down into that slot. With [A, B, C] and a failure at B (index 1), the
     * list becomes [A, C] and the retry starts at index 1 with C.
     */
    private synchronized void sendMessageToClientPool(String message, int fromPos){
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=fromPos;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    if(!flushMessageToClientWriter(element , message)){
                        sendMessageToClientPool(message, i);
                        return;
                    }
                }
            }
        }
    }

    
    /**
     * Uses the same restart scheme as the two-argument form. An entry with a null address is
     * closed and the scan resumes at its index.
     */
    private synchronized void sendMessageToClientPool(String message, int from, String exceptionIp){
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=from;i<mClientThreads.size();i++){
                    ClientThread element = mClientThreads.get(i);
                    if(element.getIp()==null){
                        element.closeConncetion(true);
                        sendMessageToClientPool(message, i, exceptionIp);
                        return;
                    }                    
                    if(element.getIp().equals(exceptionIp)) continue;                      
                    if(!flushMessageToClientWriter(element , message)){
                        sendMessageToClientPool(message, i, exceptionIp);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Returns false only when the write throws. The client is then closed and removed from the
     * pool, which the pool senders rely on to resume at the same index.
     */
    private synchronized boolean flushMessageToClientWriter(ClientThread ct, String message) {
        BufferedWriter out = ct.getWriter();
        boolean result = false;
        // a client whose thread has not made its writer yet misses the message
        if (out == null) return true;
        try {             
            out.append(message);
            out.flush();
            
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            ct.closeConncetion(true);
        } 
        return result;
    }
    
    /**
     * Reports the address the socket was bound to; because only a port is given to bind, this is
     * the wildcard address.
     */
    public String getIpAddress(){
        return mServer!=null?mServer.getInetAddress().getHostAddress():null;
    }
        
    /**
     * One thread per accepted socket. It reads lines until the stream ends or fails, and it owns
     * the writer that the send methods use.
     */
    class ClientThread extends Thread{
        Socket myclientSocket = null;        
        String ip=null;
        BufferedWriter mWriter;
        boolean mRun=false;
        public ClientThread(Socket clientSocket){
            myclientSocket = clientSocket;
            // The address text becomes the pool key and the prefix of every forwarded line; an
            // unconnected socket gets an empty key.
            if(clientSocket.isConnected()){
                ip =clientSocket.getInetAddress().toString();
            }else{
                ip="";
            }
        }               
        
        public BufferedWriter getWriter(){
            return mWriter;
        }
        
        public String getIp(){
            return ip;
        }
        
        /**
         * Closing the socket makes a blocked readLine throw, so the reader loop ends through its
         * catch block. Pass false when the caller clears the pool itself, as closeAllClients does.
         */
        public void closeConncetion(boolean removeFromPool){
            mRun=false;
                try {
                    myclientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }                
                if(removeFromPool)
                    removeClient(this);
            }
        
        @Override
        public void run(){
            try{
                final BufferedReader reader = new BufferedReader(new InputStreamReader(myclientSocket.getInputStream()));
                // The writer is created here, on the reader thread. Until this point getWriter
                // returns null, and sends skip this client.
                mWriter = new BufferedWriter(
                        new OutputStreamWriter(myclientSocket.getOutputStream(), "UTF-8"));               
                mRun = true;
                do{
                    String data = reader.readLine();
                    if(data!=null) onMessageReceived(ip, data);
                    else closeConncetion(true);    // end of stream: the client went away
                }while(mRun);                                                            
            }catch(IOException e){
                closeConncetion(true);
            }            
        }
    }
    
    /**
     * Shared by the accept thread, every reader thread and callers of the send methods. Each scan
     * locks the list itself so that removals made during a close do not interleave with iteration.
     */
    List<ClientThread> mClientThreads = Collections.synchronizedList(new ArrayList<ClientThread>());
    
    /**
     * Removes by identity, not by address. So when an old thread replaced by addClient later
     * closes itself, the newer entry for the same address stays.
     */
    private synchronized void removeClient(ClientThread ct) {
        ClientThread element;
        synchronized (mClientThreads) {
            if(!mClientThreads.isEmpty()){
                for(int i=0;i<mClientThreads.size();i++){
                    element = mClientThreads.get(i);
                    if(element.getIp()==null) {
                        mClientThreads.remove(element);
                        removeClient(ct);
                        return;
                    }
                    if(element == ct){
                        mClientThreads.remove(element);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Cleared by stopServer. The loop only sees this after accept returns, so stopping relies on
     * closing the socket to break a pending accept.
     */
    boolean isServerConnected = false;
    private void run() throws Exception {
        Socket socket;
        
        try{
            mServer = new ServerSocket();
            mServer.setReuseAddress(true);            
            mServer.bind(new InetSocketAddress(mServerPort));

            isServerConnected = true;
            
            while(isServerConnected){                                                          
                socket = mServer.accept();
                ClientThread ct = new ClientThread(socket);
                // The thread starts before it joins the pool, and its writer may still be null,
                // which flushMessageToClientWriter treats as a skip.
                ct.start();
                addClient(ct);
            }
        }
        catch(IOException e){
            e.printStackTrace();
            throw e;            
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;            
        }
    }

    
    
    
    private synchronized void onMessageReceived(String ip, String message){
        mServerListener.messageReceived(ip, ip+","+message);
    }
}
