package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.aldenix.db.so.MyPeerDataSO;

/**
 * H2-backed implementation of DataBaseCoreInterface. It reaches one embedded database through a
 * ConnectionPool. The constructor makes sure every table below exists and then builds the Lucene
 * indexer.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

	/**
	 * These are the two message kind codes. They must stay distinct for a stored value to tell a
	 * post from a template.
	 */
	public static int MESSAGE_POST_TYPE = 0;
	public static int MESSAGE_TEMPLATE_TYPE = 1;
	
	private MyPeerDataSO MyData;
	private DataBaseLuceneIndexer Indexer;
	private ConnectionPool Pool;

	// Opens the H2 database under the base directory and creates any missing tables and indexes.
	public DataBaseCoreImplH2(String basedir) throws IOException,SQLException  {
		
		// The database lives inside basedir under the file prefix "h2". For basedir "/srv/ofs" the
		// URL becomes "jdbc:h2:/srv/ofs/h2", which H2 opens in embedded mode.
		String db = basedir + File.separator + "h2";
		String dburl = "jdbc:h2:"+db;
		
		Pool = new ConnectionPool(dburl);
		// The pool hands out a ConnectionStatements wrapper. Its Con field is the plain JDBC
		// connection used for the metadata read and the DDL below.
		ConnectionStatements Con = Pool.getCon();
		
		// This is reassigned for every DDL statement, so each CREATE runs on a new Statement from
		// the same connection.
		Statement s = null;
		
		DatabaseMetaData meta = Con.Con.getMetaData();
		// Null catalog and schema arguments list tables from every schema, so a table with the
		// same name in another schema also counts as present. Only the type TABLE is asked for,
		// which keeps views and system tables out of the list.
		ResultSet res = meta.getTables(null, null, null, new String[] {"TABLE"} );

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
		
		while ( res.next() ) {
			// H2 folds unquoted identifiers to upper case, so the tables created below are
			// reported in upper case and have to be compared in upper case here. Each flag only
			// ever goes from false to true, so the order in which the tables are listed does not
			// matter.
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
		
		// Every block below follows one rule: a table and all of its indexes are created only when
		// the table is missing. An existing table is never altered. A column or index added to one
		// of these statements therefore only reaches databases created after the change, and
		// running the constructor again on the same directory creates nothing.
		if (!filereferencefnd) {
		// If one of these statements throws, the SQLException leaves the constructor. Tables
		// created up to that point stay in place, and on the next start their blocks are skipped,
		// their indexes included.
		s = Con.Con.createStatement();
		// H2 accepts DATETIME as another name for TIMESTAMP. ID here is AUTO_INCREMENT without
		// PRIMARY KEY, so it gets its value from the sequence when an insert leaves it out.
		// FILEREFERENCEIDX11 is what indexes it.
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
		s = Con.Con.createStatement();
		// This index leads with (NETWORKID,UNSIGNEDDIGEST), so lookups on that pair or on
		// NETWORKID alone can use it as well as IDX2.
		s.execute("CREATE INDEX FILEREFERENCEIDX0 ON FILEREFERENCE (NETWORKID,UNSIGNEDDIGEST,FILE,OFFSET,SIZE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX1 ON FILEREFERENCE (UNSIGNEDDIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX2 ON FILEREFERENCE (NETWORKID,UNSIGNEDDIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX3 ON FILEREFERENCE (FILE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX4 ON FILEREFERENCE (USERREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX5 ON FILEREFERENCE (USERREQUESTTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX6 ON FILEREFERENCE (USERREQUESTPRIORITY)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX7 ON FILEREFERENCE (USERREQUESTDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX8 ON FILEREFERENCE (USERREQUESTDISPATCHTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX9 ON FILEREFERENCE (FILEEXISTS)");
		s = Con.Con.createStatement();
		// This index pairs a request flag with its dispatched flag so that both can be filtered in
		// one index lookup. LOCALNETWORKAUTHIDX13, LOCALSUBSCRIBEIDX19 and IDX20, and
		// LOCALPEERIDX19 and IDX20 follow the same pattern.
		s.execute("CREATE INDEX FILEREFERENCEIDX10 ON FILEREFERENCE (USERREQUESTED,USERREQUESTDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILEREFERENCEIDX11 ON FILEREFERENCE (ID)");
		}
		if (!filestatus) {
		s = Con.Con.createStatement();
		// FILESTATUS has no ID column. FILESTATUSIDX0 on FILE and FILESTATUSIDX1 on
		// (NETWORKID,METAFILEDIGEST) are its lookup paths, and none of its indexes is unique, so
		// the schema allows several rows with the same values.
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILESTATUSIDX0 ON FILESTATUS (FILE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILESTATUSIDX1 ON FILESTATUS (NETWORKID,METAFILEDIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILESTATUSIDX2 ON FILESTATUS (NUMBERPARTSPRESENT)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX FILESTATUSIDX3 ON FILESTATUS (NUMBERPARTS)");
		s = Con.Con.createStatement();
		// This index leads with NUMBERPARTS, so queries comparing NUMBERPARTSPRESENT against
		// NUMBERPARTS can be answered from it.
		s.execute("CREATE INDEX FILESTATUSIDX4 ON FILESTATUS (NUMBERPARTS,NUMBERPARTSPRESENT)");
		}
		if (!localnetwork) {
		s = Con.Con.createStatement();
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKIDX0 ON LOCALNETWORK (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKIDX1 ON LOCALNETWORK (PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKIDX2 ON LOCALNETWORK (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKIDX3 ON LOCALNETWORK (NETWORKNUMBER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKIDX4 ON LOCALNETWORK (DIGEST)");
		s = Con.Con.createStatement();
		// This index leads with SEERIDENTIFIER, so lookups by SEERIDENTIFIER alone can use it as
		// well as LOCALNETWORKIDX2.
		s.execute("CREATE INDEX LOCALNETWORKIDX5 ON LOCALNETWORK (SEERIDENTIFIER,NETWORKNUMBER)");
		}
		if (!localnetworkauthorization) {
		s = Con.Con.createStatement();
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX1 ON LOCALNETWORKAUTHORIZATION (NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX7 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX8 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHSDISPATCHEDTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX9 ON LOCALNETWORKAUTHORIZATION (PEERID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX10 ON LOCALNETWORKAUTHORIZATION (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX11 ON LOCALNETWORKAUTHORIZATION (PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX12 ON LOCALNETWORKAUTHORIZATION (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX13 ON LOCALNETWORKAUTHORIZATION (REQUESTAUTHS,REQUESTAUTHSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX14 ON LOCALNETWORKAUTHORIZATION (NETWORKID,PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX15 ON LOCALNETWORKAUTHORIZATION (PEERID,NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX16 ON LOCALNETWORKAUTHORIZATION (NETWORKID,SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		// This three-column index also serves lookups on (NETWORKID) and on
		// (NETWORKID,SEERIDENTIFIER), since those are its leading columns.
		s.execute("CREATE INDEX LOCALNETWORKAUTHIDX17 ON LOCALNETWORKAUTHORIZATION (NETWORKID,SEERIDENTIFIER,SIGNATURENUMBER)");
		}
		if (!localsubscribe) {
		s = Con.Con.createStatement();
		// As in FILEREFERENCE, ID is AUTO_INCREMENT but not a primary key. LOCALSUBSCRIBEIDX16 is
		// its index.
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX0 ON LOCALSUBSCRIBE (LASTNEWFILE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX1 ON LOCALSUBSCRIBE (NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX2 ON LOCALSUBSCRIBE (NUMBEROFFILES)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX3 ON LOCALSUBSCRIBE (NUMBEROFNEWPOSTS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX4 ON LOCALSUBSCRIBE (REQUESTPOSTS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX5 ON LOCALSUBSCRIBE (REQUESTPOSTSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX6 ON LOCALSUBSCRIBE (REQUESTPOSTSDISPATCHEDTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX7 ON LOCALSUBSCRIBE (NUMBEROFNEWSUBS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX8 ON LOCALSUBSCRIBE (REQUESTSUB)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX9 ON LOCALSUBSCRIBE (REQUESTSUBDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX10 ON LOCALSUBSCRIBE (REQUESTSUBDISPATCHEDTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX11 ON LOCALSUBSCRIBE (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX12 ON LOCALSUBSCRIBE (PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX13 ON LOCALSUBSCRIBE (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX14 ON LOCALSUBSCRIBE (SUBSCRIBED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX15 ON LOCALSUBSCRIBE (DIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX16 ON LOCALSUBSCRIBE (ID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX17 ON LOCALSUBSCRIBE (LASTNEWFILE,NETWORKID)");
		s = Con.Con.createStatement();
		// This index starts with the same two columns as LOCALSUBSCRIBEIDX17, then adds
		// NUMBEROFFILES and NUMBEROFNEWPOSTS.
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX18 ON LOCALSUBSCRIBE (LASTNEWFILE,NETWORKID,NUMBEROFFILES,NUMBEROFNEWPOSTS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX19 ON LOCALSUBSCRIBE (REQUESTPOSTS,REQUESTPOSTSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX20 ON LOCALSUBSCRIBE (REQUESTSUB,REQUESTSUBDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX21 ON LOCALSUBSCRIBE (SEERIDENTIFIER,SUBSCRIBED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX22 ON LOCALSUBSCRIBE (NETWORKID,PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX23 ON LOCALSUBSCRIBE (NETWORKID,SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALSUBSCRIBEIDX24 ON LOCALSUBSCRIBE (NETWORKID,LASTNEWSUB)");
		}
		if (!localpeer) {
		s = Con.Con.createStatement();
		// The SIGNEXP, SIGNMOD, ENCEXP and ENCMOD columns are VARBINARY(2096), wider than the
		// VARBINARY(256) used for identities, digests and signatures.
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX0 ON LOCALPEER (IDENTITY)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX1 ON LOCALPEER (LASTNEWNETWORK)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX2 ON LOCALPEER (NUMBEROFNEWNETWORKS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX3 ON LOCALPEER (NUMBEROFNEWPUBLICPOSTS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX4 ON LOCALPEER (LASTNEWPEER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX5 ON LOCALPEER (NUMBEROFNEWPEERS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX6 ON LOCALPEER (REQUESTPUBLICPOSTS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX7 ON LOCALPEER (REQUESTPUBLICPOSTSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX8 ON LOCALPEER (REQUESTPUBLICPOSTSDISPATCHEDTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX9 ON LOCALPEER (REQUESTNETWORKS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX10 ON LOCALPEER (REQUESTNETWORKSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX11 ON LOCALPEER (REQUESTNETWORKSDISPATCHEDTIME)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX12 ON LOCALPEER (PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX13 ON LOCALPEER (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX14 ON LOCALPEER (REQUESTNETWORKSPRIORITY)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX15 ON LOCALPEER (REQUESTPUBLICPOSTSPRIORITY)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX16 ON LOCALPEER (REQUESTPEERS)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX17 ON LOCALPEER (REQUESTPEERSPRIORITY)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX18 ON LOCALPEER (LASTNEWPUBLICPOST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX19 ON LOCALPEER (REQUESTPUBLICPOSTS,REQUESTPUBLICPOSTSDISPATCHED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPEERIDX20 ON LOCALPEER (REQUESTNETWORKS,REQUESTNETWORKSDISPATCHED)");
		}
		if (!postmessage) {
		s = Con.Con.createStatement();
		// ID is the primary key, so it is unique and indexed without a separate CREATE INDEX, and
		// this table gets no other index. The numbered slots REF0-2, BOOL0-9, NUM0-9, DOUBLE0-9
		// and STRING0-7 carry the same names as the slots in POSTTEMPLATE.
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
		s = Con.Con.createStatement();
		// MESSAGETYPE is an INT column, so it holds int codes such as MESSAGE_POST_TYPE and
		// MESSAGE_TEMPLATE_TYPE. LOCALPOSTIDX9 leads with SEERIDENTIFIER, so it also serves
		// lookups on SEERIDENTIFIER alone and on (SEERIDENTIFIER,NETWORKID).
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX0 ON LOCALPOST (DIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX1 ON LOCALPOST (NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX2 ON LOCALPOST (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX3 ON LOCALPOST (POSTNUMBER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX4 ON LOCALPOST (PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX5 ON LOCALPOST (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX6 ON LOCALPOST (POSTNUMBER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX7 ON LOCALPOST (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX8 ON LOCALPOST (FILEREFERENCEDIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX9 ON LOCALPOST (SEERIDENTIFIER,NETWORKID,POSTNUMBER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX10 ON LOCALPOST (NETWORKID,PUSHREQUESTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPOSTIDX11 ON LOCALPOST (NETWORKID,FILEREFERENCEDIGEST)");
		}
		if (!localpublicpost) {
		s = Con.Con.createStatement();
		// In this table the column is spelled PUSHREQUSTED, not PUSHREQUESTED as in the other
		// tables, and LOCALPUBLICPOSTIDX1 uses the same spelling. SQL against LOCALPUBLICPOST has
		// to match it.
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
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX1 ON LOCALPUBLICPOST (PUSHREQUSTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX2 ON LOCALPUBLICPOST (PRIVATEMESSAGE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX3 ON LOCALPUBLICPOST (ENCRYPTED)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX4 ON LOCALPUBLICPOST (LOCALDATE)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX5 ON LOCALPUBLICPOST (DIGEST)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX6 ON LOCALPUBLICPOST (SEERIDENTIFIER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX7 ON LOCALPUBLICPOST (POSTNUMBER)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX LOCALPUBLICPOSTIDX8 ON LOCALPUBLICPOST (SEERIDENTIFIER,POSTNUMBER)");
		}
		if (!mypeerdataso) {
		s = Con.Con.createStatement();
		// This table repeats the LOCALPEER columns under the same names and types. It adds
		// ALWAYSZERO at the front and the PRIVSIGN and PRIVENC columns before RDATE, and it gets
		// no index at all.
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
		// NETWORKAUTHHOLES and POSTHOLES store a FIRSTNUMBER to LASTNUMBER pair per peer and
		// network, while NETWORKHOLES and PUBLICPOSTHOLES store one per peer only. Each row has
		// its own primary-key ID, so the schema does not stop two rows from holding the same pair.
		if (!networkauthholes) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE NETWORKAUTHHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY   ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX0 ON NETWORKAUTHHOLES (PEERID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX1 ON NETWORKAUTHHOLES (NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX2 ON NETWORKAUTHHOLES (PEERID,NETWORKID)");
		s = Con.Con.createStatement();
		// This index holds every column of the table except ID, in the order PEERID, NETWORKID,
		// FIRSTNUMBER, LASTNUMBER.
		s.execute("CREATE INDEX NETWORKAUTHHOLESIDX3 ON NETWORKAUTHHOLES (PEERID,NETWORKID,FIRSTNUMBER,LASTNUMBER)");
		}
		if (!networkholes) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE NETWORKHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY  ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX NETWORKHOLESIDX0 ON NETWORKHOLES (PEERID)");
		s = Con.Con.createStatement();
		// This index leads with PEERID, so it also serves lookups by peer alone, the same as
		// NETWORKHOLESIDX0.
		s.execute("CREATE INDEX NETWORKHOLESIDX1 ON NETWORKHOLES (PEERID,FIRSTNUMBER,LASTNUMBER)");
		}
		if (!postholes) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE POSTHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY  ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX POSTHOLESIDX0 ON POSTHOLES (PEERID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX POSTHOLESIDX1 ON POSTHOLES (NETWORKID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX POSTHOLESIDX2 ON POSTHOLES (PEERID,NETWORKID)");
		}
		if (!publicpostholes) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE PUBLICPOSTHOLES ("+
					"ID                               BIGINT AUTO_INCREMENT PRIMARY KEY   ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"FIRSTNUMBER                      BIGINT        ,"+
					"LASTNUMBER                       BIGINT        )");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX PUBLICPOSTHOLESIDX0 ON PUBLICPOSTHOLES (PEERID)");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX PUBLICPOSTHOLESIDX1 ON PUBLICPOSTHOLES (PEERID,FIRSTNUMBER,LASTNUMBER)");
		}
		// PEERHASFILE has no key column. The index on (PEERID, NETWORKID, DIGEST) is not unique,
		// so the schema allows several rows for the same triple.
		if (!peerhasfile) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE PEERHASFILE ("+
					"PEERHASFILEB                     BOOLEAN       ,"+
					"PEERID                           VARBINARY(256)    ,"+
					"NETWORKID                        VARBINARY(256)    ,"+
					"DIGEST                           VARBINARY(256)    ,"+
					"LASTMESSAGE                      BIGINT        )");
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX PEERHASFILEIDX0 ON PEERHASFILE (PEERID, NETWORKID, DIGEST)");
		s = Con.Con.createStatement();
		// This index leads with (NETWORKID, DIGEST) to serve lookups that do not name a peer.
		s.execute("CREATE INDEX PEERHASFILEIDX1 ON PEERHASFILE (NETWORKID, DIGEST)");
		}
		if (!posttemplate) {
		s = Con.Con.createStatement();
		// The slot names match POSTMESSAGE, but every slot here is VARCHAR(1024), whatever the
		// type of the POSTMESSAGE column with the same name. REF0-2 are text here, while
		// POSTMESSAGE holds them as VARBINARY(256).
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
		s = Con.Con.createStatement();
		// SEARCHQUERY has to exist before SEARCHTERMS, ORTRUEBOOLS, ANDTRUEBOOLS, LESSTHAN,
		// GREATERTHAN, DLESSTHAN and DGREATERTHAN, because each of them declares a foreign key on
		// SEARCHQUERY(ID). If this block is moved below any of them, that table's CREATE TABLE
		// fails on a fresh database.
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
		// Apart from its primary key, SEARCHQUERY is indexed only on NETWORK. The child tables
		// carry no index of their own on SEARCHID.
		s = Con.Con.createStatement();
		s.execute("CREATE INDEX SEARCHQUERYIDX0 ON SEARCHQUERY (NETWORK)");
		}
		if (!searchterms) {
		s = Con.Con.createStatement();
		// The foreign key keeps the default action. A SEARCHQUERY row therefore cannot be deleted
		// while rows here, or in the six other child tables, still point at its ID, so the
		// children must be deleted first. An insert whose SEARCHID names no query is rejected,
		// while a null SEARCHID passes the check.
		s.execute("CREATE TABLE SEARCHTERMS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"SEARCHSTRING                        VARCHAR(4096)  ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!ortruebools) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE ORTRUEBOOLS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!andtruebools) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE ANDTRUEBOOLS ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!lessthan) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE LESSTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            BIGINT         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!greaterthan) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE GREATERTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            BIGINT         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!dlessthan) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE DLESSTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            DOUBLE         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		if (!dgreaterthan) {
		s = Con.Con.createStatement();
		s.execute("CREATE TABLE DGREATERTHAN ("+
					"SEARCHID                            BIGINT         ,"+
					"TEMPLATESTRING                      VARCHAR(1024)   ,"+
					"NUMVALUE                            DOUBLE         ,"+
					"FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID)  )");
		}
		// This gives the borrowed connection back to the pool. The metadata read and every CREATE
		// above ran on this one connection.
		Pool.done(Con);
		
		// The indexer is built only after the schema exists and the connection is back in the
		// pool. It is handed this object while the Indexer field is still null, so anything it
		// calls back on this object during its own construction sees that field unset.
		Indexer = new DataBaseLuceneIndexer(basedir, this);

	}
}
