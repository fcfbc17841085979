/*
 * Accepts inbound connections on a background thread and builds peer connections in both
 * directions. The constructor stores its collaborators and starts a thread running run(), which
 * loops on Server.accept() and hands each socket to a new ComPeerImpl with no known peer.
 * getComPeerInterface builds the outgoing kind from a Peer and the connector instead. Close() sets
 * the Closed flag that both the loop and getComPeerInterface read, and closes the server socket.
 */
package org.aldenix.com;

import java.io.File;
import java.util.logging.Logger;

import org.aldenix.core.CoreComInterface;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.so.Peer;
import org.aldenix.security.CryptoComInterface;

public class ComConnectionImpl implements ComConnectionInterface, Runnable
{
    public static final Logger Log = Logger.getLogger(ComConnectionImpl.class.getName());

    /**
     * Volatile because Close() runs on a caller's thread while run() reads this flag on the accept
     * thread.
     */
    private volatile boolean Closed;
    private CoreComInterface Core;
    private DataBaseCoreInterface DB;

    private CryptoComInterface Crypt;
    private boolean Run;
    private OFSServerSocket Server;
    private OFSConnector Connector;
    private File TempDir;

    public ComConnectionImpl(CoreComInterface core,
                             DataBaseCoreInterface db,
                             CryptoComInterface crypt,
                             OFSServerSocket server, OFSConnector connector,
                             File tempDir)
    {
        this.TempDir = tempDir;
        this.DB = db;
        this.Server = server;
        this.Connector = connector;
        this.Core = core;
        this.Crypt = crypt;
        this.Run = true;
        this.Closed = false;
        // Started last, after every field is set, so the accept thread sees all collaborators.
        // ExitOnServerFail is still false here, so a failure before setExitOnServerFail is called
        // never exits.
        Thread t = new Thread(this);
        t.start();
    }

    public void Close()
    {
        if (!Closed)
        {
            Closed = true;

            try
            {
                if (Server != null)
                {
                    Log.info("Closing socket!");
                    Server.close();
                }
            } catch (Exception e)
            {
            }
        }
    }

    public ComPeerInterface getComPeerInterface(Peer peer)
    {

        if (!Closed)
        {

            return new ComPeerImpl(Core, DB, Crypt, TempDir, peer, Connector);
        }
        return null;
    }

    public void run()
    {
        while (true && Run && !Closed)
        {
            try
            {
                OFSSocket s = Server.accept();
                if (s != null)
                {
                    // 300000 ms, so a read on an accepted connection times out after five minutes
                    // of silence.
                    s.setSoTimeout(300000);
                    ComPeerImpl c = new ComPeerImpl(Core, DB, Crypt, TempDir, null, s);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Server loop failed.");
                // After a failure the loop keeps going and only stops once Closed is set; with the
                // flag on, the whole process exits with status 1 instead.
                if (ExitOnServerFail)
                    System.exit(1);
                
            }
        }
    }

    public boolean isExitOnServerFail()
    {
        return ExitOnServerFail;
    }

    public void setExitOnServerFail(boolean ExitOnServerFail)
    {
        this.ExitOnServerFail = ExitOnServerFail;
    }

    private boolean ExitOnServerFail;

}
