/*
 * Read-only view of one connection's peer, health, pending request count and byte totals, plus
 * listener registration.
 */
package org.aldenix.com;

import org.aldenix.core.EventInterface;
import org.aldenix.db.so.Peer;

public interface ConnectionUpdateInterface
{
    Peer getPeer();
    boolean isOk();
    int getPendingRequests();
    long getBytesSent();
    long getBytesReceived();
    
    void addEventInterface(EventInterface e);
}
