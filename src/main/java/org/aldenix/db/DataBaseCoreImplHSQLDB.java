/*
 * Opens or creates an on-disk HSQLDB database under a base directory and brings its schema up to
 * the set of tables this class expects. The constructor builds a connection pool from the file URL
 * and borrows one connection. On it, it applies cache and result-memory settings, lists the user
 * tables already present through JDBC metadata, and runs CREATE TABLE and CREATE INDEX for each
 * table the scan did not find. Presence is judged per table by name only, so a table that exists
 * is left exactly as it is, columns and indexes included. The connection goes back to the pool
 * before the optional indexer is built, and that indexer is built only if every statement
 * succeeded and noindex is false.
 */
package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.aldenix.db.so.MyPeerDataSO;

/**
 * Implements DataBaseCoreInterface; the constructor sets Pool and, unless noindex is true,
 * Indexer.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

    /**
     * Static codes 0 and 1, one per message kind; being static rather than per object, they are
     * shared by every user of the class. LOCALPOST has an INT MESSAGETYPE column that can store
     * such a code.
     */
    public static int MESSAGE_POST_TYPE = 0;
    public static int MESSAGE_TEMPLATE_TYPE = 1;
    /**
     * A static value of 10000 shared by every user of the class; it is separate from the CACHE
     * ROWS value of the same size set in the constructor, so changing one does not change the
     * other.
     */
    public static int LIMIT_ALL_QUERIES = 10000;

    private MyPeerDataSO MyData;

    /**
     * Stays null when the constructor is called with noindex true.
     */
    private DataBaseLuceneIndexer Indexer;

    /**
     * Created once per object from the database file URL; the constructor takes its one connection
     * from it and hands it back through done.
     */
    private ConnectionPoolHSQLDB Pool;

    /**
     * basedir holds the database files under the hsqldb prefix and is also passed to the indexer.
     * A SQLException from any setting or DDL statement reaches the caller after the connection has
     * been returned, and tables made by earlier statements are not removed by this code. Because a
     * table found by the scan is skipped whole, a failure between a CREATE TABLE and its CREATE
     * INDEX statements leaves that table without the later indexes, even on the next start.
     */
    public DataBaseCoreImplHSQLDB(String basedir,boolean noindex)throws IOException,SQLException{

	// For basedir "/data" on a system whose separator is "/", db is "/data/hsqldb".
	String db = basedir + File.separator + "hsqldb";
	// The file: form gives an on-disk database whose files share the db path as their prefix, so
	// the example above yields "jdbc:hsqldb:file:/data/hsqldb"; passing the same basedir on a
	// later start reopens the same data.
	String dburl="jdbc:hsqldb:file:" + db;
	Pool = new ConnectionPoolHSQLDB(dburl);
	// This one connection runs all the settings and DDL below. It goes back to the pool through
	// Pool.done once the last CREATE has run or a statement has failed.
	Connection Con = Pool.getCon();
	try {

	// Must run before the CREATE TABLE statements: it sets the type only for tables created
	// afterwards, so every CREATE below, none of which names a type, makes a CACHED table, kept on
	// disk with only part of its rows in memory. Tables from earlier runs keep whatever type they
	// already have.
	Statement s = Con.createStatement();
	s.execute( "SET DATABASE DEFAULT TABLE TYPE CACHED" );

	s = Con.createStatement();
	// With the next statement, bounds the memory cache used by CACHED tables: this one sets its
	// size, which HSQLDB counts in kilobytes, so about 2000 KB, and the next sets a limit of 10000
	// rows; the two values are separate limits on the same cache.
	s.execute( "SET FILES CACHE SIZE 2000" );
	s = Con.createStatement();
	s.execute( "SET FILES CACHE ROWS 10000" );

	s = Con.createStatement();
	// A session setting, so it affects only the session of this connection, not the database as a
	// whole: result sets with more than 5000 rows are held on disk instead of in memory.
	s.execute( "SET SESSION RESULT MEMORY ROWS 5000" );

	DatabaseMetaData meta = Con.getMetaData();
	String[] types = {"TABLE"};
	// Null catalog, schema and name pattern, with the single type TABLE, list every ordinary table
	// in every schema; system tables and views carry other type names and are left out. HSQLDB
	// stores unquoted identifiers in upper case, which is why the names below are compared in
	// upper case.
	ResultSet res = meta.getTables(null, null, null, types);
	    
	// Each flag starts false and is set only when the scan finds the table of that name; any flag
	// still false after the scan triggers the creation block of the same name below.
	boolean filereferencefnd = false;
	boolean filestatus = false;
	boolean localnetwork = false;
	boolean localnetworkauthorization = false;
	boolean localpeer = false;
	boolean postmessage = false;
	boolean localpost = false;
	boolean localpublicpost = false;
	boolean mypeerdataso = false;
	boolean networkauthholes = false;
	boolean networkholes = false;
	boolean postholes = false;
	boolean publicpostholes = false;
	boolean peerhasfile = false;
	boolean posttemplate = false;
	boolean searchquery = false;
	boolean searchterms = false;
	boolean ortruebools = false;
	boolean andtruebools = false;
	boolean lessthan = false;
	boolean greaterthan = false;
	boolean dlessthan = false;
	boolean dgreaterthan = false;

	// Note which tables already exist; the missing ones are created below.
	while (res.next()) {

	    // Comparisons are exact and case sensitive, and the schema is not checked, so a table of
	    // the same name in any schema counts as present and its block is skipped.
	    String tn = res.getString("TABLE_NAME");

	    if ("FILEREFERENCE".equals(tn)) filereferencefnd = true;
	    if ("FILESTATUS".equals(tn)) filestatus = true;
	    if ("LOCALNETWORK".equals(tn)) localnetwork = true;
	    if ("LOCALNETWORKAUTHORIZATION".equals(tn)) localnetworkauthorization = true;
	    if ("LOCALPEER".equals(tn)) localpeer = true;
	    if ("POSTMESSAGE".equals(tn)) postmessage = true;
	    if ("LOCALPOST".equals(tn)) localpost = true;
	    if ("LOCALPUBLICPOST".equals(tn)) localpublicpost = true;
	    if ("MYPEERDATASO".equals(tn)) mypeerdataso = true;
	    if ("NETWORKAUTHHOLES".equals(tn)) networkauthholes = true;
	    if ("NETWORKHOLES".equals(tn)) networkholes = true;
	    if ("POSTHOLES".equals(tn)) postholes = true;
	    if ("PUBLICPOSTHOLES".equals(tn)) publicpostholes = true;
	    if ("PEERHASFILE".equals(tn)) peerhasfile = true;
	    if ("POSTTEMPLATE".equals(tn)) posttemplate = true;
	    if ("SEARCHQUERY".equals(tn)) searchquery = true;
	    if ("SEARCHTERMS".equals(tn)) searchterms = true;
	    if ("ORTRUEBOOLS".equals(tn)) ortruebools = true;
	    if ("ANDTRUEBOOLS".equals(tn)) andtruebools = true;
	    if ("LESSTHAN".equals(tn)) lessthan = true;
	    if ("GREATERTHAN".equals(tn)) greaterthan = true;
	    if ("DLESSTHAN".equals(tn)) dlessthan = true;
	    if ("DGREATERTHAN".equals(tn)) dgreaterthan = true;

	}
	// Closed before the DDL starts; the metadata result is not needed once the flags are set.
	res.close();

	// FILEREFERENCE and its four indexes. IDX0, on NETWORKID, UNSIGNEDDIGEST, FILE, OFFSET and
	// SIZE, serves lookups that fix its leading columns in order, for example NETWORKID alone or
	// NETWORKID with UNSIGNEDDIGEST. A lookup by UNSIGNEDDIGEST alone does not start with its
	// first column, and that is the case IDX1 on UNSIGNEDDIGEST covers.
	if (!filereferencefnd) {

	    // Each statement runs as soon as execute is called, with no batching, so an error stops at
	    // the failing statement with every earlier one already applied.
	    s = Con.createStatement();
	    // Each column fragment after the first begins with a comma, so the first fragment must
	    // not; the padding spaces only keep tokens apart. Reordering or removing the first column
	    // means moving that comma too.
	    s.execute( "" +
		       "CREATE TABLE FILEREFERENCE (" +
		       " USERREQUESTED           BOOLEAN       " +
		       ",USERREQUESTTIME         DATETIME     " +
		       ",USERREQUESTPRIORITY     BIGINT        " +
		       ",USERREQUESTDISPATCHED   BOOLEAN       " +
		       ",USERREQUESTDISPATCHTIME DATETIME     " +
		       ",FILEEXISTS              BOOLEAN       " +
		       ",LOCALDATE               DATETIME     " +
		       ",NETWORKID               VARBINARY(256)    " +
		       ",UNSIGNEDDIGEST          VARBINARY(256)    " +
		       ",FILE                    VARCHAR(1024) " +
		       ",OFFSET                  BIGINT        " +
		       ",SIZE                    BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILEREFERENCEIDX0 ON FILEREFERENCE (" +
		       "NETWORKID,UNSIGNEDDIGEST,FILE,OFFSET,SIZE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILEREFERENCEIDX1 ON FILEREFERENCE (" +
		       "UNSIGNEDDIGEST)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILEREFERENCEIDX2 ON FILEREFERENCE (" +
		       "NETWORKID,UNSIGNEDDIGEST)" );

	    // FILE gets its own index because it is the third column of IDX0 and cannot be reached
	    // through IDX0 without NETWORKID and UNSIGNEDDIGEST.
	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILEREFERENCEIDX3 ON FILEREFERENCE (" +
		       "FILE)" );

	}

	// FILESTATUS is indexed by FILE alone and by the pair NETWORKID, METAFILEDIGEST; a lookup by
	// METAFILEDIGEST without NETWORKID cannot use the second index as a prefix.
	if (!filestatus) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE FILESTATUS (" +
		       "            NETWORKID             VARBINARY(256)    " +
		       ",FILE                  VARCHAR(1024) " +
		       ",METAFILEDIGEST        VARBINARY(256)    " +
		       ",METAFILESIZE          BIGINT        " +
		       ",COMPLETEDIGEST        VARBINARY(256)    " +
		       ",PEERID                VARBINARY(256)    " +
		       ",TOTALFILESIZE         BIGINT        " +
		       ",MASTERPOST            VARBINARY(256)    " +
		       ",PRIORITY              BIGINT        " +
		       ",NUMBERPARTS           BIGINT        " +
		       ",NUMBERPENDING         BIGINT        " +
		       ",NUMBERPARTSPRESENT    BIGINT        " +
		       ",PIECEPOSTSFOUND       BIGINT        " +
		       ",CORRUPTED             BOOLEAN       " +
		       ",RDATE                 DATETIME      " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILESTATUSIDX0 ON FILESTATUS (" +
		       "FILE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX FILESTATUSIDX1 ON FILESTATUS (" +
		       "NETWORKID,METAFILEDIGEST)" );

	}

	// LOCALNETWORK with five single-column indexes. Each index name carries its table prefix
	// because HSQLDB index names must be unique within a schema, so a new index anywhere here
	// needs a name no other table uses.
	if (!localnetwork) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LOCALNETWORK (" +
		       "      LOCALDATE         DATETIME     " +
		       ",PUSHREQUESTED     BOOLEAN       " +
		       ",RECEIVEDFROMPEER  VARBINARY(256)    " +
		       ",CREATOR           VARCHAR(1024)  " +
		       ",AUTHORIZED        BOOLEAN       " +
		       ",AUTHORIZATION     INT           " +
		       ",TITLE             VARCHAR(1024) " +
		       ",DESCRIPTION       VARCHAR(4096) " +
		       ",NETWORKNUMBER     BIGINT        " +
		       ",DIGEST            VARBINARY(256)    " +
		       ",SEERIDENTIFIER    VARBINARY(256)    " +
		       ",SIGNATURE         VARBINARY(256)    " +
		       ",RDATE             DATETIME          " +
		       ",PEERRANK          INT               " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKIDX0 ON LOCALNETWORK (" +
		       "LOCALDATE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKIDX1 ON LOCALNETWORK (" +
		       "PUSHREQUESTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKIDX2 ON LOCALNETWORK (" +
		       "SEERIDENTIFIER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKIDX3 ON LOCALNETWORK (" +
		       "NETWORKNUMBER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKIDX4 ON LOCALNETWORK (" +
		       "DIGEST)" );

	}

	// LOCALNETWORKAUTHORIZATION and thirteen single-column indexes, IDX0 through IDX12. Every
	// index is maintained on each insert and on each update of its column, so one more index here
	// adds work to every write on this table.
	if (!localnetworkauthorization) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LOCALNETWORKAUTHORIZATION (" +
		       "    LOCALDATE                    DATETIME     " +
		       ",MARKEDBAD                    BOOLEAN       " +
		       ",MARKEDMADDATE                DATETIME     " +
		       ",NUMBEROFNEWPOSTS             BIGINT        " +
		       ",LASTNEWPOST                  DATETIME     " +
		       ",REQUESTPOSTS                 BOOLEAN       " +
		       ",REQUESTPOSTSTIME             DATETIME     " +
		       ",REQUESTPOSTSPRIORITY         BIGINT        " +
		       ",REQUESTPOSTSDISPATCHED       BOOLEAN       " +
		       ",REQUESTPOSTSDISPATCHEDTIME   DATETIME     " +
		       ",LASTPOSTNUMBER               BIGINT        " +
		       ",NUMBEROFNEWAUTHS             BIGINT        " +
		       ",LASTNEWAUTHS                 DATETIME     " +
		       ",REQUESTAUTHS                 BOOLEAN       " +
		       ",REQUESTAUTHSTIME             DATETIME     " +
		       ",REQUESTAUTHSPRIORITY         BIGINT        " +
		       ",REQUESTAUTHSDISPATCHED       BOOLEAN       " +
		       ",REQUESTAUTHSDISPATCHEDTIME   DATETIME     " +
		       ",LASTNETWORKAUTHNUMBER        BIGINT        " +
		       ",NUMBEROFFILES                BIGINT        " +
		       ",LASTNEWFILE                  DATETIME     " +
		       ",PEERRANK                     BIGINT        " +
		       ",PUSHREQUESTED                BOOLEAN       " +
		       ",RECEIVEDFROMPEER             VARBINARY(256)    " +
		       ",NETWORKTITLE                 VARCHAR(1024) " +
		       ",PEERNICKSIG                  VARCHAR(1024) " +
		       ",SIGNERNICKSIG                VARCHAR(1024) " +
		       ",PEERID                       VARBINARY(256)    " +
		       ",NETWORKID                    VARBINARY(256)    " +
		       ",SIGNATURENUMBER              BIGINT        " +
		       ",SIGNAUTHORITY                INT           " +
		       ",DIGEST                       VARBINARY(256)    " +
		       ",SEERIDENTIFIER               VARBINARY(256)    " +
		       ",SIGNATURE                    VARBINARY(256)    " +
		       ",RDATE                        DATETIME          " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX0 ON LOCALNETWORKAUTHORIZATION (" +
		       "LASTNEWFILE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX1 ON LOCALNETWORKAUTHORIZATION (" +
		       "NETWORKID)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX2 ON LOCALNETWORKAUTHORIZATION (" +
		       "NUMBEROFFILES)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX3 ON LOCALNETWORKAUTHORIZATION (" +
		       "NUMBEROFNEWPOSTS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX4 ON LOCALNETWORKAUTHORIZATION (" +
		       "REQUESTPOSTS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX5 ON LOCALNETWORKAUTHORIZATION (" +
		       "REQUESTPOSTSDISPATCHED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX6 ON LOCALNETWORKAUTHORIZATION (" +
		       "REQUESTPOSTSDISPATCHEDTIME)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX7 ON LOCALNETWORKAUTHORIZATION (" +
		       "REQUESTAUTHSDISPATCHED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX8 ON LOCALNETWORKAUTHORIZATION (" +
		       "REQUESTAUTHSDISPATCHEDTIME)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX9 ON LOCALNETWORKAUTHORIZATION (" +
		       "PEERID)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX10 ON LOCALNETWORKAUTHORIZATION (" +
		       "LOCALDATE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX11 ON LOCALNETWORKAUTHORIZATION (" +
		       "PUSHREQUESTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALNETWORKAUTHIDX12 ON LOCALNETWORKAUTHORIZATION (" +
		       "SEERIDENTIFIER)" );

	}

	// LOCALPEER with eighteen single-column indexes, IDX0 through IDX17. Its whole column list, in
	// the same order and with the same types, reappears inside MYPEERDATASO, so a column added
	// here needs the same change there for the two to stay alike.
	if (!localpeer) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LOCALPEER (" +
		       "                        LOCALDATE                        DATETIME     " +
		       ",CONNECTIONATTEMPTS               BIGINT        " +
		       ",SUCCESSFULCONNECTIONATTEMPTS     BIGINT        " +
		       ",LASTCONNECTIONTIME               DATETIME     " +
		       ",REQUESTS                         BIGINT        " +
		       ",SUCCESSFULREQUESTS               BIGINT        " +
		       ",LASTSUCCESSREQUEST               DATETIME     " +
		       ",NUMBEROFNEWPEERS                 BIGINT        " +
		       ",LASTNEWPEER                      DATETIME     " +
		       ",REQUESTPEERS                     BOOLEAN       " +
		       ",REQUESTPEERSTIME                 DATETIME     " +
		       ",REQUESTPEERSPRIORITY             BIGINT        " +
		       ",NUMBEROFNEWNETWORKS              BIGINT        " +
		       ",LASTNEWNETWORK                   DATETIME     " +
		       ",REQUESTNETWORKS                  BOOLEAN       " +
		       ",REQUESTNETWORKSTIME              DATETIME     " +
		       ",REQUESTNETWORKSPRIORITY          BIGINT        " +
		       ",REQUESTNETWORKSDISPATCHED        BOOLEAN       " +
		       ",REQUESTNETWORKSDISPATCHEDTIME    DATETIME     " +
		       ",NUMBEROFNEWPUBLICPOSTS           BIGINT        " +
		       ",LASTNEWPUBLICPOST                DATETIME     " +
		       ",REQUESTPUBLICPOSTS               BOOLEAN       " +
		       ",REQUESTPUBLICPOSTSTIME           DATETIME     " +
		       ",REQUESTPUBLICPOSTSPRIORITY       BIGINT        " +
		       ",REQUESTPUBLICPOSTSDISPATCHED     BOOLEAN       " +
		       ",REQUESTPUBLICPOSTSDISPATCHEDTIME DATETIME     " +
		       ",LASTPUBLICPOSTNUMBER             BIGINT        " +
		       ",LASTNETWORKNUMBER                BIGINT        " +
		       ",PUSHREQUESTED                    BOOLEAN       " +
		       ",RECEIVEDFROMPEER                 VARBINARY(256)    " +
		       ",IDENTITY                         VARBINARY(256)    " +
		       ",SIGNEXP                          VARBINARY(2096)       " +
		       ",SIGNMOD                          VARBINARY(2096)       " +
		       ",ENCEXP                           VARBINARY(2096)       " +
		       ",ENCMOD                           VARBINARY(2096)       " +
		       ",DIGEST                           VARBINARY(256)    " +
		       ",SEERIDENTIFIER                   VARBINARY(256)    " +
		       ",SIGNATURE                        VARBINARY(256)    " +
		       ",LOCATION                         VARCHAR(4096) " +
		       ",UPDATECOUNT                      BIGINT        " +
		       ",NICKNAME                         VARCHAR(1024)  " +
		       ",INTRODUCTION                     VARCHAR(4096)  " +
		       ",RDATE                            DATETIME       " +
		       ",RANK                             INT            " +
		       ")" );


	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX0 ON LOCALPEER (" +
		       "IDENTITY)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX1 ON LOCALPEER (" +
		       "LASTNEWNETWORK)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX2 ON LOCALPEER (" +
		       "NUMBEROFNEWNETWORKS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX3 ON LOCALPEER (" +
		       "NUMBEROFNEWPUBLICPOSTS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX4 ON LOCALPEER (" +
		       "LASTNEWPEER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX5 ON LOCALPEER (" +
		       "NUMBEROFNEWPEERS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX6 ON LOCALPEER (" +
		       "REQUESTPUBLICPOSTS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX7 ON LOCALPEER (" +
		       "REQUESTPUBLICPOSTSDISPATCHED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX8 ON LOCALPEER (" +
		       "REQUESTPUBLICPOSTSDISPATCHEDTIME)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX9 ON LOCALPEER (" +
		       "REQUESTNETWORKS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX10 ON LOCALPEER (" +
		       "REQUESTNETWORKSDISPATCHED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX11 ON LOCALPEER (" +
		       "REQUESTNETWORKSDISPATCHEDTIME)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX12 ON LOCALPEER (" +
		       "PUSHREQUESTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX13 ON LOCALPEER (" +
		       "LOCALDATE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX14 ON LOCALPEER (" +
		       "REQUESTNETWORKSPRIORITY)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX15 ON LOCALPEER (" +
		       "REQUESTPUBLICPOSTSPRIORITY)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX16 ON LOCALPEER (" +
		       "REQUESTPEERS)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPEERIDX17 ON LOCALPEER (" +
		       "REQUESTPEERSPRIORITY)" );

	}

	// POSTMESSAGE gets no secondary index. Its generic slots are REF0 to REF2, BOOL0 to BOOL9,
	// NUM0 to NUM9, DOUBLE0 to DOUBLE9 and STRING0 to STRING7, and POSTTEMPLATE declares a
	// VARCHAR(1024) column under each of those names.
	if (!postmessage) {

	    s = Con.createStatement();
	    // GENERATED BY DEFAULT means an INSERT that omits ID gets the next value, 1, 2, 3 and so
	    // on, while an INSERT may still supply ID itself; UNIQUE makes a repeated ID fail. The
	    // holes tables, POSTTEMPLATE and SEARCHQUERY declare their ID the same way.
	    s.execute( "" +
		       "CREATE TABLE POSTMESSAGE (" +
		       "                      ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1) " +
		       ",REF0                             VARBINARY(256)    " +
		       ",REF1                             VARBINARY(256)    " +
		       ",REF2                             VARBINARY(256)    " +
		       ",USETEMPLATE                      VARBINARY(256)    " +
		       ",BOOL0                            BOOLEAN       " +
		       ",BOOL1                            BOOLEAN       " +
		       ",BOOL2                            BOOLEAN       " +
		       ",BOOL3                            BOOLEAN       " +
		       ",BOOL4                            BOOLEAN       " +
		       ",BOOL5                            BOOLEAN       " +
		       ",BOOL6                            BOOLEAN       " +
		       ",BOOL7                            BOOLEAN       " +
		       ",BOOL8                            BOOLEAN       " +
		       ",BOOL9                            BOOLEAN       " +
		       ",NUM0                             BIGINT        " +
		       ",NUM1                             BIGINT        " +
		       ",NUM2                             BIGINT        " +
		       ",NUM3                             BIGINT        " +
		       ",NUM4                             BIGINT        " +
		       ",NUM5                             BIGINT        " +
		       ",NUM6                             BIGINT        " +
		       ",NUM7                             BIGINT        " +
		       ",NUM8                             BIGINT        " +
		       ",NUM9                             BIGINT        " +
		       ",DOUBLE0                          DOUBLE        " +
		       ",DOUBLE1                          DOUBLE        " +
		       ",DOUBLE2                          DOUBLE        " +
		       ",DOUBLE3                          DOUBLE        " +
		       ",DOUBLE4                          DOUBLE        " +
		       ",DOUBLE5                          DOUBLE        " +
		       ",DOUBLE6                          DOUBLE        " +
		       ",DOUBLE7                          DOUBLE        " +
		       ",DOUBLE8                          DOUBLE        " +
		       ",DOUBLE9                          DOUBLE        " +
		       ",STRING0                          VARCHAR(4096) " +
		       ",STRING1                          VARCHAR(4096) " +
		       ",STRING2                          VARCHAR(4096) " +
		       ",STRING3                          VARCHAR(4096) " +
		       ",STRING4                          VARCHAR(4096) " +
		       ",STRING5                          VARCHAR(4096) " +
		       ",STRING6                          VARCHAR(4096) " +
		       ",STRING7                          VARCHAR(4096) " +
		       ",SUBJECT                          VARCHAR(4096) " +
		       ",FILENAME                         VARCHAR(1024) " +
		       ",COMMENT                          VARCHAR(8192) " +
		       ")" );

	}

	// LOCALPOST and nine single-column indexes, IDX0 through IDX8; FILEREFERENCEDIGEST is
	// reachable through IDX8.
	if (!localpost) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LOCALPOST (" +
		       "                        LOCALDATE                        DATETIME     " +
		       ",CREATOR                          VARCHAR(1024)  " +
		       ",PUSHREQUESTED                    BOOLEAN       " +
		       ",RECEIVEDFROMPEER                 VARBINARY(256)    " +
		       ",PEERRANK                         BIGINT        " +
		       ",LOCALFILE                        VARCHAR(1024) " +
		       ",NETWORKID                        VARBINARY(256)    " +
		       ",MESSAGETYPE                      INT           " +
		       ",MESSAGEID                        BIGINT        " +
		       ",FILEREFERENCEDIGEST              VARBINARY(256)    " +
		       ",POSTERHASFILE                    BOOLEAN       " +
		       ",POSTNUMBER                       BIGINT        " +
		       ",DIGEST                           VARBINARY(256)    " +
		       ",SEERIDENTIFIER                   VARBINARY(256)    " +
		       ",SIGNATURE                        VARBINARY(256)    " +
		       ",RDATE                            DATETIME          " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX0 ON LOCALPOST (" +
		       "DIGEST)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX1 ON LOCALPOST (" +
		       "NETWORKID)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX2 ON LOCALPOST (" +
		       "SEERIDENTIFIER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX3 ON LOCALPOST (" +
		       "POSTNUMBER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX4 ON LOCALPOST (" +
		       "PUSHREQUESTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX5 ON LOCALPOST (" +
		       "SEERIDENTIFIER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX6 ON LOCALPOST (" +
		       "POSTNUMBER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX7 ON LOCALPOST (" +
		       "LOCALDATE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPOSTIDX8 ON LOCALPOST (" +
		       "FILEREFERENCEDIGEST)" );

	}

	// LOCALPUBLICPOST declares its push column as PUSHREQUSTED, the spelling IDX1 below uses; any
	// SQL against this table has to use that exact name, which differs from the PUSHREQUESTED
	// columns of the other tables.
	if (!localpublicpost) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LOCALPUBLICPOST (" +
		       "                    LOCALDATE                        DATETIME       " +
		       ",PRIVATEMESSAGE                   BOOLEAN         " +
		       ",DECODEDMESSAGE                   VARCHAR(8192)   " +
		       ",PUSHREQUSTED                     BOOLEAN         " +
		       ",RECEIVEDFROMPEER                 VARBINARY(256)      " +
		       ",CREATOR                          VARCHAR(1024)    " +
		       ",TOPEER                           VARCHAR(1024)    " +
		       ",NETWORKTITLE                     VARCHAR(1024)   " +
		       ",NETWORKID                        VARBINARY(256)      " +
		       ",ENCMESSAGE                       VARBINARY(8192) " +
		       ",ENCRYPTED                        BOOLEAN         " +
		       ",POSTNUMBER                       BIGINT          " +
		       ",DIGEST                           VARBINARY(256)      " +
		       ",SEERIDENTIFIER                   VARBINARY(256)      " +
		       ",SIGNATURE                        VARBINARY(256)      " +
		       ",RDATE                            DATETIME            " +
		       ",PEERRANK                         INT                 " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX1 ON LOCALPUBLICPOST (" +
		       "PUSHREQUSTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX2 ON LOCALPUBLICPOST (" +
		       "PRIVATEMESSAGE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX3 ON LOCALPUBLICPOST (" +
		       "ENCRYPTED)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX4 ON LOCALPUBLICPOST (" +
		       "LOCALDATE)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX5 ON LOCALPUBLICPOST (" +
		       "DIGEST)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX6 ON LOCALPUBLICPOST (" +
		       "SEERIDENTIFIER)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX LOCALPUBLICPOSTIDX7 ON LOCALPUBLICPOST (" +
		       "POSTNUMBER)" );

	}

	// MYPEERDATASO gets no index. Its columns are ALWAYSZERO first, then every LOCALPEER column in
	// the same order and type. Sixteen PRIV columns, eight PRIVSIGN and eight PRIVENC, sit between
	// INTRODUCTION and RDATE.
	if (!mypeerdataso) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE MYPEERDATASO (" +
		       "                     ALWAYSZERO                       BIGINT        " +
		       ",LOCALDATE                        DATETIME     " +
		       ",CONNECTIONATTEMPTS               BIGINT        " +
		       ",SUCCESSFULCONNECTIONATTEMPTS     BIGINT        " +
		       ",LASTCONNECTIONTIME               DATETIME     " +
		       ",REQUESTS                         BIGINT        " +
		       ",SUCCESSFULREQUESTS               BIGINT        " +
		       ",LASTSUCCESSREQUEST               DATETIME     " +
		       ",NUMBEROFNEWPEERS                 BIGINT        " +
		       ",LASTNEWPEER                      DATETIME     " +
		       ",REQUESTPEERS                     BOOLEAN       " +
		       ",REQUESTPEERSTIME                 DATETIME     " +
		       ",REQUESTPEERSPRIORITY             BIGINT        " +
		       ",NUMBEROFNEWNETWORKS              BIGINT        " +
		       ",LASTNEWNETWORK                   DATETIME     " +
		       ",REQUESTNETWORKS                  BOOLEAN       " +
		       ",REQUESTNETWORKSTIME              DATETIME     " +
		       ",REQUESTNETWORKSPRIORITY          BIGINT        " +
		       ",REQUESTNETWORKSDISPATCHED        BOOLEAN       " +
		       ",REQUESTNETWORKSDISPATCHEDTIME    DATETIME     " +
		       ",NUMBEROFNEWPUBLICPOSTS           BIGINT        " +
		       ",LASTNEWPUBLICPOST                DATETIME     " +
		       ",REQUESTPUBLICPOSTS               BOOLEAN       " +
		       ",REQUESTPUBLICPOSTSTIME           DATETIME     " +
		       ",REQUESTPUBLICPOSTSPRIORITY       BIGINT        " +
		       ",REQUESTPUBLICPOSTSDISPATCHED     BOOLEAN       " +
		       ",REQUESTPUBLICPOSTSDISPATCHEDTIME DATETIME     " +
		       ",LASTPUBLICPOSTNUMBER             BIGINT        " +
		       ",LASTNETWORKNUMBER                BIGINT        " +
		       ",PUSHREQUESTED                    BOOLEAN       " +
		       ",RECEIVEDFROMPEER                 VARBINARY(256)    " +
		       ",IDENTITY                         VARBINARY(256)    " +
		       ",SIGNEXP                          VARBINARY(2096)       " +
		       ",SIGNMOD                          VARBINARY(2096)       " +
		       ",ENCEXP                           VARBINARY(2096)       " +
		       ",ENCMOD                           VARBINARY(2096)       " +
		       ",DIGEST                           VARBINARY(256)    " +
		       ",SEERIDENTIFIER                   VARBINARY(256)    " +
		       ",SIGNATURE                        VARBINARY(256)    " +
		       ",LOCATION                         VARCHAR(4096) " +
		       ",UPDATECOUNT                      BIGINT        " +
		       ",NICKNAME                         VARCHAR(1024)  " +
		       ",INTRODUCTION                     VARCHAR(4096) " +
		       ",PRIVSIGNDP                       VARBINARY(2096)       " +
		       ",PRIVSIGNDQ                       VARBINARY(2096)       " +
		       ",PRIVSIGNEXPONENT                 VARBINARY(2096)       " +
		       ",PRIVSIGNMODULUS                  VARBINARY(2096)       " +
		       ",PRIVSIGNP                        VARBINARY(2096)       " +
		       ",PRIVSIGNPUBLICEXPONENT           VARBINARY(2096)       " +
		       ",PRIVSIGNQ                        VARBINARY(2096)       " +
		       ",PRIVSIGNQINV                     VARBINARY(2096)       " +
		       ",PRIVENCDP                        VARBINARY(2096)       " +
		       ",PRIVENCDQ                        VARBINARY(2096)       " +
		       ",PRIVENCEXPONENT                  VARBINARY(2096)       " +
		       ",PRIVENCMODULUS                   VARBINARY(2096)       " +
		       ",PRIVENCP                         VARBINARY(2096)       " +
		       ",PRIVENCPUBLICEXPONENT            VARBINARY(2096)       " +
		       ",PRIVENCQ                         VARBINARY(2096)       " +
		       ",PRIVENCQINV                      VARBINARY(2096)       " +
		       ",RDATE                            DATETIME              " +
		       ",RANK                             INT                   " +
		       ")" );

	}

	// NETWORKAUTHHOLES stores PEERID, NETWORKID and a FIRSTNUMBER, LASTNUMBER pair with a
	// generated ID; PEERID and NETWORKID are indexed separately, and there is no combined index on
	// the two.
	if (!networkauthholes) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE NETWORKAUTHHOLES (" +
		       "                 ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)   " +
		       ",PEERID                           VARBINARY(256)    " +
		       ",NETWORKID                        VARBINARY(256)    " +
		       ",FIRSTNUMBER                      BIGINT        " +
		       ",LASTNUMBER                       BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX NETWORKAUTHHOLESIDX0 ON NETWORKAUTHHOLES (" +
		       "PEERID)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX NETWORKAUTHHOLESIDX1 ON NETWORKAUTHHOLES (" +
		       "NETWORKID)" );

	}

	// NETWORKHOLES has no NETWORKID column, so its rows are keyed by PEERID only, which IDX0
	// indexes.
	if (!networkholes) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE NETWORKHOLES (" +
		       "                     ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)  " +
		       ",PEERID                           VARBINARY(256)    " +
		       ",FIRSTNUMBER                      BIGINT        " +
		       ",LASTNUMBER                       BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX NETWORKHOLESIDX0 ON NETWORKHOLES (" +
		       "PEERID)" );

	}

	// POSTHOLES has the same columns as NETWORKAUTHHOLES and likewise separate indexes on PEERID
	// and NETWORKID.
	if (!postholes) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE POSTHOLES (" +
		       "                        ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)  " +
		       ",PEERID                           VARBINARY(256)    " +
		       ",NETWORKID                        VARBINARY(256)    " +
		       ",FIRSTNUMBER                      BIGINT        " +
		       ",LASTNUMBER                       BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX POSTHOLESIDX0 ON POSTHOLES (" +
		       "PEERID)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX POSTHOLESIDX1 ON POSTHOLES (" +
		       "NETWORKID)" );

	}

	// PUBLICPOSTHOLES matches NETWORKHOLES column for column: ID, PEERID and the number pair,
	// indexed by PEERID.
	if (!publicpostholes) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE PUBLICPOSTHOLES (" +
		       "                 ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)   " +
		       ",PEERID                           VARBINARY(256)    " +
		       ",FIRSTNUMBER                      BIGINT        " +
		       ",LASTNUMBER                       BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX PUBLICPOSTHOLESIDX0 ON PUBLICPOSTHOLES (" +
		       "PEERID)" );

	}

	// PEERHASFILE: IDX0 on PEERID, NETWORKID, DIGEST serves lookups that include PEERID. IDX1 on
	// NETWORKID, DIGEST covers the case without PEERID, for example finding every row for one
	// DIGEST within a network, which IDX0 cannot serve because PEERID leads it.
	if (!peerhasfile) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE PEERHASFILE (" +
		       "                     PEERHASFILEB                     BOOLEAN       " +
		       ",PEERID                           VARBINARY(256)    " +
		       ",NETWORKID                        VARBINARY(256)    " +
		       ",DIGEST                           VARBINARY(256)    " +
		       ",LASTMESSAGE                      BIGINT        " +
		       ")" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX PEERHASFILEIDX0 ON PEERHASFILE (" +
		       "PEERID, NETWORKID, DIGEST)" );

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX PEERHASFILEIDX1 ON PEERHASFILE (" +
		       "NETWORKID, DIGEST)" );

	}

	// POSTTEMPLATE: every slot column is VARCHAR(1024), whatever the type of the POSTMESSAGE
	// column of the same name, so BOOL0 here holds text, not a boolean. No index is created.
	if (!posttemplate) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE POSTTEMPLATE (" +
		       "                    ID                               BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1) " +
		       ",TEMPLATENAME                     VARCHAR(1024) " +
		       ",TEMPLATEDESCRIPTION              VARCHAR(4096) " +
		       ",REF0                             VARCHAR(1024)  " +
		       ",REF1                             VARCHAR(1024)  " +
		       ",REF2                             VARCHAR(1024)  " +
		       ",BOOL0                            VARCHAR(1024)  " +
		       ",BOOL1                            VARCHAR(1024)  " +
		       ",BOOL2                            VARCHAR(1024)  " +
		       ",BOOL3                            VARCHAR(1024)  " +
		       ",BOOL4                            VARCHAR(1024)  " +
		       ",BOOL5                            VARCHAR(1024)  " +
		       ",BOOL6                            VARCHAR(1024)  " +
		       ",BOOL7                            VARCHAR(1024)  " +
		       ",BOOL8                            VARCHAR(1024)  " +
		       ",BOOL9                            VARCHAR(1024)  " +
		       ",NUM0                             VARCHAR(1024)  " +
		       ",NUM1                             VARCHAR(1024)  " +
		       ",NUM2                             VARCHAR(1024)  " +
		       ",NUM3                             VARCHAR(1024)  " +
		       ",NUM4                             VARCHAR(1024)  " +
		       ",NUM5                             VARCHAR(1024)  " +
		       ",NUM6                             VARCHAR(1024)  " +
		       ",NUM7                             VARCHAR(1024)  " +
		       ",NUM8                             VARCHAR(1024)  " +
		       ",NUM9                             VARCHAR(1024)  " +
		       ",DOUBLE0                          VARCHAR(1024)  " +
		       ",DOUBLE1                          VARCHAR(1024)  " +
		       ",DOUBLE2                          VARCHAR(1024)  " +
		       ",DOUBLE3                          VARCHAR(1024)  " +
		       ",DOUBLE4                          VARCHAR(1024)  " +
		       ",DOUBLE5                          VARCHAR(1024)  " +
		       ",DOUBLE6                          VARCHAR(1024)  " +
		       ",DOUBLE7                          VARCHAR(1024)  " +
		       ",DOUBLE8                          VARCHAR(1024)  " +
		       ",DOUBLE9                          VARCHAR(1024)  " +
		       ",STRING0                          VARCHAR(1024)  " +
		       ",STRING1                          VARCHAR(1024)  " +
		       ",STRING2                          VARCHAR(1024)  " +
		       ",STRING3                          VARCHAR(1024)  " +
		       ",STRING4                          VARCHAR(1024)  " +
		       ",STRING5                          VARCHAR(1024)  " +
		       ",STRING6                          VARCHAR(1024)  " +
		       ",STRING7                          VARCHAR(1024)  " +
		       ")" );

	}

	// SEARCHQUERY must be created before the seven tables below, each of which declares a FOREIGN
	// KEY to SEARCHQUERY(ID). On a fresh database, moving one of those blocks above this one makes
	// its CREATE fail, because the referenced table does not exist yet. The UNIQUE constraint on
	// ID is what lets ID be a foreign key target.
	if (!searchquery) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE SEARCHQUERY (" +
		       "                       ID                                  BIGINT UNIQUE GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)  " +
		       ",QUERYNAME                        VARCHAR(1024)   " +
		       ",MAXRESULTS                       INT            " +
		       ",SORTBY                           VARCHAR(1024)   " +
		       ",SORTREVERSE                      BOOLEAN        " +
		       ",ADVANCEDQUERYSTRING              VARCHAR(4096)  " +
		       ",NETWORK                          VARBINARY(256)     " +
		       ",PEERID                           VARBINARY(256)     " +
		       ",GENERALTERMS                     VARCHAR(4096)  " +
		       ",TEMPLATE                         BOOLEAN        " +
		       ",REFS0                            VARBINARY(256)     " +
		       ",REFS1                            VARBINARY(256)     " +
		       ",REFS2                            VARBINARY(256)     " +
		       ",USETEMPLATE                      VARBINARY(256)     " +
		       ",DIRECTREF                        VARBINARY(256)     " +
		       ",EXCLUDEFILESREFERENCEDBYOTHERS0  BOOLEAN        " +
		       ",INCLUDEFILESWITHREFERENCES0      BOOLEAN        " +
		       ",EXCLUDEFILESREFERENCEDBYOTHERS1  BOOLEAN        " +
		       ",INCLUDEFILESWITHREFERENCES1      BOOLEAN        " +
		       ",EXCLUDEFILESREFERENCEDBYOTHERS2  BOOLEAN        " +
		       ",INCLUDEFILESWITHREFERENCES2      BOOLEAN        " +
		       ",MINPEERRANK                      BIGINT         " +
		       ",FROMDATE                         DATETIME      " +
		       ",TODATE                           DATETIME      " +
		       ",DAYSBACK                         INT           " +
		       ",ONLYLOCAL                        BOOLEAN       " +
		       ",HIDEOPENED                       BOOLEAN       " +
		       ")" );


	    // NETWORK is the only column this block indexes.
	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE INDEX SEARCHQUERYIDX0 ON SEARCHQUERY (" +
		       "NETWORK)" );

	}

	// SEARCHTERMS rows attach to a saved query through SEARCHID, and a non-null SEARCHID must
	// equal an existing SEARCHQUERY ID. Under the default rule, deleting a SEARCHQUERY row fails
	// while rows here still reference it, so child rows have to be deleted first.
	if (!searchterms) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE SEARCHTERMS (" +
		       "                       SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",SEARCHSTRING                     VARCHAR(4096)  " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	// ORTRUEBOOLS and ANDTRUEBOOLS hold only SEARCHID and TEMPLATESTRING, with the same foreign
	// key and deletion order as SEARCHTERMS.
	if (!ortruebools) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE ORTRUEBOOLS (" +
		       "                       SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	if (!andtruebools) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE ANDTRUEBOOLS (" +
		       "                      SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	// LESSTHAN and GREATERTHAN store a BIGINT NUMVALUE next to TEMPLATESTRING; DLESSTHAN and
	// DGREATERTHAN are the same with a DOUBLE NUMVALUE.
	if (!lessthan) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE LESSTHAN (" +
		       "                      SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",NUMVALUE                         BIGINT         " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	if (!greaterthan) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE GREATERTHAN (" +
		       "                     SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",NUMVALUE                         BIGINT         " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	// DOUBLE counterpart of LESSTHAN, under the same foreign key rule on SEARCHID.
	if (!dlessthan) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE DLESSTHAN (" +
		       "                     SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",NUMVALUE                         DOUBLE         " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	// DOUBLE counterpart of GREATERTHAN, under the same foreign key rule on SEARCHID.
	if (!dgreaterthan) {

	    s = Con.createStatement();
	    s.execute( "" +
		       "CREATE TABLE DGREATERTHAN (" +
		       "                      SEARCHID                            BIGINT         " +
		       ",TEMPLATESTRING                   VARCHAR(1024)   " +
		       ",NUMVALUE                         DOUBLE         " +
		       ",FOREIGN KEY (SEARCHID) REFERENCES SEARCHQUERY(ID) " +
		       ")" );

	}

	} finally {
	// Runs even when a statement above threw; by Java's rules, an exception thrown by done itself
	// would replace the one from the try block.
	Pool.done(Con);
	}

	// Reached only when no statement above threw, so a failed schema setup never builds the
	// indexer.
	if (!noindex) {

	    // Gets basedir itself, the directory the hsqldb files live under, not the db path built
	    // above.
	    Indexer = new DataBaseLuceneIndexer(basedir);

	}

    }

}
