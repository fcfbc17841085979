package org.aldenix.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connected socket that hides the transport (plain TCP, SOCKS or I2P).
 */
public interface OFSSocket
{
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
    boolean isConnected();
    boolean isClosed();
    void close() throws IOException;
    void setSoTimeout(int timeout);
}
