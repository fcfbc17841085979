/*
 * Stores peers, networks, posts, public posts, subscriptions, file records and saved searches in
 * an H2 database, and passes selected saves on to a DataBaseLuceneIndexer. The constructor opens
 * the database under the given directory, creates each absent table with its indexes, and then
 * builds the indexer with a reference to this object. Every data method follows the same pattern:
 * borrow a ConnectionStatements from the pool, run a named prepared statement, map rows through a
 * private RS helper into the so objects, and return the connection in a finally block. SQL errors
 * are printed and swallowed, so lookups answer null and list methods return whatever rows were
 * read before the error.
 */
package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.FileReferenceID;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.LocalSubscribeID;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

	/**
	 * Value stored in LOCALPOST.MESSAGETYPE. 0 says MESSAGEID names a POSTMESSAGE row, and
	 * MESSAGE_TEMPLATE_TYPE (1) says it names a POSTTEMPLATE row. saveLocalPost writes these
	 * values and getLocalPostFromRS compares against them to pick which loader to call, so
	 * changing either number breaks rows already stored.
	 */
	public static int MESSAGE_POST_TYPE = 0;
	public static int MESSAGE_TEMPLATE_TYPE = 1;
	
	/**
	 * Cache of the node's own peer record with its private keys. getMyPeerData fills it on the
	 * first successful read and saveMyPeerData replaces it, so after either call the database is
	 * no longer read for this data.
	 */
	private MyPeerDataSO MyData;
	/**
	 * Built last in the constructor and given this object. Peers, posts, networks and public posts
	 * are forwarded to it after their SQL write. It answers getDBQuery, and deletePost removes
	 * entries from it.
	 */
	private DataBaseLuceneIndexer Indexer;
	/**
	 * Hands out ConnectionStatements. Each one borrowed must go back through Pool.done exactly
	 * once, which is why several methods return it early and then null their local variable before
	 * the finally block runs.
	 */
	private ConnectionPool Pool;

	// Closes the previous DDL statement, if there is one, and opens the next on the same connection.
	private static Statement nextStatement(ConnectionStatements Con, Statement prev) throws SQLException {
		// Closing the old statement first keeps at most one DDL Statement open during schema
		// creation. The constructor's finally block closes the last one.
		if (prev != null) {
			prev.close();
		}
		// Con.Con is the JDBC connection inside the pooled ConnectionStatements. DDL is run on
		// plain Statements here rather than on the named prepared statements used everywhere else.
		return Con.Con.createStatement();
	}

	// Opens the H2 database under the base directory and creates any missing tables and indexes.
	public DataBaseCoreImplH2(String basedir) throws IOException,SQLException  {
		
		// The database files are named h2 inside basedir. For example, basedir /data gives the URL
		// jdbc:h2:/data/h2, with the platform's separator.
		String db = basedir + File.separator + "h2";
		String dburl = "jdbc:h2:"+db;
		
		Pool = new ConnectionPool(dburl);
		// One connection is held for the whole schema check. The nested finally at the end returns
		// it even when a CREATE fails.
		ConnectionStatements Con = Pool.getCon();
		
		Statement s = null;
		ResultSet res = null;
		try {
		
		DatabaseMetaData meta = Con.Con.getMetaData();
		// Lists only ordinary tables. The null catalog, schema and name pattern match every schema
		// and every name.
		res = meta.getTables(null, null, null, new String[] {"TABLE"} );

		boolean filereferencefnd=false;
		boolean filestatus=false;
		boolean localnetwork=false;
		boolean localnetworkauthorization=false;
		boolean localsubscribe=false;
		boolean localpeer=false;
		boolean postmessage=false;
		boolean localpost=false;
		boolean localpublicpost=false;
		boolean mypeerdataso=false;
		boolean networkauthholes=false;
		boolean networkholes=false;
		boolean postholes=false;
		boolean publicpostholes=false;
		boolean peerhasfile=false;
		boolean posttemplate=false;
		boolean searchquery=false;
		boolean searchterms=false;
		boolean ortruebools=false;
		boolean andtruebools=false;
		boolean lessthan=false;
		boolean greaterthan=false;
		boolean dlessthan=false;
		boolean dgreaterthan=false;
		
		// Each flag ORs in its earlier value, so a table seen once stays marked however many rows
		// follow. Names are compared in upper case because H2 stores unquoted identifiers in upper
		// case.
		while ( res.next() ) {
			String tn = res.getString("TABLE_NAME");
			filereferencefnd = "FILEREFERENCE".equals(tn) || filereferencefnd;
			filestatus = "FILESTATUS".equals(tn) || filestatus;
			localnetwork = "LOCALNETWORK".equals(tn) || localnetwork;
			localnetworkauthorization = "LOCALNETWORKAUTHORIZATION".equals(tn) || localnetworkauthorization;
			localsubscribe = "LOCALSUBSCRIBE".equals(tn) || localsubscribe;
			localpeer = "LOCALPEER".equals(tn) || localpeer;
			postmessage = "POSTMESSAGE".equals(tn) || postmessage;
			localpost = "LOCALPOST".equals(tn) || localpost;
			localpublicpost = "LOCALPUBLICPOST".equals(tn) || localpublicpost;
			mypeerdataso = "MYPEERDATASO".equals(tn) || mypeerdataso;
			networkauthholes = "NETWORKAUTHHOLES".equals(tn) || networkauthholes;
			networkholes = "NETWORKHOLES".equals(tn) || networkholes;
			postholes = "POSTHOLES".equals(tn) || postholes;
			publicpostholes = "PUBLICPOSTHOLES".equals(tn) || publicpostholes;
			peerhasfile = "PEERHASFILE".equals(tn) || peerhasfile;
			posttemplate = "POSTTEMPLATE".equals(tn) || posttemplate;
			searchquery = "SEARCHQUERY".equals(tn) || searchquery;
			searchterms = "SEARCHTERMS".equals(tn) || searchterms;
			ortruebools = "ORTRUEBOOLS".equals(tn) || ortruebools;
			andtruebools = "ANDTRUEBOOLS".equals(tn) || andtruebools;
			lessthan = "LESSTHAN".equals(tn) || lessthan;
			greaterthan = "GREATERTHAN".equals(tn) || greaterthan;
			dlessthan = "DLESSTHAN".equals(tn) || dlessthan;
			dgreaterthan = "DGREATERTHAN".equals(tn) || dgreaterthan;
		}
		
		// A table is created together with its indexes only when it is absent. An existing table
		// is left as it is, so adding a column to one of these CREATE statements does not change a
		// database created earlier.
		if (!filereferencefnd) {
		s = nextStatement(Con, s);
		// ID is filled by AUTO_INCREMENT but is not declared a primary key, so FILEREFERENCEIDX11
		// indexes it separately. The list methods collect these IDs and getFileReference reads
		// rows back by them.
		s.execute("CREATE TABLE FILEREFERENCE ("+
					" ID                      BIGINT AUTO_INCREMENT ,"+
					"USERREQUESTED           BOOLEAN       ,"+
					"USERREQUESTTIME         DATETIME     ,"+
					"USERREQUESTPRIORITY     BIGINT        ,"+
					"USERREQUESTDISPATCHED   BOOLEAN       ,"+
					"USERREQUESTDISPATCHTIME DATETIME     ,"+
					"FILEEXISTS              BOOLEAN       ,"+
					"LOCALDATE               DATETIME     ,"+
					"NETWORKID               VARBINARY(256)    ,"+
					"UNSIGNEDDIGEST          VARBINARY(256)    ,"+
					"FILE                    VARCHAR(1024) ,"+
					"OFFSET                  BIGINT        ,"+
					"SIZE                    BIGINT        )");
		s = nextStatement(Con, s);
		// Its column order is the same as the five values getFile binds: network, digest, path,
		// offset, size.
		s.execute("CREATE INDEX FILEREFERENCEIDX0 ON FILEREFERENCE (NETWORKID,UNSIGNEDDIGEST,FILE,OFFSET,SIZE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX1 ON FILEREFERENCE (UNSIGNEDDIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX2 ON FILEREFERENCE (NETWORKID,UNSIGNEDDIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX3 ON FILEREFERENCE (FILE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX4 ON FILEREFERENCE (USERREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX5 ON FILEREFERENCE (USERREQUESTTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX6 ON FILEREFERENCE (USERREQUESTPRIORITY)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX7 ON FILEREFERENCE (USERREQUESTDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX8 ON FILEREFERENCE (USERREQUESTDISPATCHTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX9 ON FILEREFERENCE (FILEEXISTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX10 ON FILEREFERENCE (USERREQUESTED,USERREQUESTDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILEREFERENCEIDX11 ON FILEREFERENCE (ID)");
		}
		if (!filestatus) {
		s = nextStatement(Con, s);
		// Has no key column. Rows are addressed either by file path or by network plus metafile
		// digest. RDATE holds FileStatus's request date and DEEP holds its deep-download flag, as
		// saveFileStatus and getFileStatusRS map them.
		s.execute("CREATE TABLE FILESTATUS ("+
					"NETWORKID             VARBINARY(256)    ,"+
					"FILE                  VARCHAR(1024) ,"+
					"METAFILEDIGEST        VARBINARY(256)    ,"+
					"METAFILESIZE          BIGINT        ,"+
					"COMPLETEDIGEST        VARBINARY(256)    ,"+
					"PEERID                VARBINARY(256)    ,"+
					"TOTALFILESIZE         BIGINT        ,"+
					"MASTERPOST            VARBINARY(256)    ,"+
					"PRIORITY              BIGINT        ,"+
					"NUMBERPARTS           BIGINT        ,"+
					"NUMBERPENDING         BIGINT        ,"+
					"NUMBERPARTSPRESENT    BIGINT        ,"+
					"PIECEPOSTSFOUND       BIGINT        ,"+
					"CORRUPTED             BOOLEAN       ,"+
					"RDATE                 DATETIME      ,"+
					"DEEP                  BOOLEAN       )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILESTATUSIDX0 ON FILESTATUS (FILE)");
		s = nextStatement(Con, s);
		// Covers the pair that getFileStatus(BBytes, BBytes) and deleteFileStatus bind, network
		// first.
		s.execute("CREATE INDEX FILESTATUSIDX1 ON FILESTATUS (NETWORKID,METAFILEDIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILESTATUSIDX2 ON FILESTATUS (NUMBERPARTSPRESENT)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILESTATUSIDX3 ON FILESTATUS (NUMBERPARTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX FILESTATUSIDX4 ON FILESTATUS (NUMBERPARTS,NUMBERPARTSPRESENT)");
		}
		if (!localnetwork) {
		s = nextStatement(Con, s);
		// PUBLIC is nullable and is read back as a three-state Boolean: getLocalNetworkRS turns
		// SQL NULL into null. DIGEST, SEERIDENTIFIER and SIGNATURE hold the network's
		// SignedDigest, and saveLocalNetwork binds all sixteen columns in this order.
		s.execute("CREATE TABLE LOCALNETWORK ("+
					"LOCALDATE         DATETIME     ,"+
					"PUSHREQUESTED     BOOLEAN       ,"+
					"RECEIVEDFROMPEER  VARBINARY(256)    ,"+
					"CREATOR           VARCHAR(1024)  ,"+
					"AUTHORIZED        BOOLEAN       ,"+
					"AUTHORIZATION     INT           ,"+
					"TITLE             VARCHAR(1024) ,"+
					"DESCRIPTION       VARCHAR(4096) ,"+
					"NETWORKNUMBER     BIGINT        ,"+
					"DIGEST            VARBINARY(256)    ,"+
					"SEERIDENTIFIER    VARBINARY(256)    ,"+
					"SIGNATURE         VARBINARY(256)    ,"+
					"RDATE             DATETIME          ,"+
					"PEERRANK          INT               ,"+
					"PUBLIC            BOOLEAN           ,"+
					"SUBSCRIBED        BOOLEAN           )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX0 ON LOCALNETWORK (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX1 ON LOCALNETWORK (PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX2 ON LOCALNETWORK (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX3 ON LOCALNETWORK (NETWORKNUMBER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX4 ON LOCALNETWORK (DIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKIDX5 ON LOCALNETWORK (SEERIDENTIFIER,NETWORKNUMBER)");
		}
		if (!localnetworkauthorization) {
		s = nextStatement(Con, s);
		// One row per authorization. The columns from PEERID onward hold the NetworkAuthorization
		// and its SignedDigest, and those before hold local request bookkeeping.
		// saveLocalNetworkAuth binds all 22 columns in this order and getLocalNetAuthRS reads them
		// back by name.
		s.execute("CREATE TABLE LOCALNETWORKAUTHORIZATION ("+
					"LOCALDATE                    DATETIME     ,"+
					"NUMBEROFNEWAUTHS             BIGINT        ,"+
					"LASTNEWAUTHS                 DATETIME     ,"+
					"REQUESTAUTHS                 BOOLEAN       ,"+
					"REQUESTAUTHSTIME             DATETIME     ,"+
					"REQUESTAUTHSPRIORITY         BIGINT        ,"+
					"REQUESTAUTHSDISPATCHED       BOOLEAN       ,"+
					"REQUESTAUTHSDISPATCHEDTIME   DATETIME     ,"+
					"LASTNETWORKAUTHNUMBER        BIGINT        ,"+
					"PUSHREQUESTED                BOOLEAN       ,"+
					"RECEIVEDFROMPEER             VARBINARY(256)    ,"+
					"NETWORKTITLE                 VARCHAR(1024) ,"+
					"PEERNICKSIG                  VARCHAR(1024) ,"+
					"SIGNERNICKSIG                VARCHAR(1024) ,"+
					"PEERID                       VARBINARY(256)    ,"+
					"NETWORKID                    VARBINARY(256)    ,"+
					"SIGNATURENUMBER              BIGINT        ,"+
					"SIGNAUTHORITY                INT           ,"+
					"DIGEST                       VARBINARY(256)    ,"+
					"SEERIDENTIFIER               VARBINARY(256)    ,"+
					"SIGNATURE                    VARBINARY(256)    ,"+
					"RDATE                        DATETIME          )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX1 ON LOCALNETWORKAUTHORIZATION (NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX7 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX8 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHSDISPATCHEDTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX9 ON LOCALNETWORKAUTHORIZATION (PEERID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX10 ON LOCALNETWORKAUTHORIZATION (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX11 ON LOCALNETWORKAUTHORIZATION (PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX12 ON LOCALNETWORKAUTHORIZATION (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX13 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHS,REQUESTAUTHSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX14 ON LOCALNETWORKAUTHORIZATION (NETWORKID,PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX15 ON LOCALNETWORKAUTHORIZATION (PEERID,NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX16 ON LOCALNETWORKAUTHORIZATION (NETWORKID,SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX17 ON LOCALNETWORKAUTHORIZATION (NETWORKID,SEERIDENTIFIER,SIGNATURENUMBER)");
		}
		if (!localsubscribe) {
		s = nextStatement(Con, s);
		// The generated ID is how subscriptions are passed around. The list methods collect IDs,
		// and getSubscription(long) reads one row back. LASTSUBNUMBER stores the Subscribe's own
		// number, NETWORKTITLE holds the network name and PEERNICKSIG holds the creator.
		s.execute("CREATE TABLE LOCALSUBSCRIBE ("+
					"ID                           BIGINT AUTO_INCREMENT ,"+
					"LOCALDATE                    DATETIME     ,"+
					"MARKEDBAD                    BOOLEAN       ,"+
					"MARKEDMADDATE                DATETIME     ,"+
					"NUMBEROFNEWPOSTS             BIGINT        ,"+
					"LASTNEWPOST                  DATETIME     ,"+
					"REQUESTPOSTS                 BOOLEAN       ,"+
					"REQUESTPOSTSTIME             DATETIME     ,"+
					"REQUESTPOSTSPRIORITY         BIGINT        ,"+
					"REQUESTPOSTSDISPATCHED       BOOLEAN       ,"+
					"REQUESTPOSTSDISPATCHEDTIME   DATETIME     ,"+
					"LASTPOSTNUMBER               BIGINT        ,"+
					"NUMBEROFNEWSUBS              BIGINT        ,"+
					"LASTNEWSUB                   DATETIME     ,"+
					"REQUESTSUB                   BOOLEAN       ,"+
					"REQUESTSUBTIME               DATETIME     ,"+
					"REQUESTSUBPRIORITY           BIGINT        ,"+
					"REQUESTSUBDISPATCHED         BOOLEAN       ,"+
					"REQUESTSUBDISPATCHEDTIME     DATETIME     ,"+
					"LASTSUBNUMBER                BIGINT        ,"+
					"NUMBEROFFILES                BIGINT        ,"+
					"LASTNEWFILE                  DATETIME     ,"+
					"PEERRANK                     BIGINT        ,"+
					"PUSHREQUESTED                BOOLEAN       ,"+
					"SUBSCRIBED                   BOOLEAN       ,"+
					"RECEIVEDFROMPEER             VARBINARY(256)    ,"+
					"NETWORKTITLE                 VARCHAR(1024) ,"+
					"PEERNICKSIG                  VARCHAR(1024) ,"+
					"NETWORKID                    VARBINARY(256)    ,"+
					"DIGEST                       VARBINARY(256)    ,"+
					"SEERIDENTIFIER               VARBINARY(256)    ,"+
					"SIGNATURE                    VARBINARY(256)    ,"+
					"RDATE                        DATETIME          )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX0 ON LOCALSUBSCRIBE (LASTNEWFILE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX1 ON LOCALSUBSCRIBE (NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX2 ON LOCALSUBSCRIBE (NUMBEROFFILES)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX3 ON LOCALSUBSCRIBE (NUMBEROFNEWPOSTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX4 ON LOCALSUBSCRIBE (REQUESTPOSTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX5 ON LOCALSUBSCRIBE (REQUESTPOSTSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX6 ON LOCALSUBSCRIBE (REQUESTPOSTSDISPATCHEDTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX7 ON LOCALSUBSCRIBE (NUMBEROFNEWSUBS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX8 ON LOCALSUBSCRIBE (REQUESTSUB)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX9 ON LOCALSUBSCRIBE (REQUESTSUBDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX10 ON LOCALSUBSCRIBE (REQUESTSUBDISPATCHEDTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX11 ON LOCALSUBSCRIBE (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX12 ON LOCALSUBSCRIBE (PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX13 ON LOCALSUBSCRIBE (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX14 ON LOCALSUBSCRIBE (SUBSCRIBED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX15 ON LOCALSUBSCRIBE (DIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX16 ON LOCALSUBSCRIBE (ID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX17 ON LOCALSUBSCRIBE (LASTNEWFILE,NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX18 ON LOCALSUBSCRIBE (LASTNEWFILE,NETWORKID,NUMBEROFFILES,NUMBEROFNEWPOSTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX19 ON LOCALSUBSCRIBE (REQUESTPOSTS,REQUESTPOSTSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX20 ON LOCALSUBSCRIBE (REQUESTSUB,REQUESTSUBDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX21 ON LOCALSUBSCRIBE (SEERIDENTIFIER,SUBSCRIBED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX22 ON LOCALSUBSCRIBE (NETWORKID,PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX23 ON LOCALSUBSCRIBE (NETWORKID,SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX24 ON LOCALSUBSCRIBE (NETWORKID,LASTNEWSUB)");
		}
		if (!localpeer) {
		s = nextStatement(Con, s);
		// Public keys are split into RSA exponent and modulus columns holding two's-complement
		// bytes. A 2048-bit modulus with its top bit set takes 257 bytes including the sign byte,
		// so VARBINARY(2096) leaves room for much larger keys. saveLocalPeer binds the 44 columns
		// in this order.
		s.execute("CREATE TABLE LOCALPEER ("+
					"LOCALDATE                        DATETIME     ,"+
					"CONNECTIONATTEMPTS               BIGINT        ,"+
					"SUCCESSFULCONNECTIONATTEMPTS     BIGINT        ,"+
					"LASTCONNECTIONTIME               DATETIME     ,"+
					"REQUESTS                         BIGINT        ,"+
					"SUCCESSFULREQUESTS               BIGINT        ,"+
					"LASTSUCCESSREQUEST               DATETIME     ,"+
					"NUMBEROFNEWPEERS                 BIGINT        ,"+
					"LASTNEWPEER                      DATETIME     ,"+
					"REQUESTPEERS                     BOOLEAN       ,"+
					"REQUESTPEERSTIME                 DATETIME     ,"+
					"REQUESTPEERSPRIORITY             BIGINT        ,"+
					"NUMBEROFNEWNETWORKS              BIGINT        ,"+
					"LASTNEWNETWORK                   DATETIME     ,"+
					"REQUESTNETWORKS                  BOOLEAN       ,"+
					"REQUESTNETWORKSTIME              DATETIME     ,"+
					"REQUESTNETWORKSPRIORITY          BIGINT        ,"+
					"REQUESTNETWORKSDISPATCHED        BOOLEAN       ,"+
					"REQUESTNETWORKSDISPATCHEDTIME    DATETIME     ,"+
					"NUMBEROFNEWPUBLICPOSTS           BIGINT        ,"+
					"LASTNEWPUBLICPOST                DATETIME     ,"+
					"REQUESTPUBLICPOSTS               BOOLEAN       ,"+
					"REQUESTPUBLICPOSTSTIME           DATETIME     ,"+
					"REQUESTPUBLICPOSTSPRIORITY       BIGINT        ,"+
					"REQUESTPUBLICPOSTSDISPATCHED     BOOLEAN       ,"+
					"REQUESTPUBLICPOSTSDISPATCHEDTIME DATETIME     ,"+
					"LASTPUBLICPOSTNUMBER             BIGINT        ,"+
					"LASTNETWORKNUMBER                BIGINT        ,"+
					"PUSHREQUESTED                    BOOLEAN       ,"+
					"RECEIVEDFROMPEER                 VARBINARY(256)    ,"+
					"IDENTITY                         VARBINARY(256)    ,"+
					"SIGNEXP                          VARBINARY(2096)       ,"+
					"SIGNMOD                          VARBINARY(2096)       ,"+
					"ENCEXP                           VARBINARY(2096)       ,"+
					"ENCMOD                           VARBINARY(2096)       ,"+
					"DIGEST                           VARBINARY(256)    ,"+
					"SEERIDENTIFIER                   VARBINARY(256)    ,"+
					"SIGNATURE                        VARBINARY(256)    ,"+
					"LOCATION                         VARCHAR(4096) ,"+
					"UPDATECOUNT                      BIGINT        ,"+
					"NICKNAME                         VARCHAR(1024)  ,"+
					"INTRODUCTION                     VARCHAR(4096)  ,"+
					"RDATE                            DATETIME       ,"+
					"RANK                             INT            )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX0 ON LOCALPEER (IDENTITY)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX1 ON LOCALPEER (LASTNEWNETWORK)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX2 ON LOCALPEER (NUMBEROFNEWNETWORKS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX3 ON LOCALPEER (NUMBEROFNEWPUBLICPOSTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX4 ON LOCALPEER (LASTNEWPEER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX5 ON LOCALPEER (NUMBEROFNEWPEERS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX6 ON LOCALPEER (REQUESTPUBLICPOSTS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX7 ON LOCALPEER (REQUESTPUBLICPOSTSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX8 ON LOCALPEER (REQUESTPUBLICPOSTSDISPATCHEDTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX9 ON LOCALPEER (REQUESTNETWORKS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX10 ON LOCALPEER (REQUESTNETWORKSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX11 ON LOCALPEER (REQUESTNETWORKSDISPATCHEDTIME)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX12 ON LOCALPEER (PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX13 ON LOCALPEER (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX14 ON LOCALPEER (REQUESTNETWORKSPRIORITY)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX15 ON LOCALPEER (REQUESTPUBLICPOSTSPRIORITY)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX16 ON LOCALPEER (REQUESTPEERS)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX17 ON LOCALPEER (REQUESTPEERSPRIORITY)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX18 ON LOCALPEER (LASTNEWPUBLICPOST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX19 ON LOCALPEER (REQUESTPUBLICPOSTS,REQUESTPUBLICPOSTSDISPATCHED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPEERIDX20 ON LOCALPEER (REQUESTNETWORKS,REQUESTNETWORKSDISPATCHED)");
		}
		if (!postmessage) {
		s = nextStatement(Con, s);
		// Fixed slots hold a post's typed fields: ten booleans, ten longs, ten doubles and eight
		// strings. A LOCALPOST row points here through MESSAGEID when MESSAGETYPE is 0.
		// saveLocalPost reads back the generated primary key.
		s.execute("CREATE TABLE POSTMESSAGE ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY ,"+
					"REF0                             VARBINARY(256)    ,"+
					"REF1                             VARBINARY(256)    ,"+
					"REF2                             VARBINARY(256)    ,"+
					"USETEMPLATE                      VARBINARY(256)    ,"+
					"BOOL0                            BOOLEAN       ,"+
					"BOOL1                            BOOLEAN       ,"+
					"BOOL2                            BOOLEAN       ,"+
					"BOOL3                            BOOLEAN       ,"+
					"BOOL4                            BOOLEAN       ,"+
					"BOOL5                            BOOLEAN       ,"+
					"BOOL6                            BOOLEAN       ,"+
					"BOOL7                            BOOLEAN       ,"+
					"BOOL8                            BOOLEAN       ,"+
					"BOOL9                            BOOLEAN       ,"+
					"NUM0                             BIGINT        ,"+
					"NUM1                             BIGINT        ,"+
					"NUM2                             BIGINT        ,"+
					"NUM3                             BIGINT        ,"+
					"NUM4                             BIGINT        ,"+
					"NUM5                             BIGINT        ,"+
					"NUM6                             BIGINT        ,"+
					"NUM7                             BIGINT        ,"+
					"NUM8                             BIGINT        ,"+
					"NUM9                             BIGINT        ,"+
					"DOUBLE0                          DOUBLE        ,"+
					"DOUBLE1                          DOUBLE        ,"+
					"DOUBLE2                          DOUBLE        ,"+
					"DOUBLE3                          DOUBLE        ,"+
					"DOUBLE4                          DOUBLE        ,"+
					"DOUBLE5                          DOUBLE        ,"+
					"DOUBLE6                          DOUBLE        ,"+
					"DOUBLE7                          DOUBLE        ,"+
					"DOUBLE8                          DOUBLE        ,"+
					"DOUBLE9                          DOUBLE        ,"+
					"STRING0                          VARCHAR(4096) ,"+
					"STRING1                          VARCHAR(4096) ,"+
					"STRING2                          VARCHAR(4096) ,"+
					"STRING3                          VARCHAR(4096) ,"+
					"STRING4                          VARCHAR(4096) ,"+
					"STRING5                          VARCHAR(4096) ,"+
					"STRING6                          VARCHAR(4096) ,"+
					"STRING7                          VARCHAR(4096) ,"+
					"SUBJECT                          VARCHAR(4096) ,"+
					"FILENAME                         VARCHAR(1024) ,"+
					"COMMENT                          VARCHAR(8192) )");
		}
		if (!localpost) {
		s = nextStatement(Con, s);
		// MESSAGETYPE and MESSAGEID together select a row in POSTMESSAGE or POSTTEMPLATE. The post
		// itself is looked up by DIGEST, or by network, peer identifier and post number as
		// getPost(BBytes, BBytes, long) binds them.
		s.execute("CREATE TABLE LOCALPOST ("+
					"LOCALDATE                        DATETIME     ,"+
					"CREATOR                          VARCHAR(1024)  ,"+
					"PUSHREQUESTED                    BOOLEAN       ,"+
					"RECEIVEDFROMPEER                 VARBINARY(256)    ,"+
					"PEERRANK                         BIGINT        ,"+
					"LOCALFILE                        VARCHAR(1024) ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"MESSAGETYPE                      INT           ,"+
					"MESSAGEID                        BIGINT        ,"+
					"FILEREFERENCEDIGEST              VARBINARY(256)    ,"+
					"POSTERHASFILE                    BOOLEAN       ,"+
					"POSTNUMBER                       BIGINT        ,"+
					"DIGEST                           VARBINARY(256)    ,"+
					"SEERIDENTIFIER                   VARBINARY(256)    ,"+
					"SIGNATURE                        VARBINARY(256)    ,"+
					"RDATE                            DATETIME          )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX0 ON LOCALPOST (DIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX1 ON LOCALPOST (NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX2 ON LOCALPOST (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX3 ON LOCALPOST (POSTNUMBER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX4 ON LOCALPOST (PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX5 ON LOCALPOST (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX6 ON LOCALPOST (POSTNUMBER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX7 ON LOCALPOST (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX8 ON LOCALPOST (FILEREFERENCEDIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX9 ON LOCALPOST (SEERIDENTIFIER,NETWORKID,POSTNUMBER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX10 ON LOCALPOST (NETWORKID,PUSHREQUESTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPOSTIDX11 ON LOCALPOST (NETWORKID,FILEREFERENCEDIGEST)");
		}
		if (!localpublicpost) {
		s = nextStatement(Con, s);
		// A text message goes into DECODEDMESSAGE and a byte message into ENCMESSAGE.
		// getLocalPublicPostRS rebuilds the message from ENCMESSAGE and falls back to
		// DECODEDMESSAGE when that is NULL. saveLocalPublicPost binds the 17 columns in this
		// order.
		s.execute("CREATE TABLE LOCALPUBLICPOST ("+
					"LOCALDATE                        DATETIME       ,"+
					"PRIVATEMESSAGE                   BOOLEAN         ,"+
					"DECODEDMESSAGE                   VARCHAR(8192)   ,"+
					"PUSHREQUSTED                     BOOLEAN         ,"+
					"RECEIVEDFROMPEER                 VARBINARY(256)      ,"+
					"CREATOR                          VARCHAR(1024)    ,"+
					"TOPEER                           VARCHAR(1024)    ,"+
					"NETWORKTITLE                     VARCHAR(1024)   ,"+
					"NETWORKID                        VARBINARY(256)      ,"+
					"ENCMESSAGE                       VARBINARY(8192) ,"+
					"ENCRYPTED                        BOOLEAN         ,"+
					"POSTNUMBER                       BIGINT          ,"+
					"DIGEST                           VARBINARY(256)      ,"+
					"SEERIDENTIFIER                   VARBINARY(256)      ,"+
					"SIGNATURE                        VARBINARY(256)      ,"+
					"RDATE                            DATETIME            ,"+
					"PEERRANK                         INT                 )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX1 ON LOCALPUBLICPOST (PUSHREQUSTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX2 ON LOCALPUBLICPOST (PRIVATEMESSAGE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX3 ON LOCALPUBLICPOST (ENCRYPTED)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX4 ON LOCALPUBLICPOST (LOCALDATE)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX5 ON LOCALPUBLICPOST (DIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX6 ON LOCALPUBLICPOST (SEERIDENTIFIER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX7 ON LOCALPUBLICPOST (POSTNUMBER)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX8 ON LOCALPUBLICPOST (SEERIDENTIFIER,POSTNUMBER)");
		}
		if (!mypeerdataso) {
		s = nextStatement(Con, s);
		// Holds the node's own peer: the same columns as LOCALPEER plus the eight CRT components
		// of each private RSA key. saveMyPeerData binds 60 values, which line up with the columns
		// after ALWAYSZERO.
		s.execute("CREATE TABLE MYPEERDATASO ("+
					"ALWAYSZERO                       BIGINT        ,"+
					"LOCALDATE                        DATETIME     ,"+
					"CONNECTIONATTEMPTS               BIGINT        ,"+
					"SUCCESSFULCONNECTIONATTEMPTS     BIGINT        ,"+
					"LASTCONNECTIONTIME               DATETIME     ,"+
					"REQUESTS                         BIGINT        ,"+
					"SUCCESSFULREQUESTS               BIGINT        ,"+
					"LASTSUCCESSREQUEST               DATETIME     ,"+
					"NUMBEROFNEWPEERS                 BIGINT        ,"+
					"LASTNEWPEER                      DATETIME     ,"+
					"REQUESTPEERS                     BOOLEAN       ,"+
					"REQUESTPEERSTIME                 DATETIME     ,"+
					"REQUESTPEERSPRIORITY             BIGINT        ,"+
					"NUMBEROFNEWNETWORKS              BIGINT        ,"+
					"LASTNEWNETWORK                   DATETIME     ,"+
					"REQUESTNETWORKS                  BOOLEAN       ,"+
					"REQUESTNETWORKSTIME              DATETIME     ,"+
					"REQUESTNETWORKSPRIORITY          BIGINT        ,"+
					"REQUESTNETWORKSDISPATCHED        BOOLEAN       ,"+
					"REQUESTNETWORKSDISPATCHEDTIME    DATETIME     ,"+
					"NUMBEROFNEWPUBLICPOSTS           BIGINT        ,"+
					"LASTNEWPUBLICPOST                DATETIME     ,"+
					"REQUESTPUBLICPOSTS               BOOLEAN       ,"+
					"REQUESTPUBLICPOSTSTIME           DATETIME     ,"+
					"REQUESTPUBLICPOSTSPRIORITY       BIGINT        ,"+
					"REQUESTPUBLICPOSTSDISPATCHED     BOOLEAN       ,"+
					"REQUESTPUBLICPOSTSDISPATCHEDTIME DATETIME     ,"+
					"LASTPUBLICPOSTNUMBER             BIGINT        ,"+
					"LASTNETWORKNUMBER                BIGINT        ,"+
					"PUSHREQUESTED                    BOOLEAN       ,"+
					"RECEIVEDFROMPEER                 VARBINARY(256)    ,"+
					"IDENTITY                         VARBINARY(256)    ,"+
					"SIGNEXP                          VARBINARY(2096)       ,"+
					"SIGNMOD                          VARBINARY(2096)       ,"+
					"ENCEXP                           VARBINARY(2096)       ,"+
					"ENCMOD                           VARBINARY(2096)       ,"+
					"DIGEST                           VARBINARY(256)    ,"+
					"SEERIDENTIFIER                   VARBINARY(256)    ,"+
					"SIGNATURE                        VARBINARY(256)    ,"+
					"LOCATION                         VARCHAR(4096) ,"+
					"UPDATECOUNT                      BIGINT        ,"+
					"NICKNAME                         VARCHAR(1024)  ,"+
					"INTRODUCTION                     VARCHAR(4096) ,"+
					"PRIVSIGNDP                       VARBINARY(2096)       ,"+
					"PRIVSIGNDQ                       VARBINARY(2096)       ,"+
					"PRIVSIGNEXPONENT                 VARBINARY(2096)       ,"+
					"PRIVSIGNMODULUS                  VARBINARY(2096)       ,"+
					"PRIVSIGNP                        VARBINARY(2096)       ,"+
					"PRIVSIGNPUBLICEXPONENT           VARBINARY(2096)       ,"+
					"PRIVSIGNQ                        VARBINARY(2096)       ,"+
					"PRIVSIGNQINV                     VARBINARY(2096)       ,"+
					"PRIVENCDP                        VARBINARY(2096)       ,"+
					"PRIVENCDQ                        VARBINARY(2096)       ,"+
					"PRIVENCEXPONENT                  VARBINARY(2096)       ,"+
					"PRIVENCMODULUS                   VARBINARY(2096)       ,"+
					"PRIVENCP                         VARBINARY(2096)       ,"+
					"PRIVENCPUBLICEXPONENT            VARBINARY(2096)       ,"+
					"PRIVENCQ                         VARBINARY(2096)       ,"+
					"PRIVENCQINV                      VARBINARY(2096)       ,"+
					"RDATE                            DATETIME              ,"+
					"RANK                             INT                   )");

		}
		if (!networkauthholes) {
		s = nextStatement(Con, s);
		// Each row pairs a FIRSTNUMBER with a LASTNUMBER for one peer and network. The generated
		// ID is carried by NetworkAuthHolesExt, so a later save or delete can address the row.
		s.execute("CREATE TABLE NETWORKAUTHHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY   ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX0 ON NETWORKAUTHHOLES (PEERID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX1 ON NETWORKAUTHHOLES (NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX2 ON NETWORKAUTHHOLES (PEERID,NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX3 ON NETWORKAUTHHOLES (PEERID,NETWORKID,FIRSTNUMBER,LASTNUMBER)");
		}
		if (!networkholes) {
		s = nextStatement(Con, s);
		// Same as NETWORKAUTHHOLES but without a network column. NetworkHolesExt carries the
		// generated ID.
		s.execute("CREATE TABLE NETWORKHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY  ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKHOLESIDX0 ON NETWORKHOLES (PEERID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX NETWORKHOLESIDX1 ON NETWORKHOLES (PEERID,FIRSTNUMBER,LASTNUMBER)");
		}
		if (!postholes) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE POSTHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY  ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX POSTHOLESIDX0 ON POSTHOLES (PEERID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX POSTHOLESIDX1 ON POSTHOLES (NETWORKID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX POSTHOLESIDX2 ON POSTHOLES (PEERID,NETWORKID)");
		}
		if (!publicpostholes) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE PUBLICPOSTHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY   ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX PUBLICPOSTHOLESIDX0 ON PUBLICPOSTHOLES (PEERID)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX PUBLICPOSTHOLESIDX1 ON PUBLICPOSTHOLES (PEERID,FIRSTNUMBER,LASTNUMBER)");
		}
		if (!peerhasfile) {
		s = nextStatement(Con, s);
		// Has no key. savePeerHasFile binds all five columns, and getPeerHasFile uses only the
		// first row matching peer, network and digest.
		s.execute("CREATE TABLE PEERHASFILE ("+
					"PEERHASFILEB                     BOOLEAN       ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"DIGEST                           VARBINARY(256)    ,"+
					"LASTMESSAGE                      BIGINT        )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX PEERHASFILEIDX0 ON PEERHASFILE (PEERID, NETWORKID, DIGEST)");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX PEERHASFILEIDX1 ON PEERHASFILE (NETWORKID, DIGEST)");
		}
		if (!posttemplate) {
		s = nextStatement(Con, s);
		// Same slot layout as POSTMESSAGE, but every slot is a string of up to 1024 characters,
		// one per PostTemplate field. saveLocalPost binds the 43 columns after ID.
		s.execute("CREATE TABLE POSTTEMPLATE ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY,"+
					"TEMPLATENAME                     VARCHAR(1024) ,"+
					"TEMPLATEDESCRIPTION              VARCHAR(4096) ,"+
					"REF0                             VARCHAR(1024)  ,"+
					"REF1                             VARCHAR(1024)  ,"+
					"REF2                             VARCHAR(1024)  ,"+
					"BOOL0                            VARCHAR(1024)  ,"+
					"BOOL1                            VARCHAR(1024)  ,"+
					"BOOL2                            VARCHAR(1024)  ,"+
					"BOOL3                            VARCHAR(1024)  ,"+
					"BOOL4                            VARCHAR(1024)  ,"+
					"BOOL5                            VARCHAR(1024)  ,"+
					"BOOL6                            VARCHAR(1024)  ,"+
					"BOOL7                            VARCHAR(1024)  ,"+
					"BOOL8                            VARCHAR(1024)  ,"+
					"BOOL9                            VARCHAR(1024)  ,"+
					"NUM0                             VARCHAR(1024)  ,"+
					"NUM1                             VARCHAR(1024)  ,"+
					"NUM2                             VARCHAR(1024)  ,"+
					"NUM3                             VARCHAR(1024)  ,"+
					"NUM4                             VARCHAR(1024)  ,"+
					"NUM5                             VARCHAR(1024)  ,"+
					"NUM6                             VARCHAR(1024)  ,"+
					"NUM7                             VARCHAR(1024)  ,"+
					"NUM8                             VARCHAR(1024)  ,"+
					"NUM9                             VARCHAR(1024)  ,"+
					"DOUBLE0                          VARCHAR(1024)  ,"+
					"DOUBLE1                          VARCHAR(1024)  ,"+
					"DOUBLE2                          VARCHAR(1024)  ,"+
					"DOUBLE3                          VARCHAR(1024)  ,"+
					"DOUBLE4                          VARCHAR(1024)  ,"+
					"DOUBLE5                          VARCHAR(1024)  ,"+
					"DOUBLE6                          VARCHAR(1024)  ,"+
					"DOUBLE7                          VARCHAR(1024)  ,"+
					"DOUBLE8                          VARCHAR(1024)  ,"+
					"DOUBLE9                          VARCHAR(1024)  ,"+
					"STRING0                          VARCHAR(1024)  ,"+
					"STRING1                          VARCHAR(1024)  ,"+
					"STRING2                          VARCHAR(1024)  ,"+
					"STRING3                          VARCHAR(1024)  ,"+
					"STRING4                          VARCHAR(1024)  ,"+
					"STRING5                          VARCHAR(1024)  ,"+
					"STRING6                          VARCHAR(1024)  ,"+
					"STRING7                          VARCHAR(1024)  )");
		}
		if (!searchquery) {
		s = nextStatement(Con, s);
		// Must be created before the seven tables below, because each of them declares a foreign
		// key on SEARCHID referencing SEARCHQUERY(ID). The ONLYLOCAL column holds the query's
		// OnlyLocalFile flag.
		s.execute("CREATE TABLE SEARCHQUERY ("+
					"ID                                  BIGINT AUTO_INCREMENT PRIMARY KEY   ,"+
					"QUERYNAME                           VARCHAR(1024)   ,"+
					"MAXRESULTS                          INT            ,"+
					"SORTBY                              VARCHAR(1024)   ,"+
					"SORTREVERSE                         BOOLEAN        ,"+
					"ADVANCEDQUERYSTRING                 VARCHAR(4096)  ,"+
					"NETWORK                             VARBINARY(256)     ,"+
					"PEERID                              VARBINARY(256)     ,"+
					"GENERALTERMS                        VARCHAR(4096)  ,"+
					"TEMPLATE                            BOOLEAN        ,"+
					"REFS0                               VARBINARY(256)     ,"+
					"REFS1                               VARBINARY(256)     ,"+
					"REFS2                               VARBINARY(256)     ,"+
					"USETEMPLATE                         VARBINARY(256)     ,"+
					"DIRECTREF                           VARBINARY(256)     ,"+
					"EXCLUDEFILESREFERENCEDBYOTHERS0     BOOLEAN        ,"+
					"INCLUDEFILESWITHREFERENCES0         BOOLEAN        ,"+
					"EXCLUDEFILESREFERENCEDBYOTHERS1     BOOLEAN        ,"+
					"INCLUDEFILESWITHREFERENCES1         BOOLEAN        ,"+
					"EXCLUDEFILESREFERENCEDBYOTHERS2     BOOLEAN        ,"+
					"INCLUDEFILESWITHREFERENCES2         BOOLEAN        ,"+
					"MINPEERRANK                         BIGINT         ,"+
					"FROMDATE                            DATETIME      ,"+
					"TODATE                              DATETIME      ,"+
					"DAYSBACK                            INT           ,"+
					"ONLYLOCAL                           BOOLEAN       ,"+
					"HIDEOPENED                          BOOLEAN       )");
		s = nextStatement(Con, s);
		s.execute("CREATE INDEX SEARCHQUERYIDX0 ON SEARCHQUERY (NETWORK)");
		}
		if (!searchterms) {
		s = nextStatement(Con, s);
		// One row per entry of the query's Searchterms map: the key goes into TEMPLATESTRING and
		// the value into SEARCHSTRING.
		s.execute("CREATE TABLE SEARCHTERMS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"SEARCHSTRING                        VARCHAR(4096)  ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!ortruebools) {
		s = nextStatement(Con, s);
		// One row per member of Ortruebools. ANDTRUEBOOLS below does the same for Andtruebools.
		s.execute("CREATE TABLE ORTRUEBOOLS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!andtruebools) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE ANDTRUEBOOLS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!lessthan) {
		s = nextStatement(Con, s);
		// Long thresholds from Lessthan, keyed by TEMPLATESTRING. GREATERTHAN does the same for
		// Greaterthan, and the two D tables hold DOUBLE values from Dlessthan and Dgreaterthan.
		s.execute("CREATE TABLE LESSTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            BIGINT         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!greaterthan) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE GREATERTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            BIGINT         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!dlessthan) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE DLESSTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            DOUBLE         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!dgreaterthan) {
		s = nextStatement(Con, s);
		s.execute("CREATE TABLE DGREATERTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            DOUBLE         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		} finally {
		// The closes are nested so that Pool.done still runs if closing the result set or the
		// statement throws.
		try {
			if (res != null) {
				res.close();
			}
			if (s != null) {
				s.close();
			}
		} finally {
		Pool.done(Con);
		}
		}
		
		// Reached only after the schema exists and the connection is back in the pool. If schema
		// setup throws, the constructor exits before this line.
		Indexer = new DataBaseLuceneIndexer(basedir, this);

	}

    /**
     * A NetworkHoles read from the database, carrying the row's generated ID. saveNetworkHoles
     * binds this ID for these objects, and deleteNetworkHoles accepts only these. As an inner
     * class it is created only here, in getPeerNetworkHoles.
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

    /**
     * A PublicPostHoles read back by getPublicPostHoles, with its row ID. savePublicPostHoles and
     * deletePublicPostHoles address the row through this ID.
     */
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

    /**
     * A NetworkAuthHoles read back by getPeerNetworkAuthHoles, with its row ID. Only these can be
     * passed to deleteNetworkAuthHoles.
     */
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

    /**
     * A PostHoles read back by getPostHoles, with its row ID. savePostHoles binds the ID for these
     * and deletePostHoles requires it.
     */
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

    /**
     * A search query read by getSearchQuerys. saveSearchQuery binds this ID last for it instead of
     * taking a generated key, and deleteSearchQuery refuses any query without it.
     */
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

    /**
     * A POSTMESSAGE row read back by getPostMessage. saveLocalPost reuses its ID and writes no new
     * message row for it, and deletePost removes the row by this ID.
     */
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

    /**
     * A POSTTEMPLATE row read back by getPostTemplate. saveLocalPost reuses its ID, and deletePost
     * removes the row through it.
     */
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

    /**
     * Sends H2's SHUTDOWN command, which closes the database. Any failure is ignored so that the
     * indexer is still closed afterwards.
     */
    @Override
    public void Close() {
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            Statement s = Con.Con.createStatement();
            s.execute("SHUTDOWN");
        } catch (Exception e) {
        } finally {
            if (Con != null) Pool.done(Con);
        }
        if (Indexer != null) {
            Indexer.Close();
        }
    }

    /**
     * Search queries are answered by the indexer rather than by these tables.
     */
    @Override
    public DataBaseQueryInterface getDBQuery() {
        return Indexer.getDBQuery();
    }

    /**
     * These helpers keep SQL NULL as Java null in both directions, so an absent value is never
     * wrapped in an empty object.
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

    private Date rsDate(ResultSet rs, String idx) throws SQLException {
        Timestamp d = rs.getTimestamp(idx);
        if (d != null) {
            return new Date(d.getTime());
        }
        return null;
    }

    /**
     * Sets a typed NULL for a missing date instead of passing null to setTimestamp.
     */
    private void saveDate(PreparedStatement s, int idx, Date d) throws SQLException {
        if (d == null) {
            s.setNull(idx, Types.TIMESTAMP);
        } else {
            s.setTimestamp(idx, getSqlDate(d));
        }
    }

    /**
     * A typed VARBINARY NULL for a missing value. The saveLocalSubscription paths use this for
     * their byte columns.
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
     * Converts through epoch milliseconds. rsDate does the reverse, so a saved Date comes back
     * with the same getTime value.
     */
    public Timestamp getSqlDate(Date d) {
        if (d != null) {
            return new Timestamp(d.getTime());
        }
        return null;
    }

    /**
     * Binds in PEERHASFILE column order. A null id is stored as NULL through getBytes. lastMessage
     * is a primitive long, so it is always written.
     */
    @Override
    public void savePeerHasFile(PeerHasFile ph) {
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("savePeerHasFile");
            s.setBoolean(1, ph.isPeerHasFile());
            s.setBytes(2, getBytes(ph.getPeerId()));
            s.setBytes(3, getBytes(ph.getNetworkId()));
            s.setBytes(4, getBytes(ph.getDigest()));
            s.setLong(5, ph.getLastMessage());
            s.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
    }

    /**
     * Maps one PEERHASFILE row. PEERHASFILEB and LASTMESSAGE are read as primitives, so NULL
     * becomes false or 0.
     */
    private PeerHasFile getPeerHasFileRS(ResultSet rs) throws SQLException {
        PeerHasFile phf = new PeerHasFile();
        phf.setDigest(rsBBytes(rs, "DIGEST"));
        phf.setLastMessage(rs.getLong("LASTMESSAGE"));
        phf.setNetworkId(rsBBytes(rs, "NETWORKID"));
        phf.setPeerHasFile(rs.getBoolean("PEERHASFILEB"));
        phf.setPeerId(new BBytes(rsBBytes(rs, "PEERID")));
        return phf;
    }

    @Override
    public PeerHasFile getPeerHasFile(BBytes networkid, BBytes peerid, BBytes dig) {
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getPeerHasFile");

            // The binding order is peer, network, digest, which differs from the argument order.
            // The statement's placeholders follow this order, as does index PEERHASFILEIDX0.
            s.setBytes(1, getBytes(peerid));
            s.setBytes(2, getBytes(networkid));
            s.setBytes(3, getBytes(dig));
            ResultSet rs = s.executeQuery();
            PeerHasFile phf = null;
            // If several rows match, only the first is used, since the table has no key.
            if (rs.next()) {
                phf = getPeerHasFileRS(rs);
            }
            return phf;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return null;
    }

    @Override
    public List<PeerHasFile> getPeersHaveFile(BBytes networkid, BBytes dig) {
        List<PeerHasFile> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getPeersHaveFile");
            // Network first, then digest, matching index PEERHASFILEIDX1.
            s.setBytes(1, getBytes(networkid));
            s.setBytes(2, getBytes(dig));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getPeerHasFileRS(rs));
            }
            return r;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return r;
    }

    /**
     * Collects only row IDs. The returned DataBaseList pairs them with a
     * DataBaseGetLocalSubscription bound to this object, which turns IDs into subscriptions. If an
     * error occurs, the list holds the IDs read before it.
     */
    @Override
    public List<LocalSubscribe> getOrderedMostFilesMostPostsLastDate(
            BBytes networkid, Date lastupdate) {
        List<Long> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostFilesMostPostsLastDate");
            // The date is bound before the network here, the reverse of
            // getOrderedMostSubsLastDate.
            s.setTimestamp(1, getSqlDate(lastupdate));
            s.setBytes(2, getBytes(networkid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(rs.getLong("ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return new DataBaseList<Long,LocalSubscribe>(r,
                new DataBaseGetLocalSubscription(this));
    }

    /**
     * Same ID-collecting pattern as the method above, with the same date-then-network binding
     * order, under a different named statement.
     */
    @Override
    public List<LocalSubscribe> getOrderedMostPostsLastDate(BBytes networkid,
                                                            Date lastupdate) {
        List<Long> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPostsLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            s.setBytes(2, getBytes(networkid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(rs.getLong("ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return new DataBaseList<Long,LocalSubscribe>(r,
                new DataBaseGetLocalSubscription(this));
    }

    /**
     * Unlike the subscription variants, this builds peers eagerly from the result set while the
     * connection is held, through getLocalPeerRS. The date is its only parameter.
     */
    @Override
    public List<LocalPeer> getOrderedMostNetworksLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostNetworksLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return r;
    }

    /**
     * Same eager peer list as getOrderedMostNetworksLastDate, using the public-post ordering
     * statement and the same single date parameter.
     */
    @Override
    public List<LocalPeer> getOrderedMostPublicPostsLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPublicPostsLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return r;
    }

    /**
     * Same eager peer list again, using the statement for peers that supplied new peers.
     */
    @Override
    public List<LocalPeer> getOrderedMostPeersLastDate(Date lastupdate) {
        List<LocalPeer> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con
                    .getStatement("getOrderedMostPeersLastDate");
            s.setTimestamp(1, getSqlDate(lastupdate));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalPeerRS(rs));
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return r;
    }

    /*
     * Saves current peer data including the keys.
     */
    @Override
    public void saveMyPeerData(MyPeerDataSO mp) {
        // The cache is replaced before the write, so getMyPeerData returns mp from now on even if
        // the write below fails.
        MyData = mp;
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("saveMyPeerData");

            // Parameters 1 to 42 follow the LOCALPEER part of MYPEERDATASO in column order. 43 to
            // 58 are the private key components, and 59 and 60 are RDATE and RANK.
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
            // A typed NULL is set explicitly when there is no peer request time. RDATE, parameter
            // 59, is handled the same way.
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
                    .getRequestNetworksDispatchedTime()));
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
            // Public key parts are stored as BigInteger.toByteArray, the big-endian
            // two's-complement form that new BigInteger(byte[]) reads back exactly. For exponent
            // 65537 that is the three bytes 01 00 01. The casts require both keys to be
            // RSAKeyParameters.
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
            s.setString(39, (String) mp.getPeer().getPeer().getLocation());
            s.setLong(40, mp.getPeer().getPeer().getUpdateCount());
            s.setString(41, mp.getPeer().getPeer().getNickname());
            s.setString(42, mp.getPeer().getPeer().getIntroduction());
            // The private keys must be RSAPrivateCrtKeyParameters. Each of the eight CRT
            // components has its own column, so getMyPeerData can rebuild each key without
            // recomputing anything.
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

            if (mp.getPeer().getPeer().getRDate() == null) {
                s.setNull(59, Types.TIMESTAMP);
            } else {
                s.setTimestamp(59, getSqlDate(mp.getPeer().getPeer().getRDate()));
            }
            s.setInt(60, mp.getPeer().getRank());
            s.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
    }

    /**
     * Once loaded or saved, the cached object itself is returned, so changes a caller makes to it
     * are seen by later callers without a database read.
     */
    @Override
    public MyPeerDataSO getMyPeerData() {
        if (MyData != null) {
            return MyData;
        }

        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getMyPeerData");
            ResultSet rs = s.executeQuery();
            // Only the first row is used. MYPEERDATASO is expected to hold the node's single
            // record.
            if (rs.next()) {
                MyPeerDataSO mp = new MyPeerDataSO();
                // The public part is read by the LOCALPEER mapper, which works because
                // MYPEERDATASO repeats those column names.
                LocalPeer lp = getLocalPeerRS(rs);
                mp.setPeer(lp);

                // Every key column must be non-NULL, because new BigInteger on a null array
                // throws. The bytes are in the two's-complement form saveMyPeerData wrote.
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
                // The constructor order is modulus, public exponent, private exponent, p, q, dP,
                // dQ, qInv, which differs from the column order used when saving.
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
                // The public keys come from the peer record just read, so the KeySet shares that
                // PublicKeySet object with the cached LocalPeer.
                ks.setPublicKeySet(lp.getPeer().getPeerKeys());
                mp.setKeySet(ks);

                // Cached only on success. When no row exists, null is returned and the next call
                // queries again.
                MyData = mp;
                return mp;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        // should exist so null if not exist
        return null;
    }

    /**
     * Collects only IDs. The DataBaseGetFileReference given this object turns them into
     * FileReference objects. Network then digest is the binding order.
     */
    @Override
    public List<FileReference> getFiles(BBytes network, BBytes digest) {
        List<Long> r = new LinkedList<>();

        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFiles");
            s.setBytes(1, getBytes(network));
            s.setBytes(2, getBytes(digest));
            ResultSet rl = s.executeQuery();
            while (rl.next()) {
                r.add(rl.getLong("ID"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return new DataBaseList<Long,FileReference>(r, new DataBaseGetFileReference(
                this));
    }

    /**
     * Binds the five values covered by index FILEREFERENCEIDX0, in that order, and maps only the
     * first matching row.
     */
    @Override
    public FileReference getFile(BBytes network, BBytes digest, File f,
                                 long offset, long size) {
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFile");
            s.setBytes(1, getBytes(network));
            s.setBytes(2, getBytes(digest));
            // f must be non-null. The path string is what gets compared, so two File objects
            // naming the same file by different paths do not match.
            s.setString(3, f.getPath());
            s.setLong(4, offset);
            s.setLong(5, size);
            ResultSet rl = s.executeQuery();
            if (rl.next()) {
                return getFileReferenceRS(rl);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return null;
    }

    /**
     * Matches on digest alone, across every network, and returns the IDs wrapped in a
     * DataBaseList.
     */
    @Override
    public List<FileReference> getFilesRequested(BBytes digest) {
        List<Long> r = new LinkedList<>();
        ConnectionStatements Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.getStatement("getFilesRequested");
            s.setBytes(1, getBytes(digest));
            ResultSet rl = s.executeQuery();
            while (rl.next()) {
                r.add(rl.getLong("ID"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return new DataBaseList<Long,FileReference>(r, new DataBaseGetFileReference(
                this));
    }

/**
 * The file's path string is the only parameter. The matching row IDs are wrapped for loading
 * through getFileReference.
 */
@Override
	public List<org.aldenix.db.so.FileReference> getFilesForFile(File f)
	{
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getFilesForFile");
			s.setString(1,f.getPath());
			ResultSet rl = s.executeQuery();
			while (rl.next())
			{r.add(rl.getLong("ID"));}
		} catch (SQLException e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}

		return new DataBaseList<Long,FileReference>(r,new DataBaseGetFileReference(this));
	}
@Override
	public void saveFileReference(FileReference fr)
	{
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			// Objects read back through getFileReferenceRS are FileReferenceID, so saving one
			// takes this branch with its ID as parameter 1. A new FileReference takes the other
			// statement, which binds the same twelve values without an ID.
			if (fr instanceof FileReferenceID)
			{
				PreparedStatement s = Con.getStatement("saveFileReference");
				org.aldenix.db.so.FileReferenceID fid = (org.aldenix.db.so.FileReferenceID)fr; 
				s.setLong(1,fid.getID());
				s.setBoolean(2,fr.isUserRequested());
				s.setTimestamp(3,getSqlDate(fr.getUserRequestTime()));
				s.setLong(4,fr.getUserRequestPriority());
				s.setBoolean(5, fr.isUserRequestDispatched());
				s.setTimestamp(6,getSqlDate(fr.getUserRequestDispatchTime()));
				s.setBoolean(7,fr.isExists());
				s.setTimestamp(8, getSqlDate(fr.getLocalDate()));
				s.setBytes(9,getBytes(fr.getNetworkId()));
				s.setBytes(10,getBytes(fr.getUnsignedDigest()));
				// getFile must be non-null here, as in the other branch, because getPath is called
				// on it directly.
				s.setString(11,fr.getFile().getPath());
				s.setLong(12, fr.getOffset());
				s.setLong(13,fr.getSize());
				s.execute();
			} else
			{
				// New references carry no ID, so every value moves down one parameter position
				// compared with the branch above.
				PreparedStatement s = Con.getStatement("saveFileReference1");
 
				s.setBoolean(1,fr.isUserRequested());
				s.setTimestamp(2,getSqlDate(fr.getUserRequestTime()));
				s.setLong(3,fr.getUserRequestPriority());
				s.setBoolean(4, fr.isUserRequestDispatched());
				s.setTimestamp(5,getSqlDate(fr.getUserRequestDispatchTime()));
				s.setBoolean(6,fr.isExists());
				s.setTimestamp(7, getSqlDate(fr.getLocalDate()));
				s.setBytes(8,getBytes(fr.getNetworkId()));
				s.setBytes(9,getBytes(fr.getUnsignedDigest()));
				s.setString(10,fr.getFile().getPath());
				s.setLong(11, fr.getOffset());
				s.setLong(12,fr.getSize());
				s.execute();
			}
		} catch (SQLException e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		
	}

	/**
	 * Always returns a FileReferenceID, so a later saveFileReference passes the ID. The timestamps
	 * are java.sql.Timestamp, itself a Date. FILE must be non-NULL because new File(null) throws.
	 */
	private FileReference getFileReferenceRS(ResultSet rl) throws SQLException
	{
		FileReferenceID fr = new FileReferenceID();
		fr.setID(rl.getLong("ID"));
		fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
		fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
		fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
		fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
		fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
		fr.setExists(rl.getBoolean("FILEEXISTS"));
		fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
		fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
		fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
		fr.setFile(new File(rl.getString("FILE")));
		fr.setOffset(rl.getLong("OFFSET"));
		fr.setSize(rl.getLong("SIZE"));
		return fr;
	}
/**
 * Collects IDs from the not-dispatched request statement. The result is loaded row by row through
 * DataBaseGetFileReference.
 */
@Override
	public List<org.aldenix.db.so.FileReference> getOrderedFilesRequestedNotDispatched()
	{
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try 
			{
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("getOrderedFilesRequestedNotDispatched");
				ResultSet rl = s.executeQuery();
			while (rl.next())
			{r.add(rl.getLong("ID"));}

		} catch (SQLException e) {e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}

		return new DataBaseList<Long,FileReference>(r,new DataBaseGetFileReference(this));
	}
@Override
	public List<org.aldenix.db.so.FileReference> getOrderedFilesRequestedAndDispatched()
	{
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try
			{
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("getOrderedFilesRequestedAndDispatched");
				ResultSet rl = s.executeQuery();
				while (rl.next())
				{r.add(rl.getLong("ID"));}
		} catch (SQLException e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,FileReference>(r,new DataBaseGetFileReference(this));
	}

/**
 * Collects subscription IDs from the requested-and-dispatched statement and wraps them like the
 * other subscription lists.
 */
@Override
	public List<LocalSubscribe> getOrderedPostsRequestedAndDispatched() 
	{

		List<Long> r = new LinkedList<Long>();

		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPostsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();

			while (rs.next())
			{
				r.add(rs.getLong("ID"));
			}
		
		} catch (Exception e) {e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r,new DataBaseGetLocalSubscription(this));

	}

	

/**
 * Looks up a post by its digest. getLocalPostFromRS then borrows a second pooled connection to
 * load the message while this one is still held.
 */
@Override
public LocalPost getPost(BBytes dig)
	{
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPost0");
			s.setBytes(1,getBytes(dig));
			ResultSet rs = s.executeQuery();
			LocalPost lp = null;
			if (rs.next())
			{
				lp = getLocalPostFromRS(rs);
			}
			return lp;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return null;
	}
@Override
	public List<PostTemplate> getPostTemplates(BBytes networkid)
	{
		// Loads every post digest and then each post, one query pair per post, keeping those of
		// this network whose message is a template. The cost grows with the total number of posts
		// stored. networkid must be non-null because equals is called on it.
		List<PostTemplate> r = new LinkedList<PostTemplate>();
		for (BBytes dig : getAllPostsForUpgrade())
		{
			LocalPost lp = getPost(dig);
			if (lp != null && networkid.equals(lp.getPost().getNetworkId()) && lp.getPost().getMessage() instanceof PostTemplate)
			{
				r.add((PostTemplate)lp.getPost().getMessage());
			}
		}
		return r;
	}
@Override
	public LocalPost getPost(BBytes networkid, BBytes peerid, long pid)
	{
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPost1");
			// Binding order is network, peer, post number.
			s.setBytes(1,getBytes(networkid));
			s.setBytes(2,getBytes(peerid));
			s.setLong(3, pid);
			ResultSet rs = s.executeQuery();
			LocalPost lp = null;
			if (rs.next())
			{
				lp = getLocalPostFromRS(rs);
			}
			return lp;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return null;
	}
/**
 * Builds peers eagerly through getLocalPeerRS while the connection is held.
 */
@Override
	public List<LocalPeer> getOrderedPublicPostsRequestedAndDispatched()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPublicPostsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{	
				r.add(getLocalPeerRS(rs));
			}
			return r;
		}catch (Exception e) {e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Builds authorizations eagerly through getLocalNetAuthRS. There are no parameters.
 */
@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedAndDispatched()
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworkAuthsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
@Override
	public List<LocalPeer> getOrderedNetworksRequestedAndDispatched() 
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworksRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Returns the peer rows the push statement selects, fully mapped. It is an empty list on error.
 */
@Override
	public List<LocalPeer> getNextPeerPush()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPeerPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * max is the only parameter, so the statement applies the row limit.
 */
public List<LocalNetwork> getLocalNetworks(int max)
	{
		List<LocalNetwork> r = new LinkedList<LocalNetwork>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalNetworks");
			s.setInt(1,max);
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Maps each selected network row through getLocalNetworkRS while the connection is held.
 */
@Override
	public List<LocalNetwork> getNextNetworkPush() 
	{
		List<LocalNetwork> r = new LinkedList<LocalNetwork>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextNetworkPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}



/**
 * Maps each selected public post through getLocalPublicPostRS, including the fallback from
 * ENCMESSAGE to DECODEDMESSAGE.
 */
@Override
	public List<LocalPublicPost> getNextPublicPostPush()
	{
		List<LocalPublicPost> r = new LinkedList<LocalPublicPost>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPublicPostPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPublicPostRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Binds the peer id alone and maps every matching authorization row.
 */
public List<LocalNetworkAuthorization> getNetworkAuthsForPeer(BBytes peerid)
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworkAuthsForPeer");
			s.setBytes(1,getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * The network id is the only parameter. The authorizations are built eagerly.
 */
@Override
	public List<LocalNetworkAuthorization> getNextNetworkAuthPush(BBytes networkid) 
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextNetworkAuthPush");
			s.setBytes(1,getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Collects digests only. DataBaseGetLocalPost converts them into posts through this object.
 */
@Override
	public List<LocalPost> getNextPostPush(BBytes networkid)
	{
		List<BBytes> r = new LinkedList<BBytes>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPostPush");
			s.setBytes(1,getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<BBytes,LocalPost>(r,new DataBaseGetLocalPost(this));
	}

/**
 * May read MYPEERDATASO once and cache it as a side effect. id is compared with BBytes.equals
 * against the cached identity.
 */
@Override
	public LocalPeer getPeer(BBytes id)
	{
		MyPeerDataSO mpid = getMyPeerData();
		//the own peer is answered from the local peer data
		if (mpid!=null && mpid.getPeer().getPeer().getIdentity().equals(id)) return mpid.getPeer();
		
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeer");
			s.setBytes(1,getBytes(id));
			ResultSet rs = s.executeQuery();
			LocalPeer lp = null;
			if (rs.next())
			{
				lp = getLocalPeerRS(rs);
			}
			return lp;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return null;
	}
/**
 * Returns every LocalPeer the statement selects, or the rows read so far on error.
 */
@Override
	public List<LocalPeer> getLocalPeers()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalPeers");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
/**
 * Builds full LocalPeer records and keeps only their Peer part.
 */
@Override
	public List<Peer> getPeers()
	{
		List<Peer> r = new LinkedList<Peer>();
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeers");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs).getPeer());
			}
			return r;
		} catch (Exception e){e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
		return r;
	}
@Override
	public void saveLocalPeer(LocalPeer lp)
	{
		ConnectionStatements Con = null;
		try
		{
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalPeer");
			// The key parts are extracted before any parameter is set, so a non-RSA key fails with
			// a ClassCastException first. That exception is not a SQLException, so it leaves this
			// method after the finally block returns the connection.
			byte[] signkeyexp = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicSigningKey()).getExponent().toByteArray();			
			byte[] signkeymod = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicSigningKey()).getModulus().toByteArray();

			byte[] encexp = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getExponent().toByteArray();
			byte[] encmod = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getModulus().toByteArray();
			
			// Parameters 1 to 44 follow the LOCALPEER columns one for one.
			s.setTimestamp(1,getSqlDate(lp.getLocalDate()));
			s.setLong(2,lp.getConnectionAttempts());
			s.setLong(3,lp.getSuccessfulConnectionAttempts());
			s.setTimestamp(4,getSqlDate(lp.getLastConnectionTime()));
			s.setLong(5,lp.getRequests());
			s.setLong(6,lp.getSuccessfulRequests());
			s.setTimestamp(7,getSqlDate(lp.getLastSuccessRequest()));
			s.setLong(8, lp.getNumberOfNewPeers());
			s.setTimestamp(9,getSqlDate(lp.getLastNewPeer()));
			s.setBoolean(10, lp.isRequestPeers());
			saveDate(s,11,lp.getRequestPeersTime());
			s.setLong(12,lp.getRequestPeersPriority());
			s.setLong(13, lp.getNumberOfNewNetworks());
			s.setTimestamp(14,getSqlDate(lp.getLastNewNetwork()));
			s.setBoolean(15,lp.isRequestNetworks());
			s.setTimestamp(16,getSqlDate(lp.getRequestNetworksTime()));
			s.setLong(17, lp.getRequestNetworksPriority());
			s.setBoolean(18, lp.isRequestNetworksDispatched());
			s.setTimestamp(19,getSqlDate(lp.getRequestNetworksDispatchedTime()));
			s.setLong(20,lp.getNumberOfNewPublicPosts());
			s.setTimestamp(21,getSqlDate(lp.getLastNewPublicPost()));	
			s.setBoolean(22, lp.isRequestPublicPosts());
			s.setTimestamp(23,getSqlDate(lp.getRequestPublicPostsTime()));
			s.setLong(24, lp.getRequestPublicPostsPriority());
			s.setBoolean(25, lp.isRequestPublicPostsDispatched());
			s.setTimestamp(26,getSqlDate(lp.getRequestPublicPostsDispatchedTime()));
			s.setLong(27, lp.getLastPublicPostNumber());
			s.setLong(28, lp.getLastNetworkNumber());
			s.setBoolean(29,lp.isPushRequested());
			s.setBytes(30,getBytes(lp.getReceivedFromPeer()));		
			s.setBytes(31,getBytes(lp.getPeer().getIdentity()));
			s.setBytes(32, signkeyexp);
			s.setBytes(33, signkeymod);
			s.setBytes(34, encexp);
			s.setBytes(35, encmod);
			s.setBytes(36, getBytes(lp.getPeer().getLocationSignature().getDigest()));
			s.setBytes(37, getBytes(lp.getPeer().getLocationSignature().getPeerIdentifier()));
			s.setBytes(38, getBytes(lp.getPeer().getLocationSignature().getSignature()));
			s.setString(39,(String) lp.getPeer().getLocation());
			s.setLong(40, lp.getPeer().getUpdateCount());
			s.setString(41,lp.getPeer().getNickname());
			s.setString(42,lp.getPeer().getIntroduction());
			saveDate(s,43,lp.getPeer().getRDate());
			s.setInt(44,lp.getRank());
			s.executeUpdate();
			// The connection goes back before indexing, and Con is nulled so the finally block
			// does not return it a second time. If the write throws, indexing is skipped.
			Pool.done(Con);
			Con = null;
			Indexer.indexPeer(lp,true);
		}catch (SQLException e) {e.printStackTrace();}
		finally
		{
			if (Con != null) Pool.done(Con);
		}
	}

  /**
   * Takes a RS and makes a LocalPeer object.
   */
  private LocalPeer getLocalPeerRS(ResultSet rs) throws SQLException {
    Peer p = new Peer();
    LocalPeer lp = new LocalPeer();
    lp.setPeer(p);
    lp.setLocalDate(rsDate(rs, "LOCALDATE"));
    lp.setConnectionAttempts(rs.getLong("CONNECTIONATTEMPTS"));
    lp.setSuccessfulConnectionAttempts(rs.getLong("SUCCESSFULCONNECTIONATTEMPTS"));

    lp.setLastConnectionTime(rsDate(rs, "LASTCONNECTIONTIME"));
    lp.setRequests(rs.getLong("REQUESTS"));
    lp.setSuccessfulRequests(rs.getLong("SUCCESSFULREQUESTS"));
    lp.setLastSuccessRequest(rsDate(rs, "LASTSUCCESSREQUEST"));
    lp.setNumberOfNewPeers(rs.getLong("NUMBEROFNEWPEERS"));
    lp.setLastNewPeer(rsDate(rs, "LASTNEWPEER"));
    lp.setRequestPeers(rs.getBoolean("REQUESTPEERS"));

    lp.setRequestPeersTime(rsDate(rs, "REQUESTPEERSTIME"));

    lp.setRequestPeersPriority(rs.getLong("REQUESTPEERSPRIORITY"));

    lp.setNumberOfNewNetworks(rs.getLong("NUMBEROFNEWNETWORKS"));
    lp.setLastNewNetwork(rsDate(rs, "LASTNEWNETWORK"));
    lp.setRequestNetworks(rs.getBoolean("REQUESTNETWORKS"));

    lp.setRequestNetworksTime(rsDate(rs, "REQUESTNETWORKSTIME"));
    lp.setRequestNetworksPriority(rs.getLong("REQUESTNETWORKSPRIORITY"));
    lp.setRequestNetworksDispatched(rs.getBoolean("REQUESTNETWORKSDISPATCHED"));

    lp.setRequestNetworksDispatchedTime(rsDate(rs, "REQUESTNETWORKSDISPATCHEDTIME"));

    lp.setNumberOfNewPublicPosts(rs.getLong("NUMBEROFNEWPUBLICPOSTS"));
    lp.setLastNewPublicPost(rsDate(rs, "LASTNEWPUBLICPOST"));
    lp.setRequestPublicPosts(rs.getBoolean("REQUESTPUBLICPOSTS"));

    lp.setRequestPublicPostsTime(rsDate(rs, "REQUESTPUBLICPOSTSTIME"));
    lp.setRequestPublicPostsPriority(rs.getLong("REQUESTPUBLICPOSTSPRIORITY"));

    lp.setRequestPublicPostsDispatched(rs.getBoolean("REQUESTPUBLICPOSTSDISPATCHED"));

    lp.setRequestPublicPostsDispatchedTime(rsDate(rs, "REQUESTPUBLICPOSTSDISPATCHEDTIME"));

    lp.setLastPublicPostNumber(rs.getLong("LASTPUBLICPOSTNUMBER"));
    lp.setLastNetworkNumber(rs.getLong("LASTNETWORKNUMBER"));
    lp.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
    lp.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
    // RANK is an INT read with getInt, so NULL reads as 0.
    lp.setRank(rs.getInt("RANK"));

    p.setIdentity(rsBBytes(rs, "IDENTITY"));
    p.setRDate(rsDate(rs, "RDATE"));

    // The key columns must be non-NULL, because new BigInteger on a null array throws. The parts
    // are rebuilt from the two's-complement bytes written by saveLocalPeer.
    BigInteger signexp = new BigInteger(rs.getBytes("SIGNEXP"));
    BigInteger signmod = new BigInteger(rs.getBytes("SIGNMOD"));

    // The false flag marks these as public keys.
    RSAKeyParameters signpub = new RSAKeyParameters(false, signmod, signexp);

    BigInteger encexp = new BigInteger(rs.getBytes("ENCEXP"));
    BigInteger encmod = new BigInteger(rs.getBytes("ENCMOD"));

    RSAKeyParameters encpub = new RSAKeyParameters(false, encmod, encexp);
    p.setPeerKeys(new PublicKeySet());
    p.getPeerKeys().setPublicSigningKey(signpub);
    p.getPeerKeys().setPublicEncryptionKey(encpub);

    // DIGEST, SEERIDENTIFIER and SIGNATURE together form the peer's location signature.
    BBytes dig = rsBBytes(rs, "DIGEST");
    BBytes pident = rsBBytes(rs, "SEERIDENTIFIER");
    BBytes sig = rsBBytes(rs, "SIGNATURE");
    SignedDigest sg = new SignedDigest();
    sg.setDigest(dig);
    sg.setPeerIdentifier(pident);
    sg.setSignature(sig);
    p.setLocationSignature(sg);
    p.setLocation(rs.getString("LOCATION"));
    p.setUpdateCount(rs.getLong("UPDATECOUNT"));
    p.setNickname(rs.getString("NICKNAME"));
    p.setIntroduction(rs.getString("INTRODUCTION"));

    return lp;
  }

  @Override
  public void deletePeer(Peer p, boolean poststoo) {
    List<BBytes> posts = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      // With poststoo, the digests of the peer's posts are read here and the posts deleted below.
      if (poststoo) {
        PreparedStatement ps = Con.getStatement("getLocalPostsFromPeer");
        ps.setBytes(1, getBytes(p.getIdentity()));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          posts.add(rsBBytes(rs, "DIGEST"));
        }
      }
      // The peer row is removed after the digests are read, on the same connection.
      PreparedStatement s = Con.getStatement("deletePeer");
      s.setBytes(1, getBytes(p.getIdentity()));
      s.executeUpdate();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    // Posts are deleted only after the connection is returned, since deletePost borrows its own.
    // Each digest is turned back into a LocalPost so deletePost can reach its message IDs and
    // index entry. If the digest query failed, only the digests read before it are processed.
    for (LocalPost lp : new DataBaseList<BBytes, LocalPost>(posts, new DataBaseGetLocalPost(this))) {
      deletePost(lp);
    }
  }

  @Override
  public void deleteReferencelessPosts(Date olderthan) {
  }

  @Override
  public void deletePublicPosts(Date olderthan) {
  }

  /**
   * Returns the first selected row only, or null when nothing matches or any error occurs.
   */
  @Override
  public LocalPeer getHighestPriorityNeteworkRequest() {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityNeteworkRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  @Override
  public List<NetworkHoles> getPeerNetworkHoles(BBytes peerid) {
    List<NetworkHoles> r = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPeerNetworkHoles");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // Rows come back as NetworkHolesExt, so their ID travels with them into saveNetworkHoles
        // and deleteNetworkHoles.
        NetworkHolesExt enh = new NetworkHolesExt();
        enh.setId(rs.getLong("ID"));
        enh.setPeerId(rsBBytes(rs, "PEERID"));
        enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        enh.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(enh);
      }
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    return r;
  }

  @Override
  public void saveNetworkHoles(NetworkHoles nh) {
    ConnectionStatements Con = null;
    try {
      // A plain NetworkHoles has no row ID and takes the three-value statement. An Ext object
      // binds its ID first, then the same three values.
      if (!(nh instanceof NetworkHolesExt)) {
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("saveNetworkHoles0");
        s.setBytes(1, getBytes(nh.getPeerId()));
        s.setLong(2, nh.getFirstNumber());
        s.setLong(3, nh.getLastNumber());
        s.execute();
      } else {
        NetworkHolesExt enh = (NetworkHolesExt) nh;
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("saveNetworkHoles1");
        s.setLong(1, enh.getId());
        s.setBytes(2, getBytes(enh.getPeerId()));
        s.setLong(3, enh.getFirstNumber());
        s.setLong(4, enh.getLastNumber());
        s.execute();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  @Override
  public void deleteNetworkHoles(NetworkHoles nh) {
    // Only objects read back carry an ID, so a plain NetworkHoles is rejected with a
    // RuntimeException before any connection is taken.
    if (!(nh instanceof NetworkHolesExt)) {
      throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
    } else {
      NetworkHolesExt enh = (NetworkHolesExt) nh;
      ConnectionStatements Con = null;
      try {
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("deleteNetworkHoles");
        s.setLong(1, enh.getId());
        s.executeUpdate();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (Con != null) Pool.done(Con);
      }
    }

  }

  /**
   * Same single-row pattern as getHighestPriorityNeteworkRequest, for public post requests.
   */
  @Override
  public LocalPeer getHighestPriorityPublicPostRequest() {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityPublicPostRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  @Override
  public List<PublicPostHoles> getPublicPostHoles(BBytes peerid) {
    List<PublicPostHoles> r = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPublicPostHoles0");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // Returned as PublicPostHolesExt so that saves and deletes can address the row by ID.
        PublicPostHolesExt phe = new PublicPostHolesExt();
        phe.setId(rs.getLong("ID"));
        phe.setPeerId(rsBBytes(rs, "PEERID"));
        phe.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        phe.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(phe);
      }
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    return r;
  }

  @Override
  public void savePublicPostHoles(PublicPostHoles nh) {
    ConnectionStatements Con = null;
    try {
      // A plain object binds peer, first and last number. A PublicPostHolesExt binds its ID first.
      if (!(nh instanceof PublicPostHolesExt)) {
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("savePublicPostHoles0");
        s.setBytes(1, getBytes(nh.getPeerId()));
        s.setLong(2, nh.getFirstNumber());
        s.setLong(3, nh.getLastNumber());
        s.execute();
      } else {
        PublicPostHolesExt enh = (PublicPostHolesExt) nh;
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("savePublicPostHoles1");
        s.setLong(1, enh.getId());
        s.setBytes(2, getBytes(enh.getPeerId()));
        s.setLong(3, enh.getFirstNumber());
        s.setLong(4, enh.getLastNumber());
        s.execute();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }

  }

  @Override
  public void deletePublicPostHoles(PublicPostHoles nh) {
    // Throws before taking a connection when the object did not come from getPublicPostHoles.
    if (!(nh instanceof PublicPostHolesExt)) {
      throw new RuntimeException("You can't delete PublicPostHoles that aren't saved yet.");
    } else {
      PublicPostHolesExt enh = (PublicPostHolesExt) nh;
      ConnectionStatements Con = null;
      try {
        Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("deletePublicPostHoles");
        s.setLong(1, enh.getId());
        s.executeUpdate();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (Con != null) Pool.done(Con);
      }
    }
  }

  /**
   * Looks up by digest. The overload below looks up by peer and post number instead.
   */
  @Override
  public LocalPublicPost getLocalPublicPost(BBytes dig) {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getLocalPublicPost0");
      s.setBytes(1, getBytes(dig));
      ResultSet rs = s.executeQuery();
      LocalPublicPost lp = null;

      if (rs.next()) {
        lp = getLocalPublicPostRS(rs);
      }
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  @Override
  public LocalPublicPost getLocalPublicPost(BBytes peerid, long postid) {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getLocalPublicPost1");
      // Binds the peer first and the post number second.
      s.setBytes(1, getBytes(peerid));
      s.setLong(2, postid);
      ResultSet rs = s.executeQuery();
      LocalPublicPost lp = null;

      if (rs.next()) {
        lp = getLocalPublicPostRS(rs);
      }
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  /**
   * Single-row peer lookup, with null for no row or on error.
   */
  @Override
  public LocalPeer getHighestPriorityPeerRequest() {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityPeerRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  @Override
  public LocalNetworkAuthorization getNetworkAuth(BBytes networkid, BBytes peerid) {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuth");
      // The peer is bound before the network, the reverse of the argument order.
      s.setBytes(1, getBytes(peerid));
      s.setBytes(2, getBytes(networkid));
      ResultSet rs = s.executeQuery();
      LocalNetworkAuthorization ln = null;
      if (rs.next()) {
        ln = getLocalNetAuthRS(rs);
      }
      return ln;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (Con != null) Pool.done(Con);
    }

  }

  /**
   * The network id is the only parameter. Every matching authorization is mapped.
   */
  @Override
  public List<LocalNetworkAuthorization> getNetworkAuths(BBytes networkid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuths");
      s.setBytes(1, getBytes(networkid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    return r;
  }

  /**
   * Binds the peer id alone. Each row becomes a LocalNetworkAuthorization.
   */
  @Override
  public List<LocalNetworkAuthorization> getPeerNetworkAuths(BBytes peerid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPeerNetworkAuths");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    return r;
  }

  /**
   * Binds the network first and the peer second, in argument order.
   */
  @Override
  public List<LocalNetworkAuthorization> getNetworkAuthsSignedBy(BBytes networkid, BBytes peerid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuthsSignedBy");
      s.setBytes(1, getBytes(networkid));
      s.setBytes(2, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
    return r;
  }

  /**
   * The only synchronized save here. Two threads saving authorizations through this object run one
   * after the other, while other saves may run alongside them.
   */
  @Override
  public synchronized void saveLocalNetworkAuth(LocalNetworkAuthorization auth) {
    ConnectionStatements Con = null;
    try {
      Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("saveLocalNetworkAuth");

      // Parameters follow the LOCALNETWORKAUTHORIZATION columns in order, 1 to 22.
      s.setTimestamp(1, getSqlDate(auth.getLocalDate()));
      s.setLong(2, auth.getNumberOfNewAuths());
      s.setTimestamp(3, getSqlDate(auth.getLastNewAuths()));
      s.setBoolean(4, auth.isRequestAuths());
      s.setTimestamp(5, getSqlDate(auth.getRequestAuthsTime()));
      s.setLong(6, auth.getRequestAuthsPriority());
      s.setBoolean(7, auth.isRequestAuthsDispatched());
      s.setTimestamp(8, getSqlDate(auth.getRequestAuthsDispatchedTime()));
      s.setLong(9, auth.getLastNetworkAuthNumber());
      s.setBoolean(10, auth.isPushRequested());
      s.setBytes(11, getBytes(auth.getReceivedFromPeer()));
      s.setString(12, auth.getNetworkTitle());
      s.setString(13, auth.getPeerNickSig());
      s.setString(14, auth.getSignerNickSig());
      s.setBytes(15, getBytes(auth.getNetworkAuthorization().getPeerId()));
      s.setBytes(16, getBytes(auth.getNetworkAuthorization().getNetworkId()));
      s.setLong(17, auth.getNetworkAuthorization().getSignatureNumber());
      s.setInt(18, auth.getNetworkAuthorization().getSignAuthority());
      s.setBytes(19, getBytes(auth.getNetworkAuthorization().getSignature().getDigest()));
      s.setBytes(20, getBytes(auth.getNetworkAuthorization().getSignature().getPeerIdentifier()));
      s.setBytes(21, getBytes(auth.getNetworkAuthorization().getSignature().getSignature()));
      // A missing RDATE gets a typed NULL. The other dates go through getSqlDate.
      if (auth.getNetworkAuthorization().getRDate() == null)
        s.setNull(22, Types.TIMESTAMP);
      else
        s.setTimestamp(22, getSqlDate(auth.getNetworkAuthorization().getRDate()));
      s.execute();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (Con != null) Pool.done(Con);
    }
  }

  /**
   * Builds and links the three nested objects first, then fills each from its columns. Primitive
   * columns read NULL as 0 or false.
   */
  private LocalNetworkAuthorization getLocalNetAuthRS(ResultSet rs) throws SQLException {
    NetworkAuthorization a = new NetworkAuthorization();
    LocalNetworkAuthorization la = new LocalNetworkAuthorization();
    SignedDigest sg = new SignedDigest();
    a.setSignature(sg);
    la.setNetworkAuthorization(a);

    la.setLocalDate(rsDate(rs, "LOCALDATE"));
    la.setNumberOfNewAuths(rs.getLong("NUMBEROFNEWAUTHS"));
    la.setLastNewAuths(rsDate(rs, "LASTNEWAUTHS"));
    la.setRequestAuths(rs.getBoolean("REQUESTAUTHS"));
    la.setRequestAuthsTime(rsDate(rs, "REQUESTAUTHSTIME"));
    la.setRequestAuthsPriority(rs.getLong("REQUESTAUTHSPRIORITY"));
    la.setRequestAuthsDispatched(rs.getBoolean("REQUESTAUTHSDISPATCHED"));
    la.setRequestAuthsDispatchedTime(rsDate(rs, "REQUESTAUTHSDISPATCHEDTIME"));
    la.setLastNetworkAuthNumber(rs.getLong("LASTNETWORKAUTHNUMBER"));
    la.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
    la.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
    la.setNetworkTitle(rs.getString("NETWORKTITLE"));
    la.setPeerNickSig(rs.getString("PEERNICKSIG"));
    la.setSignerNickSig(rs.getString("SIGNERNICKSIG"));

    a.setPeerId(rsBBytes(rs, "PEERID"));
    a.setNetworkId(rsBBytes(rs, "NETWORKID"));
    a.setSignatureNumber(rs.getLong("SIGNATURENUMBER"));
    a.setSignAuthority(rs.getInt("SIGNAUTHORITY"));
    a.setRDate(rsDate(rs, "RDATE"));

    sg.setDigest(rsBBytes(rs, "DIGEST"));
    sg.setPeerIdentifier(rsBBytes(rs, "SEERIDENTIFIER"));
    sg.setSignature(rsBBytes(rs, "SIGNATURE"));

    return la;
  }

	/**
	 * Returns a LocalSubscribeID carrying the row ID, so saveLocalSubscription binds it later.
	 * This mapping must mirror that save: NETWORKTITLE is the network name, PEERNICKSIG is the
	 * creator and LASTSUBNUMBER is the subscription's number.
	 */
	private LocalSubscribe getLocalSubscribeRS(ResultSet rs) throws SQLException {
		Subscribe sub = new Subscribe();
		LocalSubscribeID la = new LocalSubscribeID();
		SignedDigest sg = new SignedDigest();
		la.setID(rs.getLong("ID"));
		la.setSubscription(sub);
		la.setLocalDate(rsDate(rs, "LOCALDATE"));
		la.setMarkedBad(rs.getBoolean("MARKEDBAD"));
		la.setMarkedBadDate(rsDate(rs, "MARKEDMADDATE"));
		la.setNumberOfNewPosts(rs.getLong("NUMBEROFNEWPOSTS"));
		la.setLastNewPost(rsDate(rs, "LASTNEWPOST"));
		la.setRequestPosts(rs.getBoolean("REQUESTPOSTS"));
		la.setRequestPostsTime(rsDate(rs, "REQUESTPOSTSTIME"));
		la.setRequestPostsPriority(rs.getLong("REQUESTPOSTSPRIORITY"));
		la.setRequestPostsDispatched(rs.getBoolean("REQUESTPOSTSDISPATCHED"));
		la.setRequestPostsDispatchedTime(rsDate(rs, "REQUESTPOSTSDISPATCHEDTIME"));
		la.setLastPostNumber(rs.getLong("LASTPOSTNUMBER"));
		la.setNumberOfNewSubs(rs.getLong("NUMBEROFNEWSUBS"));
		la.setLastNewSubs(rsDate(rs, "LASTNEWSUB"));
		la.setRequestSubs(rs.getBoolean("REQUESTSUB"));
		la.setRequestSubsTime(rsDate(rs, "REQUESTSUBTIME"));
		la.setRequestSubsPriority(rs.getLong("REQUESTSUBPRIORITY"));
		la.setRequestSubsDispatched(rs.getBoolean("REQUESTSUBDISPATCHED"));
		la.setRequestSubsDispatchedTime(rsDate(rs, "REQUESTSUBDISPATCHEDTIME"));
		la.setNumberOfFiles(rs.getLong("NUMBEROFFILES"));
		la.setLastNewFile(rsDate(rs, "LASTNEWFILE"));
		la.setPeerRank(rs.getLong("PEERRANK"));
		la.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
		la.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
		la.setNetworkName(rs.getString("NETWORKTITLE"));
		la.setCreator(rs.getString("PEERNICKSIG"));
		sub.setSignature(sg);
		sub.setSubscribe(rs.getBoolean("SUBSCRIBED"));
		sub.setNetworkID(rsBBytes(rs, "NETWORKID"));
		sub.setRDate(rsDate(rs, "RDATE"));
		sub.setSubNumber(rs.getLong("LASTSUBNUMBER"));
		sg.setDigest(rsBBytes(rs, "DIGEST"));
		sg.setPeerIdentifier(rsBBytes(rs, "SEERIDENTIFIER"));
		sg.setSignature(rsBBytes(rs, "SIGNATURE"));
		return la;
	}

	/**
	 * Builds authorizations eagerly from the not-dispatched request statement.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedNotDispatched() {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworkAuthsRequestedNotDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalNetAuthRS(rs));
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	@Override
	public void saveNetworkAuthHoles(NetworkAuthHoles h) {
		ConnectionStatements Con = null;
		try {
			// A plain object binds peer, network, first and last number. A NetworkAuthHolesExt
			// binds its ID first, then those four.
			if (!(h instanceof NetworkAuthHolesExt)) {
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("saveNetworkAuthHoles0");
				s.setBytes(1, getBytes(h.getPeerId()));
				s.setBytes(2, getBytes(h.getNetworkId()));
				s.setLong(3, h.getFirstNumber());
				s.setLong(4, h.getLastNumber());
				s.execute();
			} else {
				NetworkAuthHolesExt enh = (NetworkAuthHolesExt) h;
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("saveNetworkAuthHoles1");
				s.setLong(1, enh.getId());
				s.setBytes(2, getBytes(enh.getPeerId()));
				s.setBytes(3, getBytes(enh.getNetworkId()));
				s.setLong(4, enh.getFirstNumber());
				s.setLong(5, enh.getLastNumber());
				s.execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	@Override
	public void deleteNetworkAuthHoles(NetworkAuthHoles h) {
		// Throws before any connection is taken unless the object came from
		// getPeerNetworkAuthHoles.
		if (!(h instanceof NetworkAuthHolesExt)) {
			throw new RuntimeException("You can't delete NetworkAuthHoles that aren't saved yet.");
		}
		NetworkAuthHolesExt enh = (NetworkAuthHolesExt) h;
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("deleteNetworkAuthHoles");
			s.setLong(1, enh.getId());
			s.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	@Override
	public List<NetworkAuthHoles> getPeerNetworkAuthHoles(BBytes networkid, BBytes peerid) {
		List<NetworkAuthHoles> r = new LinkedList<NetworkAuthHoles>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerNetworkAuthHoles");
			// The network is bound before the peer here, while getPostHoles binds the peer first.
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(peerid));

			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				NetworkAuthHolesExt enh = new NetworkAuthHolesExt();
				enh.setId(rs.getLong("ID"));
				enh.setPeerId(rsBBytes(rs, "PEERID"));
				enh.setNetworkId(rsBBytes(rs, "NETWORKID"));
				enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				enh.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(enh);
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * Collects subscription IDs only, loaded later through DataBaseGetLocalSubscription.
	 */
	@Override
	public List<LocalSubscribe> getOrderedPostsRequestedNotDispatched() {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPostsRequestedNotDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public void savePostHoles(PostHoles ph) {
		ConnectionStatements Con = null;
		try {
			// A plain PostHoles takes the four-value statement. A PostHolesExt adds its ID as the
			// first parameter.
			if (!(ph instanceof PostHolesExt)) {
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("savePostHoles0");
				s.setBytes(1, getBytes(ph.getPeerId()));
				s.setBytes(2, getBytes(ph.getNetworkId()));
				s.setLong(3, ph.getFirstNumber());
				s.setLong(4, ph.getLastNumber());
				s.execute();
			} else {
				PostHolesExt enh = (PostHolesExt) ph;
				Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("savePostHoles1");
				s.setLong(1, enh.getId());
				s.setBytes(2, getBytes(enh.getPeerId()));
				s.setBytes(3, getBytes(enh.getNetworkId()));
				s.setLong(4, enh.getFirstNumber());
				s.setLong(5, enh.getLastNumber());
				s.execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	@Override
	public void deletePostHoles(PostHoles h) {
		// Throws before taking a connection when the holes object was never read from the table.
		if (!(h instanceof PostHolesExt)) {
			throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
		}
		PostHolesExt enh = (PostHolesExt) h;
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("deletePostHoles");
			s.setLong(1, enh.getId());
			s.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	@Override
	public List<PostHoles> getPostHoles(BBytes networkid, BBytes peerid) {
		List<PostHoles> r = new LinkedList<PostHoles>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPostHoles");
			// The peer is bound first and the network second, the reverse of the argument order.
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(networkid));

			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				PostHolesExt enh = new PostHolesExt();
				enh.setId(rs.getLong("ID"));
				enh.setPeerId(rsBBytes(rs, "PEERID"));
				enh.setNetworkId(rsBBytes(rs, "NETWORKID"));
				enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				enh.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(enh);
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * fromnum and tonum are the second and third parameters. Only the Network part of each
	 * LocalNetwork is returned.
	 */
	@Override
	public List<Network> getNetworks(BBytes peerid, long fromnum, long tonum) {
		List<Network> r = new LinkedList<Network>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworks");
			s.setBytes(1, getBytes(peerid));
			s.setLong(2, fromnum);
			s.setLong(3, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalNetworkRS(rs).getNetwork());
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * Binds the peer and the two post numbers, and returns only the PublicPost part of each row.
	 */
	@Override
	public List<PublicPost> getPublicPosts(BBytes peerid, long fromnum, long tonum) {
		List<PublicPost> r = new LinkedList<PublicPost>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPublicPosts0");
			s.setBytes(1, getBytes(peerid));
			s.setLong(2, fromnum);
			s.setLong(3, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalPublicPostRS(rs).getPublicPost());
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * Binds peer, network, then the two signature numbers, and keeps only the NetworkAuthorization
	 * of each row.
	 */
	@Override
	public List<NetworkAuthorization> getNetworkAuthorizations(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		List<NetworkAuthorization> r = new LinkedList<NetworkAuthorization>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworkAuthorizations");

			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(netid));
			s.setLong(3, fromnum);
			s.setLong(4, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalNetAuthRS(rs).getNetworkAuthorization());
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	@Override
	public List<Post> getPosts(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		// Returns a DataBaseList over digests whose loader, DataBaseGetPost, is given this object.
		// On failure, the digests read so far are kept.
		List<BBytes> r = new LinkedList<>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPosts0");
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(netid));
			s.setLong(3, fromnum);
			s.setLong(4, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}

		return new DataBaseList<BBytes,Post>(r, new DataBaseGetPost(this));

	}

	@Override
	public void saveLocalPost(LocalPost p) {
		ConnectionStatements Con = null;
		try {
			// messagekey stays null when the post has no message of a handled type. MESSAGEID is
			// then stored as NULL, which reads back as 0 and makes getLocalPostFromRS skip loading
			// a message.
			Long messagekey = null;
			int messagetype = MESSAGE_POST_TYPE;

			Con = Pool.getCon();
			// The Ext test must come before the plain type test, because PostMessageExt is a
			// PostMessage. A message already stored reuses its ID and no new POSTMESSAGE row is
			// written. Templates are handled the same way below.
			if (p.getPost().getMessage() instanceof PostMessageExt) {
				PostMessageExt pe = (PostMessageExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_POST_TYPE;

			} else if (p.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage) p.getPost().getMessage();

				// The parameters follow the POSTMESSAGE columns after ID, 45 in all.
				PreparedStatement s = Con.getStatement("saveLocalPost0");

				s.setBytes(1, getBytes(pm.getRef0()));
				s.setBytes(2, getBytes(pm.getRef1()));
				s.setBytes(3, getBytes(pm.getRef2()));
				s.setBytes(4, getBytes(pm.getUseTemplate()));

				s.setBoolean(5, pm.isBool0());
				s.setBoolean(6, pm.isBool1());
				s.setBoolean(7, pm.isBool2());
				s.setBoolean(8, pm.isBool3());
				s.setBoolean(9, pm.isBool4());
				s.setBoolean(10, pm.isBool5());
				s.setBoolean(11, pm.isBool6());
				s.setBoolean(12, pm.isBool7());
				s.setBoolean(13, pm.isBool8());
				s.setBoolean(14, pm.isBool9());

				s.setLong(15, pm.getNum0());
				s.setLong(16, pm.getNum1());
				s.setLong(17, pm.getNum2());
				s.setLong(18, pm.getNum3());
				s.setLong(19, pm.getNum4());
				s.setLong(20, pm.getNum5());
				s.setLong(21, pm.getNum6());
				s.setLong(22, pm.getNum7());
				s.setLong(23, pm.getNum8());
				s.setLong(24, pm.getNum9());

				s.setDouble(25, pm.getDouble0());
				s.setDouble(26, pm.getDouble1());
				s.setDouble(27, pm.getDouble2());
				s.setDouble(28, pm.getDouble3());
				s.setDouble(29, pm.getDouble4());
				s.setDouble(30, pm.getDouble5());
				s.setDouble(31, pm.getDouble6());
				s.setDouble(32, pm.getDouble7());
				s.setDouble(33, pm.getDouble8());
				s.setDouble(34, pm.getDouble9());

				s.setString(35, pm.getString0());
				s.setString(36, pm.getString1());
				s.setString(37, pm.getString2());
				s.setString(38, pm.getString3());
				s.setString(39, pm.getString4());
				s.setString(40, pm.getString5());
				s.setString(41, pm.getString6());
				s.setString(42, pm.getString7());

				s.setString(43, pm.getSubject());
				s.setString(44, pm.getFileName());
				s.setString(45, pm.getComment());

				s.executeUpdate();
				// The new message row's generated ID becomes MESSAGEID. The message object stays a
				// plain PostMessage, so saving this same post object again writes another message
				// row.
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				messagetype = MESSAGE_POST_TYPE;

			} else if (p.getPost().getMessage() instanceof PostTemplateExt) {
				PostTemplateExt pe = (PostTemplateExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_TEMPLATE_TYPE;

			} else if (p.getPost().getMessage() instanceof PostTemplate) {
				PostTemplate pt = (PostTemplate) p.getPost().getMessage();

				// 43 string parameters, in POSTTEMPLATE column order after ID.
				PreparedStatement s = Con.getStatement("saveLocalPost1");

				s.setString(1, pt.getTemplateName());
				s.setString(2, pt.getTemplateDescription());

				s.setString(3, pt.getRef0());
				s.setString(4, pt.getRef1());
				s.setString(5, pt.getRef2());

				s.setString(6, pt.getBool0());
				s.setString(7, pt.getBool1());
				s.setString(8, pt.getBool2());
				s.setString(9, pt.getBool3());
				s.setString(10, pt.getBool4());
				s.setString(11, pt.getBool5());
				s.setString(12, pt.getBool6());
				s.setString(13, pt.getBool7());
				s.setString(14, pt.getBool8());
				s.setString(15, pt.getBool9());

				s.setString(16, pt.getNum0());
				s.setString(17, pt.getNum1());
				s.setString(18, pt.getNum2());
				s.setString(19, pt.getNum3());
				s.setString(20, pt.getNum4());
				s.setString(21, pt.getNum5());
				s.setString(22, pt.getNum6());
				s.setString(23, pt.getNum7());
				s.setString(24, pt.getNum8());
				s.setString(25, pt.getNum9());

				s.setString(26, pt.getDouble0());
				s.setString(27, pt.getDouble1());
				s.setString(28, pt.getDouble2());
				s.setString(29, pt.getDouble3());
				s.setString(30, pt.getDouble4());
				s.setString(31, pt.getDouble5());
				s.setString(32, pt.getDouble6());
				s.setString(33, pt.getDouble7());
				s.setString(34, pt.getDouble8());
				s.setString(35, pt.getDouble9());

				s.setString(36, pt.getString0());
				s.setString(37, pt.getString1());
				s.setString(38, pt.getString2());
				s.setString(39, pt.getString3());
				s.setString(40, pt.getString4());
				s.setString(41, pt.getString5());
				s.setString(42, pt.getString6());
				s.setString(43, pt.getString7());

				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				messagetype = MESSAGE_TEMPLATE_TYPE;
			}

			// Written after the message so its ID is known. Parameters 1 to 16 follow the
			// LOCALPOST columns.
			PreparedStatement s = Con.getStatement("saveLocalPost2");

			s.setTimestamp(1, getSqlDate(p.getLocalDate()));
			s.setString(2, p.getCreator());
			s.setBoolean(3, p.isPushRequested());
			s.setBytes(4, getBytes(p.getReceivedFromPeer()));
			s.setLong(5, p.getPeerRank());
			s.setString(6, getFileString(p.getLocalFile()));

			s.setBytes(7, getBytes(p.getPost().getNetworkId()));
			s.setInt(8, messagetype);
			if (messagekey == null) {
				s.setNull(9, java.sql.Types.BIGINT);
			} else {
				s.setLong(9, messagekey);
			}
			s.setBytes(10, getBytes(p.getPost().getFileReferenceDigest()));
			s.setBoolean(11, p.getPost().isPosterHasFile());
			s.setLong(12, p.getPost().getPostNumber());
			s.setBytes(13, getBytes(p.getPost().getSignedDigest().getDigest()));
			s.setBytes(14, getBytes(p.getPost().getSignedDigest().getPeerIdentifier()));
			s.setBytes(15, getBytes(p.getPost().getSignedDigest().getSignature()));
			if (p.getPost().getRDate() == null) {
				s.setNull(16, java.sql.Types.TIMESTAMP);
			} else {
				s.setTimestamp(16, getSqlDate(p.getPost().getRDate()));
			}
			s.executeUpdate();
			// The connection is released before indexing and nulled so the finally block does not
			// release it twice. Indexing is skipped if any write above throws.
			Pool.done(Con);
			Con = null;

			Indexer.indexPost(p, true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	/** Internal methods */

	   private LocalPost getLocalPostFromRS(ResultSet rs)throws SQLException{
		   			// Assembles the Post, LocalPost and SignedDigest. The message fetch below
		   			// borrows another connection while the caller's is still held, so each post
		   			// read needs two pooled connections at once.
		   			Post p=new Post();
		   			LocalPost lp=new LocalPost();
		   			SignedDigest sg=new SignedDigest();
		   			p.setSignedDigest(sg);
		   			lp.setPost(p);
		   			lp.setLocalDate(rsDate(rs,"LOCALDATE"));
		   			lp.setCreator(rs.getString("CREATOR"));
		   			lp.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
		   			lp.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
		   			lp.setPeerRank(rs.getLong("PEERRANK"));
		   			lp.setLocalFile(rsFile(rs,"LOCALFILE"));
		   			p.setNetworkId(rsBBytes(rs,"NETWORKID"));

					// A NULL MESSAGEID reads as 0 and means no message. Type 0 loads the
					// POSTMESSAGE row and type 1 loads the POSTTEMPLATE row; any other type leaves
					// the message null. If the row is missing, the loader returns null.
					int type=rs.getInt("MESSAGETYPE");
					long mid=rs.getLong("MESSAGEID");
					if(mid!=0){
						if(type==MESSAGE_POST_TYPE){
							p.setMessage(getPostMessage(mid));
						}
						if(type==MESSAGE_TEMPLATE_TYPE){
							p.setMessage(getPostTemplate(mid));
						}
					}
		   			
		   			
		   			p.setFileReferenceDigest(rsBBytes(rs,"FILEREFERENCEDIGEST"));
		   			p.setPosterHasFile(rs.getBoolean("POSTERHASFILE"));
		   			p.setPostNumber(rs.getLong("POSTNUMBER"));
		   			p.setRDate(rsDate(rs,"RDATE"));
	   			
		   			sg.setDigest(rsBBytes(rs,"DIGEST"));
		   			sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
		   			sg.setSignature(rsBBytes(rs,"SIGNATURE"));


		   			return lp;
	   }
				 

	   
	   /**
	    * Returns a PostTemplateExt with the row's ID, so saveLocalPost reuses it and deletePost
	    * can remove it. Returns null when the row is absent or on error.
	    */
	   private PostTemplate getPostTemplate(long id){
		   ConnectionStatements Con=null;
		   try{
				Con=Pool.getCon();
				PreparedStatement s = Con.getStatement("getPostTemplate0");
				s.setLong(1, id);
				ResultSet rs = s.executeQuery();
				PostTemplateExt pt=null;
				if(rs.next()){
					pt=new PostTemplateExt();
					pt.setId(rs.getLong("ID"));
					
					pt.setTemplateName(rs.getString("TEMPLATENAME"));
					pt.setTemplateDescription(rs.getString("TEMPLATEDESCRIPTION"));
					pt.setRef0(rs.getString("REF0"));
					pt.setRef1(rs.getString("REF1"));
					pt.setRef2(rs.getString("REF2"));
					pt.setBool0(rs.getString("BOOL0"));
					pt.setBool1(rs.getString("BOOL1"));
					pt.setBool2(rs.getString("BOOL2"));
					pt.setBool3(rs.getString("BOOL3"));
					pt.setBool4(rs.getString("BOOL4"));
					pt.setBool5(rs.getString("BOOL5"));	
					pt.setBool6(rs.getString("BOOL6"));
					pt.setBool7(rs.getString("BOOL7"));
					pt.setBool8(rs.getString("BOOL8"));
					pt.setBool9(rs.getString("BOOL9"));
					pt.setNum0(rs.getString("NUM0"));
					pt.setNum1(rs.getString("NUM1"));
					pt.setNum2(rs.getString("NUM2"));
					pt.setNum3(rs.getString("NUM3"));
					pt.setNum4(rs.getString("NUM4"));
					pt.setNum5(rs.getString("NUM5"));	
					pt.setNum6(rs.getString("NUM6"));
					pt.setNum7(rs.getString("NUM7"));
					pt.setNum8(rs.getString("NUM8"));
					pt.setNum9(rs.getString("NUM9"));
					pt.setDouble0(rs.getString("DOUBLE0"));
					pt.setDouble1(rs.getString("DOUBLE1"));
					pt.setDouble2(rs.getString("DOUBLE2"));
					pt.setDouble3(rs.getString("DOUBLE3"));
					pt.setDouble4(rs.getString("DOUBLE4"));
					pt.setDouble5(rs.getString("DOUBLE5"));	
					pt.setDouble6(rs.getString("DOUBLE6"));
					pt.setDouble7(rs.getString("DOUBLE7"));
					pt.setDouble8(rs.getString("DOUBLE8"));
					pt.setDouble9(rs.getString("DOUBLE9"));
					pt.setString0(rs.getString("STRING0"));
					pt.setString1(rs.getString("STRING1"));
					pt.setString2(rs.getString("STRING2"));
					pt.setString3(rs.getString("STRING3"));
					pt.setString4(rs.getString("STRING4"));
					pt.setString5(rs.getString("STRING5"));	
					pt.setString6(rs.getString("STRING6"));
					pt.setString7(rs.getString("STRING7"));


				}
				return pt;
			}catch(Exception e){
				e.printStackTrace();
			} finally {
		   	if (Con!=null) Pool.done(Con);
		   }
			return null;

	   }
	   
	   /**
	    * Byte slots are wrapped only when non-NULL, so unset references stay null. Numeric and
	    * boolean slots read NULL as 0 or false.
	    */
	   private PostMessage getPostMessage(long id){
		   ConnectionStatements Con=null;
		   try{
				Con=Pool.getCon();
				PreparedStatement s = Con.getStatement("getPostMessage0");
				s.setLong(1, id);
				ResultSet rs = s.executeQuery();
				if(rs.next()){
					PostMessageExt pm=new PostMessageExt();
					// The ID is taken from the argument, which is the key the row was matched on.
					pm.setId(id);
					
					byte b[]=rs.getBytes("REF0");
					if(b!=null){
						pm.setRef0(new BBytes(b));
					}
					
					b=rs.getBytes("REF1");
					if(b!=null){
						pm.setRef1(new BBytes(b));
					}
					b=rs.getBytes("REF2");
					if(b!=null){
						pm.setRef2(new BBytes(b));
					}
					b=rs.getBytes("USETEMPLATE");
					if(b!=null){
						pm.setUseTemplate(new BBytes(b));
					}
					
					pm.setBool0(rs.getBoolean("BOOL0"));
					pm.setBool1(rs.getBoolean("BOOL1"));
					pm.setBool2(rs.getBoolean("BOOL2"));
					pm.setBool3(rs.getBoolean("BOOL3"));
					pm.setBool4(rs.getBoolean("BOOL4"));
					pm.setBool5(rs.getBoolean("BOOL5"));	
					pm.setBool6(rs.getBoolean("BOOL6"));
					pm.setBool7(rs.getBoolean("BOOL7"));
					pm.setBool8(rs.getBoolean("BOOL8"));
					pm.setBool9(rs.getBoolean("BOOL9"));
					pm.setNum0(rs.getLong("NUM0"));
					pm.setNum1(rs.getLong("NUM1"));
					pm.setNum2(rs.getLong("NUM2"));
					pm.setNum3(rs.getLong("NUM3"));
					pm.setNum4(rs.getLong("NUM4"));
					pm.setNum5(rs.getLong("NUM5"));	
					pm.setNum6(rs.getLong("NUM6"));
					pm.setNum7(rs.getLong("NUM7"));
					pm.setNum8(rs.getLong("NUM8"));
					pm.setNum9(rs.getLong("NUM9"));
					pm.setDouble0(rs.getDouble("DOUBLE0"));
					pm.setDouble1(rs.getDouble("DOUBLE1"));
					pm.setDouble2(rs.getDouble("DOUBLE2"));
					pm.setDouble3(rs.getDouble("DOUBLE3"));
					pm.setDouble4(rs.getDouble("DOUBLE4"));
					pm.setDouble5(rs.getDouble("DOUBLE5"));	
					pm.setDouble6(rs.getDouble("DOUBLE6"));
					pm.setDouble7(rs.getDouble("DOUBLE7"));
					pm.setDouble8(rs.getDouble("DOUBLE8"));
					pm.setDouble9(rs.getDouble("DOUBLE9"));
					pm.setString0(rs.getString("STRING0"));
					pm.setString1(rs.getString("STRING1"));
					pm.setString2(rs.getString("STRING2"));
					pm.setString3(rs.getString("STRING3"));
					pm.setString4(rs.getString("STRING4"));
					pm.setString5(rs.getString("STRING5"));	
					pm.setString6(rs.getString("STRING6"));
					pm.setString7(rs.getString("STRING7"));

					pm.setSubject(rs.getString("SUBJECT"));
					pm.setFileName(rs.getString("FILENAME"));
					pm.setComment(rs.getString("COMMENT"));


					return pm;
				}
			}catch(Exception e){
				e.printStackTrace();
			} finally {
		   	if (Con!=null) Pool.done(Con);
		   }
	    return null;
	   }
	   
	   
	/** Post methods */

	public List<LocalPost> getPosts(int max) {
		// max is the only parameter and limits the number of digests listed. The posts themselves
		// come from DataBaseGetLocalPost.
		List<BBytes> r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getPosts1");
			s.setInt(1, max);
			ResultSet rs = s.executeQuery();
			while(rs.next()){
                               r.add(rsBBytes(rs,"DIGEST")); 
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
		return new DataBaseList<BBytes,LocalPost>(r, new DataBaseGetLocalPost(this) );
	}

	@Override
	public List<LocalPost> getPostsReferencingFile(BBytes netid,BBytes dig) {
		List<BBytes> r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getPostsReferencingFile");
			// Network then digest, matching index LOCALPOSTIDX11 on NETWORKID and
			// FILEREFERENCEDIGEST.
			s.setBytes(1, getBytes(netid));
			s.setBytes(2, getBytes(dig));
			ResultSet rs = s.executeQuery();
			while(rs.next()){
                               r.add(rsBBytes(rs,"DIGEST")); 
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
		return new DataBaseList<BBytes,LocalPost>(r, new DataBaseGetLocalPost(this) );
	}

	

	
	
	/** Network methods */

	@Override
	public void saveLocalNetwork(LocalNetwork nw) {
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalNetwork0");
			// Parameters follow the LOCALNETWORK columns, 1 to 16.
			s.setTimestamp(1, getSqlDate(nw.getLocalDate()));
			s.setBoolean(2,nw.isPushRequested());
			s.setBytes(3, getBytes(nw.getReceivedFromPeer()));
			s.setString(4, nw.getCreator());
			s.setBoolean(5, nw.isAuthorized());
			s.setInt(6,nw.getAuthorization());
			s.setString(7, nw.getNetwork().getTitle());
			s.setString(8,nw.getNetwork().getDescription());
			s.setLong(9,nw.getNetwork().getNetworkNumber());
			s.setBytes(10, getBytes(nw.getNetwork().getSignature().getDigest()));
			s.setBytes(11, getBytes(nw.getNetwork().getSignature().getPeerIdentifier()));
			s.setBytes(12, getBytes(nw.getNetwork().getSignature().getSignature()));
			saveDate(s,13,nw.getNetwork().getRDate());
			s.setInt(14,nw.getPeerRank());
			// Public is a Boolean that may be null. null is stored as SQL NULL, so all three
			// states survive the round trip through getLocalNetworkRS.
			if(nw.getNetwork().getPublic()==null)
				s.setNull(15,java.sql.Types.BOOLEAN);
			else
				s.setBoolean(15,nw.getNetwork().getPublic());
			s.setBoolean(16,nw.isSubscribed());

			s.executeUpdate();
			// The connection is returned before indexing and nulled, so the finally block does not
			// return it again.
			Pool.done(Con);
			Con=null;
			Indexer.indexNetwork(nw,true);
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
	}

	private LocalNetwork getLocalNetworkRS(ResultSet rs)throws SQLException{
		Network n=new Network();
		LocalNetwork ln=new LocalNetwork();
		SignedDigest sg=new SignedDigest();
		n.setSignature(sg);
		ln.setNetwork(n);
		
		ln.setLocalDate(rsDate(rs,"LOCALDATE"));
		ln.setPushRequseted(rs.getBoolean("PUSHREQUESTED"));
		ln.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
		ln.setCreator(rs.getString("CREATOR"));
		ln.setAuthorized(rs.getBoolean("AUTHORIZED"));
		ln.setAuthorization(rs.getInt("AUTHORIZATION"));
		ln.setPeerRank(rs.getInt("PEERRANK"));
		n.setTitle(rs.getString("TITLE"));
		n.setDescription(rs.getString("DESCRIPTION"));
		n.setNetworkNumber(rs.getLong("NETWORKNUMBER"));
		n.setRDate(rsDate(rs,"RDATE"));
		sg.setDigest(rsBBytes(rs,"DIGEST"));
		sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
		sg.setSignature(rsBBytes(rs,"SIGNATURE"));
		// wasNull must be called right after getBoolean for PUBLIC. getBoolean gives false for
		// NULL, which is then replaced by null.
		n.setPublic(rs.getBoolean("PUBLIC"));
		if(rs.wasNull())
			n.setPublic(null);
		ln.setSubscribed(rs.getBoolean("SUBSCRIBED"));
		
		return ln;
	}

	/**
	 * Looks up one network by its id and returns null when it is absent or on error.
	 */
	@Override
	public LocalNetwork getLocalNetwork(BBytes id) {
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalNetwork");
			s.setBytes(1, getBytes(id));
			ResultSet rs = s.executeQuery();
			LocalNetwork ln=null;
			if(rs.next()){
				ln=getLocalNetworkRS(rs);

			}
			return ln;
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
		return null;
	}



	/** Public Post methods */
	@Override
	public void saveLocalPublicPost(LocalPublicPost pp) {
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalPublicPost0");
			
			s.setTimestamp(1, getSqlDate(pp.getLocalDate()));
			s.setBoolean(2, pp.isPrivateMessage());
			// Parameter 3 is first set from the decoded message. When the message itself is a
			// String, the parameter is set again to that String, which wins, and pp's decoded
			// message is updated too, so callers see the change afterwards.
			s.setString(3,(String) pp.getDecodedMessage());
			if(pp.getPublicPost().getMessage() instanceof String){
				s.setString(3, (String) pp.getPublicPost().getMessage());
				pp.setDecodedMessage((String) pp.getPublicPost().getMessage());
			}
			s.setBoolean(4, pp.isPushRequsted());
			s.setBytes(5, getBytes(pp.getReceivedFromPeer()));
			s.setString(6, pp.getCreator());
			s.setString(7, pp.getToPeer());
			s.setString(8, pp.getNetworkTitle());
			s.setBytes(9, getBytes(pp.getPublicPost().getNetworkId()));
			// Only a BBytes message is stored in ENCMESSAGE; anything else leaves it NULL. For
			// example, a String message "hi" is saved to DECODEDMESSAGE only and comes back from
			// getLocalPublicPostRS as the String "hi".
			if(pp.getPublicPost().getMessage() instanceof BBytes){
				s.setBytes(10, getBytes((BBytes) pp.getPublicPost().getMessage()));
			}else{
				s.setBytes(10, null);
			}
			s.setBoolean(11, pp.getPublicPost().isEncrypted());
			s.setLong(12, pp.getPublicPost().getPostNumber());
			s.setBytes(13,getBytes(pp.getPublicPost().getSignature().getDigest()));
			s.setBytes(14,getBytes(pp.getPublicPost().getSignature().getPeerIdentifier()));
			s.setBytes(15,getBytes(pp.getPublicPost().getSignature().getSignature()));
			if(pp.getPublicPost().getRDate()==null)
				s.setNull(16,java.sql.Types.TIMESTAMP);
			else
				s.setTimestamp(16, getSqlDate(pp.getPublicPost().getRDate()));
			s.setInt(17,pp.getPeerRank());

			s.executeUpdate();
			// The connection is released before indexing, as in the other indexed saves.
			Pool.done(Con);
			Con=null;
			
			Indexer.indexPublicPost(pp, true);
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
	}



	private LocalPublicPost getLocalPublicPostRS(ResultSet rs)throws SQLException{
		PublicPost p=new PublicPost();
		LocalPublicPost lp=new LocalPublicPost();
		lp.setPublicPost(p);
		SignedDigest sg=new SignedDigest();
		p.setSignature(sg);
		
		lp.setLocalDate(rsDate(rs,"LOCALDATE"));
		lp.setPrivateMessage(rs.getBoolean("PRIVATEMESSAGE"));
		lp.setDecodedMessage(rs.getString("DECODEDMESSAGE"));
		lp.setPushRequsted(rs.getBoolean("PUSHREQUSTED"));
		lp.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
		lp.setCreator(rs.getString("CREATOR"));
		lp.setToPeer(rs.getString("TOPEER"));
		lp.setNetworkTitle(rs.getString("NETWORKTITLE"));
		lp.setPeerRank(rs.getInt("PEERRANK"));
		p.setNetworkId(rsBBytes(rs,"NETWORKID"));
		p.setMessage(rsBBytes(rs,"ENCMESSAGE"));
		p.setRDate(rsDate(rs,"RDATE"));
		// With no encrypted bytes stored, the decoded text becomes the message, which reverses the
		// String case in saveLocalPublicPost.
		if(p.getMessage()==null)
			p.setMessage(lp.getDecodedMessage());
		p.setEncrypted(rs.getBoolean("ENCRYPTED"));
		p.setPostNumber(rs.getLong("POSTNUMBER"));
		sg.setDigest(rsBBytes(rs,"DIGEST"));
		sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
		sg.setSignature(rsBBytes(rs,"SIGNATURE"));
		
		return lp;
	}



	
	
	/** FileStatus Methods */
	@Override
	public void saveFileStatus(FileStatus f) {
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveFileStatus0");
			
			// Parameters follow the FILESTATUS columns. The request date goes into RDATE and the
			// deep-download flag into DEEP.
			s.setBytes(1, getBytes(f.getNetworkId()));
			s.setString(2, getFileString(f.getFile()));
			s.setBytes(3, getBytes(f.getMetaFileDigest()));
			s.setLong(4, f.getMetaFileSize());
			s.setBytes(5, getBytes(f.getCompleteDigest()));
			s.setBytes(6, getBytes(f.getPeerId()));
			s.setLong(7, f.getTotalFileSize());
			s.setBytes(8, getBytes(f.getMasterPost()));
			s.setLong(9, f.getPriority());
			s.setLong(10, f.getNumberParts());
			s.setLong(11, f.getNumberPending());
			s.setLong(12, f.getNumberPartsPresent());
			s.setLong(13, f.getPiecePostsFound());
			s.setBoolean(14, f.isCorrupted());
			if(f.getRequestDate()==null)
				s.setNull(15,java.sql.Types.TIMESTAMP);
			else
				s.setTimestamp(15, getSqlDate(f.getRequestDate()));
			s.setBoolean(16,f.isDeepDownload());
			
			

			s.executeUpdate();
			
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}

	}



	/**
	 * Reverses saveFileStatus column by column. FILE becomes a File only when it is non-NULL.
	 */
	private FileStatus getFileStatusRS(ResultSet rs)
			throws SQLException {
		FileStatus fs=new FileStatus();
		
		fs.setNetworkId(rsBBytes(rs,"NETWORKID"));
		fs.setFile(rsFile(rs,"FILE"));
		fs.setMetaFileDigest(rsBBytes(rs,"METAFILEDIGEST"));
		fs.setMetaFileSize(rs.getLong("METAFILESIZE"));
		fs.setCompleteDigest(rsBBytes(rs,"COMPLETEDIGEST"));
		fs.setPeerId(rsBBytes(rs,"PEERID"));
		fs.setTotalFileSize(rs.getLong("TOTALFILESIZE"));
		fs.setMasterPost(rsBBytes(rs,"MASTERPOST"));
		fs.setPriority(rs.getLong("PRIORITY"));
		fs.setNumberParts(rs.getLong("NUMBERPARTS"));
		fs.setNumberPending(rs.getLong("NUMBERPENDING"));
		fs.setNumberPartsPresent(rs.getLong("NUMBERPARTSPRESENT"));
		fs.setPiecePostsFound(rs.getLong("PIECEPOSTSFOUND"));
		fs.setCorrupted(rs.getBoolean("CORRUPTED"));
		fs.setRequestDate(rsDate(rs,"RDATE"));
		fs.setDeepDownload(rs.getBoolean("DEEP"));
		

		return fs;
	}
	

	/**
	 * Returns every status row the statement selects, each mapped through getFileStatusRS.
	 */
	@Override
	public List<FileStatus> getFileStatusList() {
		List<FileStatus> r=new LinkedList<FileStatus>();
		ConnectionStatements Con=null;
		try{
			Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getFileStatusList");

			ResultSet rs = s.executeQuery();
			while(rs.next()){
				r.add(getFileStatusRS(rs));
			}
					
			return r;
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if (Con!=null) Pool.done(Con);
		}
		return r;
	}

	@Override
	public FileStatus getFileStatus(File f)
	{
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getFileStatus0");
			// Matches on the path string. A null f binds NULL through getFileString.
			s.setString(1, getFileString(f));
			ResultSet rs=s.executeQuery();
			FileStatus fils=null;
			if (rs.next())
			{
				fils=getFileStatusRS(rs);
			}
			return fils;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	@Override
	public FileStatus getFileStatus(BBytes networkid, BBytes metafiledig)
	{
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getFileStatus1");
			// Network first, then metafile digest, matching index FILESTATUSIDX1.
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(metafiledig));
			ResultSet rs=s.executeQuery();
			FileStatus fils=null;
			if (rs.next())
			{
				fils=getFileStatusRS(rs);
			}
			return fils;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	@Override
	public void deleteFileStatus(FileStatus fs)
	{
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("deleteFileStatus");
			// Rows are matched by network and metafile digest, the same pair getFileStatus(BBytes,
			// BBytes) uses.
			s.setBytes(1, getBytes(fs.getNetworkId()));
			s.setBytes(2, getBytes(fs.getMetaFileDigest()));
			s.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	@Override
	public void saveSearchQuery(SearchQuery sq)
	{
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			// The row and its child rows are written in one transaction, undone if any write fails.
			Con.Con.setAutoCommit(false);
			// id ends up as the saved ID or the generated one. If no key comes back it stays 0,
			// and the child rows below are written with SEARCHID 0.
			long id=0;
			// A SearchQueryExt binds its ID as parameter 27, after the 26 field values. A new
			// query takes saveSearchQuery1, and its ID is read from the generated keys.
			if (sq instanceof SearchQueryExt)
			{
				SearchQueryExt sqe=(SearchQueryExt)sq;
				id=sqe.getId();
				PreparedStatement s=Con.getStatement("saveSearchQuery0");
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				if (sq.Template==null)
				{
					s.setNull(9, Types.BOOLEAN);
				}
				else
				{
					s.setBoolean(9, sq.Template);
				}
				s.setBytes(10, getBytes(sq.Refs0));
				s.setBytes(11, getBytes(sq.Refs1));
				s.setBytes(12, getBytes(sq.Refs2));
				s.setBytes(13, getBytes(sq.UseTemplate));
				s.setBytes(14, getBytes(sq.Directref));
				s.setBoolean(15, sq.Excludefilesreferencedbyothers0);
				s.setBoolean(16, sq.Includefileswithreferences0);
				s.setBoolean(17, sq.Excludefilesreferencedbyothers1);
				s.setBoolean(18, sq.Includefileswithreferences1);
				s.setBoolean(19, sq.Excludefilesreferencedbyothers2);
				s.setBoolean(20, sq.Includefileswithreferences2);
				// The nullable Minpeerrank and DaysBack become SQL NULL when unset.
				// getSearchQuerys maps NULL back to null with wasNull.
				if (sq.Minpeerrank!=null)
				{
					s.setLong(21, sq.Minpeerrank);
				}
				else
				{
					s.setNull(21, Types.INTEGER);
				}
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack!=null)
				{
					s.setInt(24, sq.DaysBack);
				}
				else
				{
					s.setNull(24, Types.BIGINT);
				}
				// The OnlyLocalFile field goes into the ONLYLOCAL column.
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.setLong(27, id);
				s.executeUpdate();
			}
			else
			{
				PreparedStatement s=Con.getStatement("saveSearchQuery1");
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				if (sq.Template==null)
				{
					s.setNull(9, Types.BOOLEAN);
				}
				else
				{
					s.setBoolean(9, sq.Template);
				}
				s.setBytes(10, getBytes(sq.Refs0));
				s.setBytes(11, getBytes(sq.Refs1));
				s.setBytes(12, getBytes(sq.Refs2));
				s.setBytes(13, getBytes(sq.UseTemplate));
				s.setBytes(14, getBytes(sq.Directref));
				s.setBoolean(15, sq.Excludefilesreferencedbyothers0);
				s.setBoolean(16, sq.Includefileswithreferences0);
				s.setBoolean(17, sq.Excludefilesreferencedbyothers1);
				s.setBoolean(18, sq.Includefileswithreferences1);
				s.setBoolean(19, sq.Excludefilesreferencedbyothers2);
				s.setBoolean(20, sq.Includefileswithreferences2);
				if (sq.Minpeerrank!=null)
				{
					s.setLong(21, sq.Minpeerrank);
				}
				else
				{
					s.setNull(21, Types.INTEGER);
				}
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack!=null)
				{
					s.setInt(24, sq.DaysBack);
				}
				else
				{
					s.setNull(24, Types.BIGINT);
				}
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.executeUpdate();
				ResultSet rs=s.getGeneratedKeys();
				if (rs.next())
				{
					id=rs.getLong(1);
				}
			}
			// For each child table, a statement bound to the ID alone runs first, then one row is
			// written per entry; a null collection writes no entries. The pairs are 2 and 3 for
			// Searchterms, 4 and 5 for Ortruebools, 6 and 7 for Andtruebools, 8 and 9 for
			// Lessthan, 10 and 11 for Greaterthan, 12 and 13 for Dlessthan, and 14 and 15 for
			// Dgreaterthan.
			PreparedStatement s=Con.getStatement("saveSearchQuery2");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Searchterms!=null)
			{
				for (Map.Entry<String, String> e: sq.Searchterms.entrySet())
				{
					s=Con.getStatement("saveSearchQuery3");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setString(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery4");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Ortruebools!=null)
			{
				for (String k: sq.Ortruebools)
				{
					s=Con.getStatement("saveSearchQuery5");
					s.setLong(1, id);
					s.setString(2, k);
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery6");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Andtruebools!=null)
			{
				for (String k: sq.Andtruebools)
				{
					s=Con.getStatement("saveSearchQuery7");
					s.setLong(1, id);
					s.setString(2, k);
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery8");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Lessthan!=null)
			{
				for (Map.Entry<String, Long> e: sq.Lessthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery9");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					// e.getValue() is unboxed, so a null value in the map throws and the catch
					// below rolls back the whole save.
					s.setLong(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery10");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Greaterthan!=null)
			{
				for (Map.Entry<String, Long> e: sq.Greaterthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery11");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setLong(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery12");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Dlessthan!=null)
			{
				for (Map.Entry<String, Double> e: sq.Dlessthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery13");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setDouble(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery14");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Dgreaterthan!=null)
			{
				for (Map.Entry<String, Double> e: sq.Dgreaterthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery15");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setDouble(3, e.getValue());
					s.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The rollback undoes the parent row and every child row written so far, since
			// auto-commit is off.
			try { if (Con!=null) Con.Con.rollback(); } catch (SQLException x) { x.printStackTrace(); }
		}
		finally
		{
			if (Con!=null)
			{
				// Under JDBC, switching auto-commit back on commits the open transaction, which is
				// how a successful save gets committed. It also returns the pooled connection in
				// auto-commit mode to the next user.
				try { Con.Con.setAutoCommit(true); } catch (SQLException x) { x.printStackTrace(); }
				Pool.done(Con);
			}
		}
	}

	@Override
	public void deleteSearchQuery(SearchQuery sq)
	{
		// Eight statements run, each bound to the saved ID, as separate steps without the explicit
		// transaction that saveSearchQuery uses.
		if (sq instanceof SearchQueryExt)
		{
			SearchQueryExt se=(SearchQueryExt)sq;
			ConnectionStatements Con=null;
			try
			{
				Con=Pool.getCon();
				PreparedStatement s=Con.getStatement("deleteSearchQuery0");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery1");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery2");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery3");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery4");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery5");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery6");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery7");
				s.setLong(1, se.getId());
				s.executeUpdate();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (Con!=null) Pool.done(Con);
			}
		}
		else 
		{
			// Only a query read back by getSearchQuerys carries an ID.
			throw new RuntimeException("Cannot delete a search query not saved!");
		}
	}

	@Override
	public List<SearchQuery> getSearchQuerys(BBytes networkid)
	{
		List<SearchQuery> r;
		r=new LinkedList<SearchQuery>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getSearchQuerys0");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				SearchQueryExt sq=new SearchQueryExt();
				// Each query is returned as a SearchQueryExt, so saving it again binds its ID.
				sq.setId(rs.getLong("ID"));
				sq.QueryName=rs.getString("QUERYNAME");
				sq.MaxResults=rs.getInt("MAXRESULTS");
				sq.SortBy=rs.getString("SORTBY");
				sq.SortReverse=rs.getBoolean("SORTREVERSE");
				sq.AdvancedQueryString=rs.getString("ADVANCEDQUERYSTRING");
				sq.Network=rsBBytes(rs, "NETWORK");
				sq.PeerId=rsBBytes(rs, "PEERID");
				sq.Generalterms=rs.getString("GENERALTERMS");
				// wasNull maps NULL back to null for Template, Minpeerrank and DaysBack, reversing
				// the explicit NULLs in saveSearchQuery.
				sq.Template=rs.getBoolean("TEMPLATE");
				if (rs.wasNull())
				{
					sq.Template=null;
				}
				sq.Refs0=rsBBytes(rs, "REFS0");
				sq.Refs1=rsBBytes(rs, "REFS1");
				sq.Refs2=rsBBytes(rs, "REFS2");
				sq.UseTemplate=rsBBytes(rs, "USETEMPLATE");
				sq.Directref=rsBBytes(rs, "DIRECTREF");
				sq.Excludefilesreferencedbyothers0=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS0");
				sq.Includefileswithreferences0=rs.getBoolean("INCLUDEFILESWITHREFERENCES0");
				sq.Excludefilesreferencedbyothers1=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS1");
				sq.Includefileswithreferences1=rs.getBoolean("INCLUDEFILESWITHREFERENCES1");
				sq.Excludefilesreferencedbyothers2=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS2");
				sq.Includefileswithreferences2=rs.getBoolean("INCLUDEFILESWITHREFERENCES2");
				sq.Minpeerrank=rs.getLong("MINPEERRANK");
				if (rs.wasNull())
				{
					sq.Minpeerrank=null;
				}
				sq.Fromdate=rsDate(rs, "FROMDATE");
				sq.Todate=rsDate(rs, "TODATE");
				sq.DaysBack=rs.getInt("DAYSBACK");
				if (rs.wasNull())
				{
					sq.DaysBack=null;
				}
				sq.HideOpened=rs.getBoolean("HIDEOPENED");
				sq.OnlyLocalFile=rs.getBoolean("ONLYLOCAL");
				// The child lookups run while rs is still being read, and each uses a different
				// named statement.
				s=Con.getStatement("getSearchQuerys1");
				s.setLong(1, sq.getId());
				ResultSet rsn=s.executeQuery();
				while (rsn.next())
				{
					// A child collection is created only when at least one row exists, so a query
					// with no entries keeps null, which saveSearchQuery skips.
					if (sq.Searchterms==null)
					{
						sq.Searchterms=new HashMap<String, String>();
					}
					// A repeated TEMPLATESTRING overwrites the earlier one in the map, so the last
					// row read wins.
					String k=rsn.getString("TEMPLATESTRING");
					String v=rsn.getString("SEARCHSTRING");
					sq.Searchterms.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys2");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Ortruebools==null)
					{
						sq.Ortruebools=new HashSet<String>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					sq.Ortruebools.add(k);
				}
				s=Con.getStatement("getSearchQuerys3");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Andtruebools==null)
					{
						sq.Andtruebools=new HashSet<String>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					sq.Andtruebools.add(k);
				}
				s=Con.getStatement("getSearchQuerys4");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Lessthan==null)
					{
						sq.Lessthan=new HashMap<String, Long>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					long v=rsn.getLong("NUMVALUE");
					sq.Lessthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys5");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Greaterthan==null)
					{
						sq.Greaterthan=new HashMap<String, Long>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					long v=rsn.getLong("NUMVALUE");
					sq.Greaterthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys6");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Dlessthan==null)
					{
						sq.Dlessthan=new HashMap<String, Double>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					double v=rsn.getDouble("NUMVALUE");
					sq.Dlessthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys7");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Dgreaterthan==null)
					{
						sq.Dgreaterthan=new HashMap<String, Double>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					double v=rsn.getDouble("NUMVALUE");
					sq.Dgreaterthan.put(k, v);
				}
				r.add(sq);
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	/**
	 * Returns every network digest in one plain list, with no lazy loading.
	 */
	@Override
	public List<BBytes> getAllNetworksForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllNetworksForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	/**
	 * Returns every public post digest in one plain list.
	 */
	@Override
	public List<BBytes> getAllPublicPostsForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllPublicPostsForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	/**
	 * Returns every post digest. getPostTemplates walks this list and loads each post.
	 */
	@Override
	public List<BBytes> getAllPostsForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllPostsForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	/**
	 * Binds the peer id and returns the digests of the networks the statement selects.
	 */
	@Override
	public List<BBytes> getLocalNetworksFromPeer(BBytes peerid)
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getLocalNetworksFromPeer");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	/**
	 * Binds the peer id and returns digests only. The caller loads the posts.
	 */
	@Override
	public List<BBytes> getLocalPublicPostsFromPeer(BBytes peerid)
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		ConnectionStatements Con=null;
		try
		{
			Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getLocalPublicPostsFromPeer");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	@Override
	public void deletePost(LocalPost post)
	{
		ConnectionStatements Con=null;
		try
		{
			// The index entry is removed first, while holding the indexer's monitor, and only then
			// the rows. If the index removal throws, no rows are deleted.
			synchronized (Indexer)
			{
				Indexer.deletePostFromIndex(post);
			}
			Con=Pool.getCon();
			// Only messages loaded from the database carry IDs, so a post built in memory with a
			// plain message leaves no message row to remove here.
			if (post.getPost().getMessage()!=null)
			{
				if (post.getPost().getMessage() instanceof PostMessageExt)
				{
					PostMessageExt pm=(PostMessageExt)post.getPost().getMessage();
					PreparedStatement s=Con.getStatement("deletePost0");
					s.setLong(1, pm.getId());
					s.execute();
				}
				if (post.getPost().getMessage() instanceof PostTemplateExt)
				{
					PostTemplateExt pt=(PostTemplateExt)post.getPost().getMessage();
					PreparedStatement s=Con.getStatement("deletePost1");
					s.setLong(1, pt.getId());
					s.execute();
				}
			}
			// The post row itself is matched by its digest.
			PreparedStatement s=Con.getStatement("deletePost2");
			s.setBytes(1, getBytes(post.getPost().getSignedDigest().getDigest()));
			s.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (Con!=null) Pool.done(Con);
		}
	}

	@Override
	public void saveLocalSubscription(LocalSubscribe sub) {
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			// A LocalSubscribeID, as returned by getLocalSubscribeRS, binds its ID first, which
			// shifts every other parameter up by one: 33 values against 32.
			if (sub instanceof LocalSubscribeID) {
				LocalSubscribeID sid = (LocalSubscribeID) sub;
				PreparedStatement s = Con.getStatement("saveLocalSubscription0");
				s.setLong(1, sid.getID());
				s.setTimestamp(2, getSqlDate(sub.getLocalDate()));
				s.setBoolean(3, sub.isMarkedBad());
				// saveDate and saveBBytes set typed NULLs for absent dates and byte values.
				saveDate(s, 4, sub.getMarkedBadDate());
				s.setLong(5, sub.getNumberOfNewPosts());
				saveDate(s, 6, sub.getLastNewPost());
				s.setBoolean(7, sub.isRequestPosts());
				saveDate(s, 8, sub.getRequestPostsTime());
				s.setLong(9, sub.getRequestPostsPriority());
				s.setBoolean(10, sub.isRequestPostsDispatched());
				saveDate(s, 11, sub.getRequestPostsDispatchedTime());
				s.setLong(12, sub.getLastPostNumber());
				s.setLong(13, sub.getNumberOfNewSubs());
				saveDate(s, 14, sub.getLastNewSubs());
				s.setBoolean(15, sub.isRequestSubs());
				saveDate(s, 16, sub.getRequestSubsTime());
				s.setLong(17, sub.getRequestSubsPriority());
				s.setBoolean(18, sub.isRequestSubsDispatched());
				saveDate(s, 19, sub.getRequestSubsDispatchedTime());
				// The subscription's own number is stored in LASTSUBNUMBER, and
				// getLocalSubscribeRS reads it back into the Subscribe.
				s.setLong(20, sub.getSubscription().getSubNumber());
				s.setLong(21, sub.getNumberOfFiles());
				saveDate(s, 22, sub.getLastNewFile());
				s.setLong(23, sub.getPeerRank());
				s.setBoolean(24, sub.isPushRequested());
				s.setBoolean(25, sub.getSubscription().isSubscribe());
				s.setBytes(26, getBytes(sub.getReceivedFromPeer()));
				s.setString(27, sub.getNetworkName());
				s.setString(28, sub.getCreator());
				saveBBytes(s, 29, sub.getSubscription().getNetworkID());
				saveBBytes(s, 30, sub.getSubscription().getSignature().getDigest());
				saveBBytes(s, 31, sub.getSubscription().getSignature().getPeerIdentifier());
				saveBBytes(s, 32, sub.getSubscription().getSignature().getSignature());
				saveDate(s, 33, sub.getSubscription().getRDate());
				s.execute();
			} else {
				PreparedStatement s = Con.getStatement("saveLocalSubscription1");
				s.setTimestamp(1, getSqlDate(sub.getLocalDate()));
				s.setBoolean(2, sub.isMarkedBad());
				saveDate(s, 3, sub.getMarkedBadDate());
				s.setLong(4, sub.getNumberOfNewPosts());
				saveDate(s, 5, sub.getLastNewPost());
				s.setBoolean(6, sub.isRequestPosts());
				saveDate(s, 7, sub.getRequestPostsTime());
				s.setLong(8, sub.getRequestPostsPriority());
				s.setBoolean(9, sub.isRequestPostsDispatched());
				saveDate(s, 10, sub.getRequestPostsDispatchedTime());
				s.setLong(11, sub.getLastPostNumber());
				s.setLong(12, sub.getNumberOfNewSubs());
				saveDate(s, 13, sub.getLastNewSubs());
				s.setBoolean(14, sub.isRequestSubs());
				saveDate(s, 15, sub.getRequestSubsTime());
				s.setLong(16, sub.getRequestSubsPriority());
				s.setBoolean(17, sub.isRequestSubsDispatched());
				saveDate(s, 18, sub.getRequestSubsDispatchedTime());
				s.setLong(19, sub.getSubscription().getSubNumber());
				s.setLong(20, sub.getNumberOfFiles());
				saveDate(s, 21, sub.getLastNewFile());
				s.setLong(22, sub.getPeerRank());
				s.setBoolean(23, sub.isPushRequested());
				s.setBoolean(24, sub.getSubscription().isSubscribe());
				s.setBytes(25, getBytes(sub.getReceivedFromPeer()));
				s.setString(26, sub.getNetworkName());
				s.setString(27, sub.getCreator());
				saveBBytes(s, 28, sub.getSubscription().getNetworkID());
				saveBBytes(s, 29, sub.getSubscription().getSignature().getDigest());
				saveBBytes(s, 30, sub.getSubscription().getSignature().getPeerIdentifier());
				saveBBytes(s, 31, sub.getSubscription().getSignature().getSignature());
				saveDate(s, 32, sub.getSubscription().getRDate());
				s.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
	}

	/**
	 * Collects IDs from the not-dispatched subscription statement, for loading through
	 * DataBaseGetLocalSubscription.
	 */
	@Override
	public List<LocalSubscribe> getOrderedSubsRequestedNotDispatched() {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedSubsRequestedNotDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * Binds the peer id. Only IDs are collected, and they are turned into subscriptions on access.
	 */
	@Override
	public List<LocalSubscribe> getPeerPossibleNetworkSubscriptions(BBytes peerid) {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerPossibleNetworkSubscriptions");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * Same pattern as the method above with a different named statement, bound to the peer id.
	 */
	@Override
	public List<LocalSubscribe> getPeerNetworkSubscriptions(BBytes peerid) {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerNetworkSubscriptions");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * Binds the network id and wraps every matching subscription ID.
	 */
	@Override
	public List<LocalSubscribe> getAllNetworkSubscriptions(BBytes networkid) {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getAllNetworkSubscriptions");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * Binds the network id. The IDs are loaded later through the subscription loader.
	 */
	@Override
	public List<LocalSubscribe> getNextSubscribePush(BBytes networkid) {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextSubscribePush");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * The per-ID lookup that matches the IDs the subscription list methods collect. Returns null
	 * when the row is absent or on error.
	 */
	@Override
	public LocalSubscribe getSubscription(long id) {
		LocalSubscribe r = null;
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getSubscription1");
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next())
				r = getLocalSubscribeRS(rs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * Binds the network first and the peer second, in argument order.
	 */
	@Override
	public LocalSubscribe getSubscription(BBytes networkid, BBytes peerid) {
		LocalSubscribe r = null;
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getSubscription0");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			if (rs.next())
				r = getLocalSubscribeRS(rs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	@Override
	public List<LocalSubscribe> getOrderedMostSubsLastDate(BBytes netid, Date lastdate) {
		List<Long> r = new LinkedList<Long>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedMostSubsLastDate");
			// The network is bound before the date here, the reverse of
			// getOrderedMostFilesMostPostsLastDate.
			s.setBytes(1, getBytes(netid));
			s.setTimestamp(2, getSqlDate(lastdate));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return new DataBaseList<Long,LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	/**
	 * Returns digests only, read eagerly into a plain list.
	 */
	@Override
	public List<BBytes> getAllPublicNetworks() {
		List<BBytes> r = new LinkedList<BBytes>();
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getAllPublicNetworks");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return r;
	}

	/**
	 * Reads one row by the ID that the file list methods collect. Returns null when the row is
	 * absent or on error.
	 */
	@Override
	public FileReference getFileReference(long id) {
		FileReference fr = null;
		ConnectionStatements Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getFilesReference");
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				fr = getFileReferenceRS(rs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (Con != null) Pool.done(Con);
		}
		return fr;
	}
}
