package org.aldenix.db;

import java.io.File;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.security.KeySet;
import org.aldenix.utilities.BBytes;

/**
 * Stores program data in H2 through pooled connections that hold named prepared statements. On the
 * success path each method returns its connection with Pool.done.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface {
    private MyPeerDataSO MyData;
    private DataBaseLuceneIndexer Indexer;
    private ConnectionPool Pool;

    /**
     * Each Ext subclass adds the table row ID to the shared object. These are inner classes, so an
     * instance can only be created through a DataBaseCoreImplH2 instance.
     */
    public class NetworkHolesExt extends NetworkHoles {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    public class PublicPostHolesExt extends PublicPostHoles {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    public class NetworkAuthHolesExt extends NetworkAuthHoles {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    public class PostHolesExt extends PostHoles {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    public class SearchQueryExt extends SearchQuery {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    public class PostMessageExt extends PostMessage {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    public class PostTemplateExt extends PostTemplate {

        //This is a SQLID
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    @Override
    public void Close() {
        // SHUTDOWN closes the H2 database for every pooled connection, not just this one. Any
        // failure is swallowed so the indexer is still closed afterwards.
        try {
            ConnectionStatements Con = Pool.getCon();
            Statement s = Con.Con.createStatement();
            s.execute("SHUTDOWN");
            Pool.done(Con);
        } catch (Exception e) {
        }
        if (Indexer != null) {
            Indexer.Close();
        }
    }

    /**
     * Queries are answered by the indexer, not by H2 directly.
     */
    @Override
    public DataBaseQueryInterface getDBQuery() {
        return Indexer.getDBQuery();
    }

    /**
     * SQL NULL maps to null, not to an empty BBytes.
     */
    private BBytes rsBBytes(ResultSet rs, String idx) throws SQLException {
        byte[] b = rs.getBytes(idx);
        if (b != null) {
            return new BBytes(b);
        }
        return null;
    }

    private File rsFile(ResultSet rs, String idx) throws SQLException {
        String s = rs.getString(idx);
        if (s != null) {
            return new File(s);
        }
        return null;
    }

    /**
     * The Timestamp is copied into a plain Date because Timestamp.equals returns false for any
     * argument that is not a Timestamp. Mixing the two types would break comparisons. The
     * milliseconds are kept.
     */
    private Date rsDate(ResultSet rs, String idx) throws SQLException {
        Timestamp d = rs.getTimestamp(idx);
        if (d != null) {
            return new Date(d.getTime());
        }
        return null;
    }

    /**
     * Null is written as SQL NULL with an explicit TIMESTAMP type, so the driver does not have to
     * infer one.
     */
    private void saveDate(PreparedStatement s, int idx, Date d) throws SQLException {
        if (d == null) {
            s.setNull(idx, Types.TIMESTAMP);
        } else {
            s.setTimestamp(idx, getSqlDate(d));
        }
    }

    /**
     * Null is written as SQL NULL with an explicit VARBINARY type.
     */
    private void saveBBytes(PreparedStatement s, int idx, BBytes b) throws SQLException {
        if (b == null) {
            s.setNull(idx, Types.VARBINARY);
        } else {
            s.setBytes(idx, getBytes(b));
        }
    }

    private String getFileString(File f) {
        if (f != null) {
            return f.getPath();
        }
        return null;
    }

    private byte[] getBytes(BBytes b) {
        if (b != null) {
            return b.getBytes();
        }
        return null;
    }

    /**
     * Null gives null. The millisecond value carries over unchanged, so new Date(1500) becomes a
     * Timestamp of 1500 ms.
     */
    public Timestamp getSqlDate(Date d) {
        if (d != null) {
            return new Timestamp(d.getTime());
        }
        return null;
    }

    /**
     * The flag is bound first and the key columns after it. Positions must match the placeholders
     * of the "savePeerHasFile" statement. A failure is printed and otherwise ignored, so callers
     * cannot tell whether the row was saved.
     */
    @Override
    public void savePeerHasFile(PeerHasFile ph) {
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("savePeerHasFile");
            s.setBoolean(1, ph.isPeerHasFile());
            s.setBytes(2, getBytes(ph.getPeerId()));
            s.setBytes(3, getBytes(ph.getNetworkId()));
            s.setBytes(4, getBytes(ph.getDigest()));
            s.setLong(5, ph.getLastMessage());
            s.executeUpdate();
            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private PeerHasFile getPeerHasFileRS(ResultSet rs) throws SQLException {
        PeerHasFile phf = new PeerHasFile();
        phf.setDigest(rsBBytes(rs, "DIGEST"));
        phf.setLastMessage(rs.getLong("LASTMESSAGE"));
        phf.setNetworkId(rsBBytes(rs, "NETWORKID"));
        phf.setPeerHasFile(rs.getBoolean("PEERHASFILEB"));
        phf.setPeerId(new BBytes(rsBBytes(rs, "PEERID")));
        return phf;
    }

    /**
     * Binds peer, network, digest, which is not the argument order. The indexes follow the
     * placeholders of the "getPeerHasFile" statement. Returns the first matching row only, or null
     * when none matches or the query fails.
     */
    @Override
    public PeerHasFile getPeerHasFile(BBytes networkid, BBytes peerid, BBytes dig) {
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getPeerHasFile");

            s.setBytes(1, getBytes(peerid));
            s.setBytes(2, getBytes(networkid));
            s.setBytes(3, getBytes(dig));
            ResultSet rs = s.executeQuery();
            PeerHasFile phf = null;
            if (rs.next()) {
                phf = getPeerHasFileRS(rs);
            }
            Pool.done(Con);
            return phf;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<PeerHasFile> getPeersHaveFile(BBytes networkid, BBytes dig) {
        List<PeerHasFile> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getPeersHaveFile");
            s.setBytes(1, getBytes(networkid));
            s.setBytes(2, getBytes(dig));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getPeerHasFileRS(rs));
            }
            Pool.done(Con);
            return r;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Only row IDs are collected while the connection is held. DataBaseList with
     * DataBaseGetLocalSubscription turns each ID into a LocalSubscribe later. If the query fails,
     * the list holds the IDs read before the failure, possibly none.
     */
    @Override
    public List<LocalSubscribe> getOrderedMostFilesMostPostsLastDate(
            BBytes networkid, Date lastupdate) {
        List<Long> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostFilesMostPostsLastDate");
            // A null lastupdate is bound as SQL NULL through getSqlDate.
            s.setTimestamp(1, getSqlDate(lastupdate));
            s.setBytes(2, getBytes(networkid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(rs.getLong("ID"));
            }
            Pool.done(Con);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataBaseList<LocalSubscribe>(r,
                new DataBaseGetLocalSubscription(this));
    }

    @Override
    public List<LocalSubscribe> getOrderedMostPostsLastDate(BBytes networkid,
                                                            Date lastupdate) {
        List<Long> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPostsLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            s.setBytes(2, getBytes(networkid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(rs.getLong("ID"));
            }
            Pool.done(Con);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataBaseList<LocalSubscribe>(r,
                new DataBaseGetLocalSubscription(this));
    }

    /**
     * Unlike the subscription lists, peers are fully built from each row while the connection is
     * held. The list is empty when the query fails before any row.
     */
    @Override
    public List<LocalPeer> getOrderedMostNetworksLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostNetworksLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            Pool.done(Con);
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public List<LocalPeer> getOrderedMostPublicPostsLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPublicPostsLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            Pool.done(Con);
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public List<LocalPeer> getOrderedMostPeersLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPeersLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            Pool.done(Con);
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /*
     * Saves current peer data including the keys.
     */
    @Override
    public void saveMyPeerData(MyPeerDataSO mp) {
        // The cache is replaced before the write, so getMyPeerData returns mp from here on even if
        // the update below fails.
        MyData = mp;
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("saveMyPeerData");

            // Positions 1 to 60 must match the placeholders of the "saveMyPeerData" statement.
            // Inserting a column shifts every later index.
            s.setTimestamp(1, getSqlDate(mp.getPeer().getLocalDate()));
            s.setLong(2, mp.getPeer().getConnectionAttempts());
            s.setLong(3, mp.getPeer().getSuccessfulConnectionAttempts());
            s.setTimestamp(4, getSqlDate(mp.getPeer().getLastConnectionTime()));
            s.setLong(5, mp.getPeer().getRequests());
            s.setLong(6, mp.getPeer().getSuccessfulRequests());
            s.setTimestamp(7, getSqlDate(mp.getPeer().getLastSuccessRequest()));
            s.setLong(8, mp.getPeer().getNumberOfNewPeers());
            s.setTimestamp(9, getSqlDate(mp.getPeer().getLastNewPeer()));
            s.setBoolean(10, mp.getPeer().isRequestPeers());
            if (mp.getPeer().getRequestPeersTime() == null) {
                s.setNull(11, Types.TIMESTAMP);
            } else {
                s.setTimestamp(11, getSqlDate(mp.getPeer().getRequestPeersTime()));
            }
            s.setLong(12, mp.getPeer().getRequestPeersPriority());
            s.setLong(13, mp.getPeer().getNumberOfNewNetworks());
            s.setTimestamp(14, getSqlDate(mp.getPeer().getLastNewNetwork()));
            s.setBoolean(15, mp.getPeer().isRequestNetworks());
            s.setTimestamp(16, getSqlDate(mp.getPeer().getRequestNetworksTime()));
            s.setLong(17, mp.getPeer().getRequestNetworksPriority());
            s.setBoolean(18, mp.getPeer().isRequestNetworksDispatched());
            s.setTimestamp(19, getSqlDate(mp.getPeer()
                    .getRequestPublicPostsDispatchedTime()));
            s.setLong(20, mp.getPeer().getNumberOfNewPublicPosts());
            s.setTimestamp(21, getSqlDate(mp.getPeer().getLastNewPublicPost()));
            s.setBoolean(22, mp.getPeer().isRequestPublicPosts());
            s.setTimestamp(23, getSqlDate(mp.getPeer().getRequestPublicPostsTime()));
            s.setLong(24, mp.getPeer().getRequestPublicPostsPriority());
            s.setBoolean(25, mp.getPeer().isRequestPublicPostsDispatched());
            s.setTimestamp(26, getSqlDate(mp.getPeer()
                    .getRequestPublicPostsDispatchedTime()));
            s.setLong(27, mp.getPeer().getLastPublicPostNumber());
            s.setLong(28, mp.getPeer().getLastNetworkNumber());
            s.setBoolean(29, mp.getPeer().isPushRequested());
            s.setBytes(30, getBytes(mp.getPeer().getReceivedFromPeer()));
            s.setBytes(31, getBytes(mp.getPeer().getPeer().getIdentity()));
            // Public exponents and moduli are stored with toByteArray, the same sign-preserving
            // form that getMyPeerData decodes for the private parts.
            s.setBytes(32,
                    ((RSAKeyParameters) mp.getPeer().getPeer().getPeerKeys()
                            .getPublicSigningKey()).getExponent().toByteArray());
            s.setBytes(33,
                    ((RSAKeyParameters) mp.getPeer().getPeer().getPeerKeys()
                            .getPublicSigningKey()).getModulus().toByteArray());
            s.setBytes(
                    34,
                    ((RSAKeyParameters) mp.getPeer().getPeer().getPeerKeys()
                            .getPublicEncryptionKey()).getExponent().toByteArray());
            s.setBytes(35,
                    ((RSAKeyParameters) mp.getPeer().getPeer().getPeerKeys()
                            .getPublicEncryptionKey()).getModulus().toByteArray());
            s.setBytes(36, getBytes(mp.getPeer().getPeer().getLocationSignature()
                    .getDigest()));
            s.setBytes(37, getBytes(mp.getPeer().getPeer().getLocationSignature()
                    .getPeerIdentifier()));
            s.setBytes(38, getBytes(mp.getPeer().getPeer().getLocationSignature()
                    .getSignature()));
            // The cast requires the location to be a String or null.
            s.setString(39, (String) mp.getPeer().getPeer().getLocation());
            s.setLong(40, mp.getPeer().getPeer().getUpdateCount());
            s.setString(41, mp.getPeer().getPeer().getNickname());
            s.setString(42, mp.getPeer().getPeer().getIntroduction());
            // Both private keys must be RSAPrivateCrtKeyParameters. Any other key type raises
            // ClassCastException, which the SQLException handler does not catch.
            RSAPrivateCrtKeyParameters psign = (RSAPrivateCrtKeyParameters) mp
                    .getKeySet().getPrivateSigningKey();
            s.setBytes(43, psign.getDP().toByteArray());
            s.setBytes(44, psign.getDQ().toByteArray());
            s.setBytes(45, psign.getExponent().toByteArray());
            s.setBytes(46, psign.getModulus().toByteArray());
            s.setBytes(47, psign.getP().toByteArray());
            s.setBytes(48, psign.getPublicExponent().toByteArray());
            s.setBytes(49, psign.getQ().toByteArray());
            s.setBytes(50, psign.getQInv().toByteArray());
            RSAPrivateCrtKeyParameters penc = (RSAPrivateCrtKeyParameters) mp
                    .getKeySet().getPrivateEncryptionKey();
            s.setBytes(51, penc.getDP().toByteArray());
            s.setBytes(52, penc.getDQ().toByteArray());
            s.setBytes(53, penc.getExponent().toByteArray());
            s.setBytes(54, penc.getModulus().toByteArray());
            s.setBytes(55, penc.getP().toByteArray());
            s.setBytes(56, penc.getPublicExponent().toByteArray());
            s.setBytes(57, penc.getQ().toByteArray());
            s.setBytes(58, penc.getQInv().toByteArray());

            // RDate may be null and is then stored as SQL NULL.
            if (mp.getPeer().getPeer().getRDate() == null) {
                s.setNull(59, Types.TIMESTAMP);
            } else {
                s.setTimestamp(59, getSqlDate(mp.getPeer().getPeer().getRDate()));
            }
            s.setInt(60, mp.getPeer().getRank());
            s.executeUpdate();

            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MyPeerDataSO getMyPeerData() {
        // After the first successful load or save, this cached object is returned and the table is
        // not read again.
        if (MyData != null) {
            return MyData;
        }

        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getMyPeerData");
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                MyPeerDataSO mp = new MyPeerDataSO();
                LocalPeer lp = getLocalPeerRS(rs);
                mp.setPeer(lp);

                // Each key part was written with BigInteger.toByteArray. That form is big-endian
                // two's complement and keeps a leading zero byte when the top bit is set, so new
                // BigInteger(byte[]) gives back the same positive value. For example, 128 is
                // stored as 00 80; stored as just 80 it would read back as -128. Every PRIV column
                // must be non-null, since new BigInteger on a null array throws and only
                // SQLException is caught here.
                BigInteger privsigndp = new BigInteger(rs.getBytes("PRIVSIGNDP"));
                BigInteger privsigndq = new BigInteger(rs.getBytes("PRIVSIGNDQ"));
                BigInteger privsignexponent = new BigInteger(
                        rs.getBytes("PRIVSIGNEXPONENT"));
                BigInteger privsignmodulus = new BigInteger(
                        rs.getBytes("PRIVSIGNMODULUS"));
                BigInteger privsignp = new BigInteger(rs.getBytes("PRIVSIGNP"));
                BigInteger privsignpublicexponent = new BigInteger(
                        rs.getBytes("PRIVSIGNPUBLICEXPONENT"));
                BigInteger privsignq = new BigInteger(rs.getBytes("PRIVSIGNQ"));
                BigInteger privsignqinv = new BigInteger(rs.getBytes("PRIVSIGNQINV"));
                // The constructor takes modulus, public exponent, private exponent, p, q, dP, dQ,
                // qInv. That is not the order the columns are read in, so keep the names paired
                // when editing.
                RSAPrivateCrtKeyParameters privsign = new RSAPrivateCrtKeyParameters(
                        privsignmodulus, privsignpublicexponent, privsignexponent,
                        privsignp, privsignq, privsigndp, privsigndq, privsignqinv);

                BigInteger privencdp = new BigInteger(rs.getBytes("PRIVENCDP"));
                BigInteger privencdq = new BigInteger(rs.getBytes("PRIVENCDQ"));
                BigInteger privencexponent = new BigInteger(
                        rs.getBytes("PRIVENCEXPONENT"));
                BigInteger privencmodulus = new BigInteger(
                        rs.getBytes("PRIVENCMODULUS"));
                BigInteger privencp = new BigInteger(rs.getBytes("PRIVENCP"));
                BigInteger privencpublicexponent = new BigInteger(
                        rs.getBytes("PRIVENCPUBLICEXPONENT"));
                BigInteger privencq = new BigInteger(rs.getBytes("PRIVENCQ"));
                BigInteger privencqinv = new BigInteger(rs.getBytes("PRIVENCQINV"));
                RSAPrivateCrtKeyParameters privenc = new RSAPrivateCrtKeyParameters(
                        privencmodulus, privencpublicexponent, privencexponent,
                        privencp, privencq, privencdp, privencdq, privencqinv);

                KeySet ks = new KeySet();
                ks.setPrivateEncryptionKey(privenc);
                ks.setPrivateSigningKey(privsign);
                // Only the private halves come from this row's key columns. The public keys are
                // the ones getLocalPeerRS already parsed into the LocalPeer.
                ks.setPublicKeySet(lp.getPeer().getPeerKeys());
                mp.setKeySet(ks);

                MyData = mp;
                Pool.done(Con);
                return mp;
            }
            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // should exist so null if not exist
        return null;
    }

    /**
     * Same deferred pattern as the subscription lists: IDs are read now, and
     * DataBaseGetFileReference loads each FileReference later.
     */
    @Override
    public List<FileReference> getFiles(BBytes network, BBytes digest) {
        List<Long> r = new LinkedList<>();

        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFiles");
            s.setBytes(1, getBytes(network));
            s.setBytes(2, getBytes(digest));
            ResultSet rl = s.executeQuery();
            while (rl.next()) {
                r.add(rl.getLong("ID"));
            }
            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new DataBaseList<FileReference>(r, new DataBaseGetFileReference(
                this));
    }

    /**
     * f must not be null, since its path is bound directly. A row matches only on network, digest,
     * path, offset and size together, and only the first match is returned.
     */
    @Override
    public FileReference getFile(BBytes network, BBytes digest, File f,
                                 long offset, long size) {
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFile");
            s.setBytes(1, getBytes(network));
            s.setBytes(2, getBytes(digest));
            s.setString(3, f.getPath());
            s.setLong(4, offset);
            s.setLong(5, size);
            ResultSet rl = s.executeQuery();
            if (rl.next()) {
                FileReference fr = getFileReferenceRS(rl);
                Pool.done(Con);
                return fr;
            }
            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters by digest alone, across all networks.
     */
    @Override
    public List<FileReference> getFilesRequested(BBytes digest) {
        List<Long> r = new LinkedList<>();
        try {
            ConnectionStatements Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFilesRequested");
            s.setBytes(1, getBytes(digest));
            ResultSet rl = s.executeQuery();
            while (rl.next()) {
                r.add(rl.getLong("ID"));
            }
            Pool.done(Con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new DataBaseList<FileReference>(r, new DataBaseGetFileReference(
                this));
    }

}
