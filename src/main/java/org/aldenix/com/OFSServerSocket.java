/*
 * Transport-neutral listening socket: accept the next OFSSocket, or close.
 */
package org.aldenix.com;

import java.io.IOException;

public interface OFSServerSocket
{
    OFSSocket accept() throws IOException;
    void close() throws IOException;
}
