/*
 * Opens plain TCP sockets to locations written as host and port, wrapped in SimpleSocket.
 */
package org.aldenix.com;

import java.io.IOException;
import java.net.Socket;

/**
 * Outgoing plain TCP connect to a location "host:port".
 */
public class SimpleConnector implements OFSConnector
{
    public OFSSocket connect(String location) throws IOException
    {
        // The last colon splits host from port, so "peer.local:4000" gives host "peer.local" and
        // port 4000.
        int i = location.lastIndexOf(':');
        try
        {
            return new SimpleSocket(new Socket(location.substring(0, i), Integer.parseInt(location.substring(i + 1))));
        } catch (RuntimeException e)
        {
            // A missing colon or a port that does not parse ends up here; a failure to connect
            // passes through as its own IOException.
            throw new IOException("Bad location " + location);
        }
    }
}
