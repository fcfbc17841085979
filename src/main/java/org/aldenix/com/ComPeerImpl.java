/*
 * Carries one peer link from connect to teardown. The constructor starts the reader thread (run),
 * which connects if outgoing and runs the handshake. It then starts the writer thread (writeLoop),
 * registers with the core and reads messages until the stream ends or Close is called. Both
 * threads share Queue, Pending and the state flags under the Queue monitor. Any thread may call
 * request or send to add to Queue, and only the writer touches the output stream after the
 * handshake. When the reader stops, it fails each pending request and reports the close to the
 * core.
 */
package org.aldenix.com;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aldenix.core.CoreComInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.CryptoComInterface;
import org.aldenix.security.SecurityTools;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;
import org.aldenix.utilities.Version;

/**
 * One connection to a peer, on two threads of its own. The reader runs the handshake, serves the
 * peer's requests and hands what arrives to the core. The writer sends what is queued and, when no
 * reply is pending and a request may be ready, calls Core.nextRequest. The request, send, Close and
 * requestReady methods only queue and signal, because the core calls them holding its locks.
 *
 * Handshake: both sides send their peer record and a challenge, sign the other's challenge, then
 * send whether the other's signature verified against its record's keys. A record whose keys do
 * not hash to its identity is refused before signing.
 *
 * Then each message is a type byte and fields written with the FileUtils helpers. A request (type
 * REQUEST_x) carries a flag and two authorizations, two ids and a range; its reply (16 + x) a flag
 * for refused or not, then a count and the records, or the file. Replies come in request order. A
 * push (32 + x) carries one record.
 */
public class ComPeerImpl implements ComPeerInterface, ConnectionUpdateInterface, Runnable
{
    public static final Logger Log = Logger.getLogger(ComPeerImpl.class.getName());

    private CoreComInterface Core;
    private DataBaseCoreInterface DB;
    private CryptoComInterface Crypt;
    private File TempDir;
    /**
     * Replaced at the end of the handshake by the record the peer sent; for an outgoing connection
     * that record must have the identity of the one given here.
     */
    private Peer Peer;
    /**
     * Non-null only for outgoing connections; run and Core.newConnection use it to tell outgoing
     * from incoming.
     */
    private OFSConnector Connector;
    private OFSSocket Socket;
    private InputStream Is;
    private OutputStream Os;
    /**
     * Version the peer announced in the handshake; network records are written and read in its
     * format.
     */
    private int RemoteVersion;
    /**
     * Bytes read and written, counted by every FileUtils helper and by the type bytes, and
     * reported through getBytesReceived and getBytesSent.
     */
    private ByteCounter In = new ByteCounter();
    private ByteCounter Out = new ByteCounter();
    /**
     * Ok becomes true only after the handshake passes; Closed is set once by Close; Ready asks the
     * writer to call Core.nextRequest once Pending is empty.
     */
    private boolean Ok;
    private boolean Closed;
    private boolean Ready;
    private int LastRequestType = -1;
    private Date LastRequestTime = new Date();
    /**
     * Time in milliseconds of the last event sent to the listeners, for fireEvent's once-a-second
     * limit.
     */
    private long LastEvent;

    /**
     * Messages to write, each {type, fields...}. Also the lock of the flags above and of Pending.
     */
    private LinkedList<Object[]> Queue = new LinkedList<Object[]>();

    /**
     * Requests sent or queued whose reply has not come yet, oldest first.
     */
    private LinkedList<Object[]> Pending = new LinkedList<Object[]>();
    /**
     * Listeners, guarded by their own lock; getEvents copies them before use.
     */
    private LinkedList<EventInterface> Events = new LinkedList<EventInterface>();

    /**
     * Outgoing: connects to the peer's location on the connection's thread.
     */
    public ComPeerImpl(CoreComInterface core, DataBaseCoreInterface db, CryptoComInterface crypt, File tempDir, Peer peer, OFSConnector connector)
    {
        // With a null socket, run opens the connection through the connector.
        this(core, db, crypt, tempDir, peer, connector, null);
    }

    /**
     * Incoming: peer is null until the handshake tells who is there.
     */
    public ComPeerImpl(CoreComInterface core, DataBaseCoreInterface db, CryptoComInterface crypt, File tempDir, Peer peer, OFSSocket socket)
    {
        // With a null connector, run uses the given socket, and Core.newConnection is told the
        // connection is incoming.
        this(core, db, crypt, tempDir, peer, null, socket);
    }

