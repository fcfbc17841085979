package org.aldenix.com;

import java.io.IOException;

import net.i2p.I2PException;
import net.i2p.client.streaming.I2PSocketManager;
import net.i2p.data.Destination;

/**
 * Outgoing I2P connect through the listener's socket manager. The location is the Base64 text of
 * the peer's I2P destination, as OFSI2PServerSocket.getMyLocation gives it.
 */
public class OFSI2PConnector implements OFSConnector {
    private I2PSocketManager Manager;

    public OFSI2PConnector(I2PSocketManager manager) {
        this.Manager = manager;
    }

    /**
     * A location that is not a destination (DataFormatException) and other I2PExceptions are
     * wrapped in IOException.
     */
    @Override
    public OFSSocket connect(String location) throws IOException {
        try {
            return new OFSI2PSocket(Manager.connect(new Destination(location)));
        } catch (I2PException e) {
            throw new IOException(e);
        }
    }
}
