/*
 * Wraps a java.net.ServerSocket so plain TCP listening fits OFSServerSocket, with each accepted
 * Socket becoming a SimpleSocket.
 */
package org.aldenix.com;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public class SimpleServerSocket implements OFSServerSocket
{
    public static final Logger Log = Logger.getLogger(SimpleServerSocket.class.getName());
    private ServerSocket Server;

    public SimpleServerSocket(ServerSocket server)
    {
        this.Server = server;
    }

    public OFSSocket accept() throws IOException
    {
        Socket s = Server.accept();
        if (s != null)
        {
            return new SimpleSocket(s);
        }
        return null;
    }

    public void close() throws IOException
    {
        Log.info("CLOSING SERVER SOCKET!");
        // Prints the caller's stack to standard error, showing where the close came from.
        Thread.dumpStack();
        Server.close();
    }
}
