/*
 * Wraps a connected java.net.Socket as an OFSSocket and delegates each call to it.
 */
package org.aldenix.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SimpleSocket implements OFSSocket
{
    private Socket Socket;

    public SimpleSocket(Socket sock)
    {
        this.Socket = sock;
    }

    public InputStream getInputStream() throws IOException
    {
        return Socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return Socket.getOutputStream();
    }

    public boolean isConnected()
    {
        return Socket.isConnected();
    }

    public boolean isClosed()
    {
        return Socket.isClosed();
    }

    public void close() throws IOException
    {
        System.err.println("CLOSING&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        // Logs a marker and the closing caller's stack to standard error before closing.
        Thread.dumpStack();
        Socket.close();
    }

    public void setSoTimeout(int timeout)
    {
        try
        {
            Socket.setSoTimeout(timeout);
        } catch (SocketException e)
        {
            // OFSSocket.setSoTimeout declares no checked exception, so a SocketException is
            // rethrown unchecked with its message. The timeout is in milliseconds, and 0 means
            // wait forever.
            throw new RuntimeException("oops... " + e.getMessage());
        }
    }

}
