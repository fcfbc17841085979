/*
 * Adapts an I2P streaming socket to OFSSocket, keeping a read timeout that is reapplied to the
 * socket whenever either stream is fetched.
 */
package org.aldenix.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.i2p.client.streaming.I2PSocket;

public class OFSI2PSocket implements OFSSocket {
    I2PSocket        Socket;
    /**
     * Stays 0 until setSoTimeout is called; getInputStream and getOutputStream push this value
     * onto the socket each time.
     */
    private int      ReadTimeout;
    
    public OFSI2PSocket(I2PSocket socket)
    {
        this.Socket = socket;
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        InputStream inputStream = Socket.getInputStream();
        Socket.setReadTimeout(ReadTimeout);
        inputStream = Socket.getInputStream();
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        Socket.setReadTimeout(ReadTimeout);
        return Socket.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        // Derived from isClosed alone, so a socket counts as connected until it is closed.
        return !Socket.isClosed();
    }

    @Override
    public boolean isClosed() {
        return Socket.isClosed();
    }
    
    @Override
    public void close() throws IOException {
        Socket.close();
    }

    @Override
    public void setSoTimeout(int timeout) {
        ReadTimeout = timeout;
        Socket.setReadTimeout(ReadTimeout);
    }
    
    



}
