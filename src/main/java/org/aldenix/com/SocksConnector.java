/*
 * Opens TCP sockets through a SOCKS proxy to locations written as host and port, wrapped in
 * SimpleSocket.
 */
package org.aldenix.com;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Outgoing connect to a location "host:port" through a SOCKS proxy; the proxy resolves the host.
 */
public class SocksConnector implements OFSConnector
{
    private Proxy Proxy;

    public SocksConnector(String proxyHost, int proxyPort)
    {
        // The full name java.net.Proxy.Type is needed because the field name Proxy hides the
        // class.
        this.Proxy = new Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
    }

    public OFSSocket connect(String location) throws IOException
    {
        int i = location.lastIndexOf(':');
        // The socket is made before the location is parsed, so it is closed when parsing fails.
        Socket s = new Socket(Proxy);
        try
        {
            // createUnresolved leaves the name unresolved, so it reaches the proxy as text; a
            // missing colon or a bad port throws a RuntimeException.
            s.connect(InetSocketAddress.createUnresolved(location.substring(0, i), Integer.parseInt(location.substring(i + 1))));
        } catch (RuntimeException e)
        {
            s.close();
            throw new IOException("Bad location " + location);
        }
        return new SimpleSocket(s);
    }
}