    private ComPeerImpl(CoreComInterface core, DataBaseCoreInterface db, CryptoComInterface crypt, File tempDir, Peer peer, OFSConnector connector, OFSSocket socket)
    {
        this.Core = core;
        this.DB = db;
        this.Crypt = crypt;
        this.TempDir = tempDir;
        this.Peer = peer;
        this.Connector = connector;
        this.Socket = socket;
        // The thread starts only after every field is set; as a daemon it does not keep the JVM
        // running.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        // Registers for connection updates before connecting, so the core knows this object even
        // if the handshake fails.
        Core.addConnectionListeners(this);
        try
        {
            if (Socket == null)
            {
                Socket = Connector.connect((String) Peer.getLocation());
                // 300000 ms is five minutes; it is set only on sockets this side opened.
                Socket.setSoTimeout(300000);
            }
            Is = new BufferedInputStream(Socket.getInputStream());
            Os = new BufferedOutputStream(Socket.getOutputStream());
            // Any refusal throws IOException, which skips straight to the cleanup below.
            handshake();
            // The writer starts only after the handshake, so no queued message can be mixed into
            // the handshake bytes.
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    writeLoop();
                }
            });
            t.setDaemon(true);
            t.start();
            Core.newConnection(this, Connector != null);
            // Rechecked because the core or the writer may already have called Close.
            if (isOk())
            {
                fireEvent(true);
                // Lets the writer ask the core for the first request.
                requestReady();
            }
            while (isOk())
            {
                // Each message starts with one type byte; -1 means the peer closed the stream.
                int type = Is.read();
                if (type < 0)
                {
                    break;
                }
                In.add(1);
                read(type);
                fireEvent(false);
            }
        } catch (IOException e)
        {
            Log.info("Connection ended: " + e);
        } catch (Exception e)
        {
            Log.log(Level.WARNING, "Connection failed", e);
        }
        // Close is idempotent and wakes the writer so it returns.
        Close();
        try
        {
            if (Socket != null && !Socket.isClosed())
            {
                Socket.close();
            }
        } catch (Exception e)
        {
        }
        List<Object[]> p;
        // done calls into the core, so the pending requests are copied and cleared under the lock
        // and failed after it is released.
        synchronized (Queue)
        {
            p = new LinkedList<Object[]>(Pending);
            Pending.clear();
        }
        for (Object[] r : p)
        {
            done(r, false);
        }
        // An incoming connection that failed its handshake has no peer and is unknown to the core.
        if (Peer != null)
        {
            // Ok tells the core whether the connection ever passed its handshake.
            Core.connectionClosed(this, Ok);
        }
        // A connection that came up sends a last forced event; an outgoing one that never passed
        // the handshake reports connectionFailure for the peer it was opened for.
        if (Ok)
        {
            fireEvent(true);
        } else if (Connector != null)
        {
            for (EventInterface e : getEvents())
            {
                e.connectionFailure(Peer);
            }
        }
    }

    private void handshake() throws IOException
    {
        Peer me;
        MyPeerDataSO my;
        synchronized (DB)
        {
            // Own record and keys are read under the database lock.
            my = DB.getMyPeerData();
            me = my.getPeer().getPeer();
        }
        // A fresh challenge; the peer must sign it for verifyChallenge below.
        BBytes mych = (BBytes) Crypt.getChallenge();
        // Both sides write their record and challenge and flush before reading, so neither waits
        // on the other.
        FileUtils.writePeer(Os, me, Out);
        FileUtils.writeBBytes(Os, mych, Out);
        Os.flush();
        // readPeer fills v with the version the peer sent.
        Version v = new Version();
        Peer p = FileUtils.readPeer(Is, In, v);
        BBytes ch = FileUtils.readBBytes(Is, In);
        // An outgoing connection must reach the peer it was opened for.
        if (ch == null || !Crypt.verifyIdentity(p) || p.getIdentity().equals(me.getIdentity()) || (Peer != null && !Peer.getIdentity().equals(p.getIdentity())))
        {
            // Refused also when the challenge is missing, when verifyIdentity rejects the keys, or
            // when the record carries our own identity.
            throw new IOException("Peer record refused: " + p.getIdentity());
        }
        // Signs the peer's challenge with our identity and key set.
        SecurityTools.writeSignedDigest(Crypt.signChallenge(ch, me.getIdentity(), my.getKeySet()), Os, Out);
        Os.flush();
        // Checks the peer's signature over our challenge against the keys in its record.
        boolean ok = Crypt.verifyChallenge(mych, SecurityTools.readSignedDigest(Is, In), p);
        // Each side sends its verdict, so the connection stands only when both signatures
        // verified, and both sides fail together otherwise.
        FileUtils.writeBoolean(ok, Os, Out);
        Os.flush();
        if (!FileUtils.readBoolean(Is, In) || !ok)
        {
            throw new IOException("Challenge failed: " + p.getIdentity());
        }
        // RemoteVersion and Peer change only after both verdicts are true.
        RemoteVersion = v.Version;
        Peer = p;
        // Set under the Queue lock because isOk reads it there from other threads.
        synchronized (Queue)
        {
            Ok = true;
        }
    }

    private void writeLoop()
    {
        try
        {
            while (true)
            {
                Object[] m;
                synchronized (Queue)
                {
                    // Wakes on close, on a queued message, or when Ready is set and no reply is
                    // pending; with Ready true and one request pending it keeps waiting.
                    while (!Closed && Queue.isEmpty() && !(Ready && Pending.isEmpty()))
                    {
                        Queue.wait();
                    }
                    // Once closed, messages still queued are dropped.
                    if (Closed)
                    {
                        return;
                    }
                    m = Queue.poll();
                    if (m == null)
                    {
                        // Clearing Ready under the lock makes one wake-up give one call to
                        // nextRequest; if the core queues nothing, the writer waits again until
                        // requestReady or the last pending reply.
                        Ready = false;
                    }
                }
                if (m == null)
                {
                    // Called without the Queue lock, so the core can call request, which takes it.
                    Core.nextRequest(this);
                } else
                {
                    // Written outside the lock, so a slow send does not block the threads that
                    // queue.
                    write(m);
                }
                fireEvent(false);
            }
        } catch (Exception e)
        {
            Log.log(Level.INFO, "Writing failed", e);
            // The reader then fails the pending requests and tells the core.
            Close();
        }
    }

    private void write(Object[] m) throws IOException
    {
        // Type below 16 is a request, 16 to 31 a reply, 32 and up a push.
        int type = (Integer) m[0];
        Os.write(type);
        Out.add(1);
        if (type < 16)
        {
            // Both authorizations are sent or neither is.
            boolean auths = m[1] != null && m[2] != null;
            FileUtils.writeBoolean(auths, Os, Out);
            if (auths)
            {
                FileUtils.writeNetworkAuth(Os, (NetworkAuthorization) m[1], Out);
                FileUtils.writeNetworkAuth(Os, (NetworkAuthorization) m[2], Out);
            }
            // m[3] to m[6] are id, network, from and to, in the order of request.
            FileUtils.writeBBytes(Os, (BBytes) m[3], Out);
            FileUtils.writeBBytes(Os, (BBytes) m[4], Out);
            FileUtils.writeLong((Long) m[5], Os, Out);
            FileUtils.writeLong((Long) m[6], Os, Out);
        } else if (type < 32)
        {
            // A null result from the core goes out as a refusal with no body.
            FileUtils.writeBoolean(m[1] != null, Os, Out);
            if (m[1] instanceof FileReference)
            {
                FileReference fr = (FileReference) m[1];
                // Sends getSize bytes of the file starting at getOffset.
                FileUtils.sendFile(Os, fr.getFile(), fr.getOffset(), fr.getSize(), Out);
            } else if (m[1] != null)
            {
                List<?> l = (List<?>) m[1];
                // A count goes first so the reader knows how many records follow; an empty list
                // gives a count of 0.
                FileUtils.writeInt(l.size(), Os, Out);
                for (Object o : l)
                {
                    writeRecord(type - 16, o);
                }
            }
        } else
        {
            // A push carries exactly one record.
            writeRecord(type - 32, m[1]);
        }
        // Flushed after each message, since the stream is buffered.
        Os.flush();
    }

    private void writeRecord(int type, Object o) throws IOException
    {
        // Types without a case, including subscriptions, are written as a Subscribe.
        switch (type)
        {
            case REQUEST_POSTS: FileUtils.writePost(Os, (Post) o, Out); break;
            case REQUEST_PUBLIC_POSTS: FileUtils.writePublicPost(Os, (PublicPost) o, Out); break;
            // Written in the format of the version the peer announced.
            case REQUEST_NETWORKS: FileUtils.writeNetwork(Os, (Network) o, Out, RemoteVersion); break;
            case REQUEST_NETWORK_AUTHS: FileUtils.writeNetworkAuth(Os, (NetworkAuthorization) o, Out); break;
            case REQUEST_PEERS: FileUtils.writePeer(Os, (Peer) o, Out); break;
            default: FileUtils.writeSubscribe(Os, (Subscribe) o, Out);
        }
    }

    /**
     * readSubscribe gives null for a record of another version; process skips it.
     */
    private Object readRecord(int type) throws IOException
    {
        // Unlike writeRecord, an unknown type throws here and ends the connection.
        switch (type)
        {
            case REQUEST_POSTS: return FileUtils.readPost(Is, In);
            case REQUEST_PUBLIC_POSTS: return FileUtils.readPublicPost(Is, In);
            case REQUEST_NETWORKS: return FileUtils.readNetwork(Is, In, RemoteVersion);
            case REQUEST_NETWORK_AUTHS: return FileUtils.readNetworkAuth(Is, In);
            // The version read with a pushed peer record is discarded.
            case REQUEST_PEERS: return FileUtils.readPeer(Is, In, new Version());
            case REQUEST_SUBSCRIPTIONS: return FileUtils.readSubscribe(Is, In);
            default: throw new IOException("Unknown message type: " + type);
        }
    }

    private void read(int type) throws IOException
    {
        // Same ranges as write: request x, reply 16 + x, push 32 + x.
        if (type < 16)
        {
            serve(type);
        } else if (type < 32)
        {
            reply(type - 16);
        } else
        {
            // A push goes through process as a list of one record, like a reply.
            List<Object> l = new LinkedList<Object>();
            l.add(readRecord(type - 32));
            process(type - 32, l);
        }
    }

    private void serve(int type) throws IOException
    {
        List<NetworkAuthorization> auths = new LinkedList<NetworkAuthorization>();
        // Two authorizations follow only when the flag is true.
        if (FileUtils.readBoolean(Is, In))
        {
            auths.add(FileUtils.readNetworkAuth(Is, In));
            auths.add(FileUtils.readNetworkAuth(Is, In));
        }
        BBytes id = FileUtils.readBBytes(Is, In);
        BBytes net = FileUtils.readBBytes(Is, In);
        long from = FileUtils.readLong(Is, In);
        long to = FileUtils.readLong(Is, In);
        // Every request is served for the identity verified in the handshake.
        BBytes rid = Peer.getIdentity();
        if (auths.size() > 0)
        {
            // Handed to the core before the request is answered, so it already holds them at that
            // point.
            Core.processNetworkAuths(rid, auths);
        }
        Object r = null;
        switch (type)
        {
            case REQUEST_POSTS: r = Core.requestPosts(rid, id, net, from, to); break;
            case REQUEST_PUBLIC_POSTS: r = Core.requestPublicPosts(rid, id, from, to); break;
            case REQUEST_NETWORKS: r = Core.requestNetworks(rid, id, from, to); break;
            case REQUEST_NETWORK_AUTHS: r = Core.requestNetworkAuths(rid, id, net, from, to); break;
            // A peer list request ignores ids and range.
            case REQUEST_PEERS: r = Core.requestPeers(); break;
            // For files, id carries the digest and net the network; requestsFile fills them the
            // same way.
            case REQUEST_FILE: r = Core.requestFile(rid, net, id); break;
            case REQUEST_SUBSCRIPTIONS:
                // from carries the last number the peer holds; a null answer stays null and goes
                // back as a refusal.
                Subscribe s = Core.requestSubscription(rid, id, net, from);
                if (s != null)
                {
                    List<Subscribe> l = new LinkedList<Subscribe>();
                    l.add(s);
                    r = l;
                }
                break;
            default: throw new IOException("Unknown request type: " + type);
        }
        // Queued rather than written, since only the writer thread writes to the output stream;
        // the reply type is 16 + type.
        queue(new Object[] {16 + type, r});
    }

    private void reply(int type) throws IOException
    {
        Object[] r;
        synchronized (Queue)
        {
            // Peeked, not polled: the request stays pending until it is handled, so if reading
            // fails midway the cleanup in run still fails it.
            r = Pending.peek();
        }
        // Replies come in request order, so anything other than the oldest pending type means the
        // stream is out of step and ends the connection.
        if (r == null || (Integer) r[0] != type)
        {
            throw new IOException("Unexpected reply type: " + type);
        }
        boolean ok = FileUtils.readBoolean(Is, In);
        if (type == REQUEST_FILE)
        {
            BBytes d = null;
            if (ok)
            {
                // processFile copies the file where it was requested and deletes it.
                File f = File.createTempFile("download", ".part", TempDir);
                try
                {
                    FileUtils.readFile(Is, f, In);
                } catch (IOException e)
                {
                    f.delete();
                    throw e;
                }
                // processFile gives back the digest of what was received; r[4] holds the network
                // id.
                d = Core.processFile(Peer.getIdentity(), (BBytes) r[4], f);
            }
            // Succeeds only when that digest equals the requested one in r[3]; a refusal leaves d
            // null, so ok is false.
            ok = r[3].equals(d);
        } else if (ok)
        {
            List<Object> l = new LinkedList<Object>();
            // A count of 0 still calls process with an empty list.
            for (int n = FileUtils.readInt(Is, In); n > 0; n--)
            {
                l.add(readRecord(type));
            }
            process(type, l);
        }
        done(r, ok);
        synchronized (Queue)
        {
            Pending.poll();
            // With two requests pending, the first reply leaves Ready alone and the second sets it
            // and wakes the writer to ask for more.
            if (Pending.isEmpty())
            {
                Ready = true;
                Queue.notifyAll();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void process(int type, List<?> l)
    {
        // Every record is processed as coming from the peer verified in the handshake.
        BBytes rid = Peer.getIdentity();
        switch (type)
        {
            case REQUEST_POSTS: Core.processPosts(rid, (List<Post>) l); break;
            case REQUEST_PUBLIC_POSTS: Core.processPublicPosts(rid, (List<PublicPost>) l); break;
            case REQUEST_NETWORKS: Core.processNetworks(rid, (List<Network>) l); break;
            case REQUEST_NETWORK_AUTHS: Core.processNetworkAuths(rid, (List<NetworkAuthorization>) l); break;
            case REQUEST_PEERS: Core.processPeers(rid, (List<Peer>) l); break;
            default:
                // Covers subscriptions and skips the null that readSubscribe gives for another
                // version's record.
                for (Object s : l)
                {
                    if (s != null)
                    {
                        Core.processSubscription(rid, (Subscribe) s);
                    }
                }
        }
    }

    /**
     * Tells the core how a request ended. Peer lists and received files need no word.
     */
    private void done(Object[] r, boolean ok)
    {
        // Slots as laid out by request: r[3] is the id (the digest for files), r[4] the network.
        BBytes id = (BBytes) r[3];
        BBytes net = (BBytes) r[4];
        switch ((Integer) r[0])
        {
            case REQUEST_POSTS:
                if (ok) Core.requestPostsSucceeded(this, id, net); else Core.requestPostsFailed(this, id, net);
                break;
            case REQUEST_PUBLIC_POSTS:
                if (ok) Core.requestPublicPostsSucceeded(this, id); else Core.requestPublicPostsFailed(this, id);
                break;
            case REQUEST_NETWORKS:
                if (ok) Core.requestNetworksSucceeded(this, id); else Core.requestNetworksFailed(this, id);
                break;
            case REQUEST_NETWORK_AUTHS:
                if (ok) Core.requestNetworkAuthSucceeded(this, id, net); else Core.requestNetworkAuthsFailed(this, id, net);
                break;
            case REQUEST_SUBSCRIPTIONS:
                if (ok) Core.requestSubscriptionSucceeded(this, id, net); else Core.requestSubscriptionFailed(this, id, net);
                break;
            case REQUEST_FILE:
                // File failures pass network before digest.
                if (!ok) Core.requestFileFailed(this, net, id);
                break;
        }
    }

    private void request(int type, NetworkAuthorization mine, NetworkAuthorization theirs, BBytes id, BBytes net, long from, long to)
    {
        // Layout {type, mine, theirs, id, net, from, to}, which write reads back by index; from
        // and to are boxed to Long.
        Object[] r = new Object[] {type, mine, theirs, id, net, from, to};
        synchronized (Queue)
        {
            LastRequestType = type;
            LastRequestTime = new Date();
            // Recorded in Pending so reply can match the answer to it.
            Pending.add(r);
        }
        queue(r);
    }

    private void queue(Object[] m)
    {
        synchronized (Queue)
        {
            Queue.add(m);
            // Wakes the writer.
            Queue.notifyAll();
        }
    }

    private List<EventInterface> getEvents()
    {
        synchronized (Events)
        {
            // A copy, so listeners run without the Events lock and may add listeners.
            return new LinkedList<EventInterface>(Events);
        }
    }

    /**
     * Unforced events (bytes moved) go out at most once a second.
     */
    private void fireEvent(boolean force)
    {
        long now = System.currentTimeMillis();
        // With the last event at 1500 ms and now at 2300 ms, 800 < 1000, so nothing is sent unless
        // forced.
        if (force || now - LastEvent >= 1000)
        {
            LastEvent = now;
            for (EventInterface e : getEvents())
            {
                e.connectionEvent(this);
            }
        }
    }

    public Peer getPeer()
    {
        return Peer;
    }

    public boolean isOk()
    {
        synchronized (Queue)
        {
            // True only between a passed handshake and Close.
            return Ok && !Closed;
        }
    }

    /**
     * Only marks the connection closed and closes the socket; the reader thread then fails the
     * pending requests and tells the core.
     */
    public void Close()
    {
        synchronized (Queue)
        {
            // A second call returns here, so the close happens once.
            if (Closed)
            {
                return;
            }
            Closed = true;
            // Wakes the writer so it returns.
            Queue.notifyAll();
        }
        try
        {
            if (Socket != null)
            {
                // Closing the socket unblocks the reader's read, and run then does the cleanup.
                Socket.close();
            }
        } catch (Exception e)
        {
        }
    }

    public int getLastRequestType()
    {
        synchronized (Queue)
        {
            return LastRequestType;
        }
    }

    public void requestPosts(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes peerId, BBytes networkId, long from, long to)
    {
        request(REQUEST_POSTS, localNet, remoteNet, peerId, networkId, from, to);
    }

    public void requestPublicPosts(BBytes peerId, long from, long to)
    {
        request(REQUEST_PUBLIC_POSTS, null, null, peerId, null, from, to);
    }

    public void requestNetworks(BBytes peerId, long from, long to)
    {
        request(REQUEST_NETWORKS, null, null, peerId, null, from, to);
    }

    public void requestSubscriptions(BBytes peerId, BBytes networkId, long lastNumber)
    {
        // lastNumber goes in the from slot and to is 0, which is how serve reads it.
        request(REQUEST_SUBSCRIPTIONS, null, null, peerId, networkId, lastNumber, 0);
    }

    public void requestNetworkAuths(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes peerId, BBytes networkId, long from, long to)
    {
        request(REQUEST_NETWORK_AUTHS, localNet, remoteNet, peerId, networkId, from, to);
    }

    public void requestPeers()
    {
        // Peer lists carry no ids and no range.
        request(REQUEST_PEERS, null, null, null, null, 0, 0);
    }

    public void requestsFile(BBytes networkId, BBytes digest)
    {
        // Digest in the id slot, network in the net slot, as serve and done expect.
        request(REQUEST_FILE, null, null, digest, networkId, 0, 0);
    }

    public void sendPeer(Peer peer)
    {
        // A push is 32 plus the record's request type.
        queue(new Object[] {32 + REQUEST_PEERS, peer});
    }

    public void sendPost(Post post)
    {
        queue(new Object[] {32 + REQUEST_POSTS, post});
    }

    public void sendPublicPost(PublicPost publicPost)
    {
        queue(new Object[] {32 + REQUEST_PUBLIC_POSTS, publicPost});
    }

    public void sendNetwork(Network network)
    {
        queue(new Object[] {32 + REQUEST_NETWORKS, network});
    }

    public void sendNetworkAuth(NetworkAuthorization netAuth)
    {
        queue(new Object[] {32 + REQUEST_NETWORK_AUTHS, netAuth});
    }

    public void sendSubscription(Subscribe sub)
    {
        queue(new Object[] {32 + REQUEST_SUBSCRIPTIONS, sub});
    }

    public void addEventInterface(EventInterface listener)
    {
        synchronized (Events)
        {
            Events.add(listener);
        }
    }

    public boolean isBusy()
    {
        synchronized (Queue)
        {
            // Busy while a reply is awaited or any message waits to be written.
            return !Pending.isEmpty() || !Queue.isEmpty();
        }
    }

    /**
     * The writer thread calls Core.nextRequest once no reply is pending.
     */
    public void requestReady()
    {
        synchronized (Queue)
        {
            Ready = true;
            Queue.notifyAll();
        }
    }

    public Date getLastRequestTime()
    {
        synchronized (Queue)
        {
            return LastRequestTime;
        }
    }

    public int getPendingRequests()
    {
        synchronized (Queue)
        {
            return Pending.size();
        }
    }

    public long getBytesSent()
    {
        // Running total in bytes since the connection was created, handshake included.
        return Out.getNumber();
    }

    public long getBytesReceived()
    {
        return In.getNumber();
    }
}
