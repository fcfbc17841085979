/*
 * Opens an outgoing OFSSocket to a peer, given its location string.
 */
package org.aldenix.com;

import java.io.IOException;

public interface OFSConnector
{
    OFSSocket connect(String location) throws IOException;
}
