/*
 * Listens for inbound I2P streaming connections under a destination kept across runs in a key
 * file. The constructor takes the I2CP router address and the tunnel nickname from the properties.
 * It then either loads the destination keys from the key file, or creates a fresh destination and
 * saves its keys there. accept() and close() turn I2PException into IOException. getMyLocation and
 * getOFSConnector expose the same socket manager, one to report this node's destination and one to
 * dial out.
 */
package org.aldenix.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import net.i2p.I2PException;
import net.i2p.client.I2PClient;
import net.i2p.client.I2PSession;
import net.i2p.client.streaming.I2PServerSocket;
import net.i2p.client.streaming.I2PSocket;
import net.i2p.client.streaming.I2PSocketManager;
import net.i2p.client.streaming.I2PSocketManagerFactory;
import net.i2p.data.DataFormatException;
import net.i2p.data.PrivateKeyFile;

public class OFSI2PServerSocket implements OFSServerSocket {
    private I2PSocketManager Manager;
    private I2PServerSocket  Server;
    
    public OFSI2PServerSocket(String keyFileName, Properties properties) throws IOException, DataFormatException {
        Manager = null;
        String host = properties.getProperty("i2cp.tcp.host");
        String port = properties.getProperty("i2cp.tcp.port");
        String name = properties.getProperty("inbound.nickname");
        
        // Writes the default nickname back into the caller's Properties object, so both the
        // manager and the caller see it afterwards.
        if (name == null) {
            properties.setProperty("inbound.nickname", "OFS");
        }
        
        int rport = I2PClient.DEFAULT_LISTEN_PORT;
        // A missing or non-numeric port, e.g. null or "abc", makes valueOf throw, and rport keeps
        // the I2P default listen port.
        try {
            rport = Integer.valueOf(port);
        } catch (Exception e) {}
        
        File keyFile = new File(keyFileName);
        
        if (keyFile.exists()) {
            FileInputStream fis = new FileInputStream(keyFile);
            if (host != null) {
                Manager = I2PSocketManagerFactory.createManager(fis, host, rport, properties);    
            } else {
                Manager = I2PSocketManagerFactory.createManager(fis, properties);
            }
            fis.close();
            if (Manager == null) throw new IOException("No I2P router answered on I2CP; is one running?");
        } else {
            if (host != null) {
                Manager = I2PSocketManagerFactory.createManager(host, rport, properties);
            } else {
                Manager = I2PSocketManagerFactory.createManager(properties);
            }
            if (Manager == null) throw new IOException("No I2P router answered on I2CP; is one running?");
            // Saves the newly created session's keys, so the next start finds keyFile and keeps
            // the same destination.
            PrivateKeyFile pkf = new PrivateKeyFile(keyFile, Manager.getSession());
            pkf.write();
        }
        
        Server = Manager.getServerSocket();
    }
    
    public String getMyLocation() {
        I2PSession session = Manager.getSession();
        return (session.getMyDestination().toBase64());
    }
    
    public OFSConnector getOFSConnector() {
        return new OFSI2PConnector(Manager);
    }
    
    @Override
    public OFSSocket accept() throws IOException {
        try {
            I2PSocket socket = Server.accept();
            // A null socket is passed on as null rather than wrapped.
            if (socket == null) {
                return null;
            }
            return new OFSI2PSocket(socket);
        } catch (I2PException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            Server.close();
        } catch (I2PException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

}
