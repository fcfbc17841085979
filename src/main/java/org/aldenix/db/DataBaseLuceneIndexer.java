/*
 * Maintains a Lucene index next to the H2 database for five kinds of documents: public posts,
 * networks, posts, post templates and peers. Each index method turns a local record into a Lucene
 * Document whose field names come from the constants below. With update set, it first deletes the
 * earlier copy by its hex digest, then adds the new one while holding IndexLock. Adding only sets
 * PendingIndex; a daemon thread started by the constructor commits about every COMMITDELAY
 * milliseconds. Close, called directly or from a shutdown hook, stops that loop and closes the
 * writer, and searches go through the DataBaseQueryH2 built on the same base directory.
 */
package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.filehandler.FileHandler;
import org.aldenix.ui.NewPublicPostDialog;
import org.aldenix.ui.Replier;

/**
 * The constructor starts run on its own daemon thread, so each instance has exactly one commit
 * loop.
 */
public class DataBaseLuceneIndexer implements Runnable{

	public static final Logger Log = Logger.getLogger(DataBaseLuceneIndexer.class.getName());
	
	/**
	 * Milliseconds the commit thread waits between checks, read again on every wait; with 2000 a
	 * change can stay uncommitted for about two seconds.
	 */
	public static long COMMITDELAY = 2000;
	/**
	 * Subdirectory under the base directory that holds the index; pointing this elsewhere opens a
	 * different, possibly empty, index.
	 */
	public static String INDEX_DIR = "standard-indexer-0.8";
	
	/**
	 * Every document gets this stored, untokenized field set to one of the five *_TYPE values
	 * below, which tells the kinds apart inside one index.
	 */
	public static String DOC_TYPE = "doctype";
	
	public static String PUBLIC_POST_TYPE = "publicposttype";
	public static String NETWORK_TYPE = "networktype";
	public static String POST_TYPE = "posttype";
	public static String TEMPLATE_TYPE = "templatetype";
	public static String PEER_TYPE = "peertype";
	
	/**
	 * For subject, creator, group and recipient, the unsuffixed name is an analyzed TextField for
	 * word search and the _STR name is the same text as a stored, untokenized StringField. For the
	 * ID and PEERID pairs, the unsuffixed field holds the hex form for exact lookup and the _STR
	 * field stores the raw bytes.
	 */
	public static String PUBLIC_POST_SUBJECT = "ppsubject";
	public static String PUBLIC_POST_CREATOR = "ppcreator";
	public static String PUBLIC_POST_GROUP = "ppgroup";
	public static String PUBLIC_POST_TOPEER = "pptopeer";
	public static String PUBLIC_POST_SUBJECT_STR = "ppsubjectstr";
	public static String PUBLIC_POST_CREATOR_STR = "ppcreatorstr";
	public static String PUBLIC_POST_GROUP_STR = "ppgroupstr";
	public static String PUBLIC_POST_TOPEER_STR = "pptopeerstr";		
	public static String PUBLIC_POST_DECODED_MESSAGE = "ppdecodedmessage";
	public static String PUBLIC_POST_MESSAGE = "ppmessage";
	public static String PUBLIC_POST_DATE = "ppdate";
	public static String PUBLIC_POST_ID = "ppostid";
	public static String PUBLIC_POST_ID_STR = "ppostidstr";
	public static String PUBLIC_POST_PEERID = "ppostpeer";
	public static String PUBLIC_POST_PEERID_STR = "ppostpeerstr";
	public static String PUBLIC_POST_PRIVATE = "ppprivate";
	public static String PUBLIC_POST_ENCRYPTED = "ppencrypt";

	/**
	 * Each CDATE field is filled from the record's getRDate, while each DATE field comes from
	 * getLocalDate; both hold epoch milliseconds as LongFields.
	 */
	public static String PUBLIC_POST_CDATE = "ppcdate";
	public static String PUBLIC_POST_PEERRANK = "pppeerrank";
	public static String PUBLIC_POST_OPENED = "ppopened";

	
	public static String NETWORK_TITLE = "nettitle";
	public static String NETWORK_DESCRIPTION = "netdesc";
	public static String NETWORK_CREATOR = "netcreator";
	public static String NETWORK_TITLE_STR = "nettitlestr";
	public static String NETWORK_DESCRIPTION_STR = "netdescstr";
	public static String NETWORK_CREATOR_STR = "netcreatorstr";
	public static String NETWORK_DATE = "netdate";
	public static String NETWORK_PEERID = "netpeerid";
	public static String NETWORK_CDATE = "netcdate";
	public static String NETWORK_ID = "netid";
	public static String NETWORK_PEERID_STR = "netpeeridstr";
	public static String NETWORK_ID_STR = "netidstr";
	public static String NETWORK_AUTH = "netauth";
	public static String NETWORK_SUBSCRIBE = "netsub";
	public static String NETWORK_PUBLIC = "netpub";
	public static String NETWORK_AUTH_NUM = "netauthnum";
	public static String NETWORK_PEERRANK = "netpeerrank";
	
	public static String POST_PEERNICK = "postpeernick";
	public static String POST_LOCAL_FILENAME = "postlocalfilename";
	public static String POST_FILENAME = "filename";
	public static String POST_SUBJECT = "subject";
	public static String POST_PEERNICK_STR = "postpeernickstr";
	public static String POST_LOCAL_FILENAME_STR = "postlocalfilenamestr";
	public static String POST_FILENAME_STR = "filenamestr";
	public static String POST_SUBJECT_STR = "subjectstr";
	public static String POST_LOCALFILE = "postlocalfile";
	/**
	 * The numbered STRING, NUM, DOUBLE, BOOL and REF names match the PostMessage getters with the
	 * same index; BOOL values are indexed as "1" or "0".
	 */
	public static String POST_POSTNUM = "postnum";
	public static String POST_NETID = "pnetid";
	public static String POST_DATE = "pdate";
	public static String POST_ID = "postid";
	public static String POST_PEERID = "postpeer";
	public static String POST_ID_STR = "postidstr";
	public static String POST_PEERID_STR = "postpeerstr";
	public static String POST_COMMENT = "comment";
	public static String POST_STRING0 = "string0";
	public static String POST_STRING1 = "string1";
	public static String POST_STRING2 = "string2";
	public static String POST_STRING3 = "string3";
	public static String POST_STRING4 = "string4";
	public static String POST_STRING5 = "string5";
	public static String POST_STRING6 = "string6";
	public static String POST_STRING7 = "string7";
	public static String POST_FILEREF = "fileref";
	public static String POST_FILEREF_STR = "filerefstr";
	public static String POST_REF0 = "ref0";
	public static String POST_REF1 = "ref1";
	public static String POST_REF2 = "ref2";
	public static String POST_REF0_STR = "ref0str";
	public static String POST_REF1_STR = "ref1str";
	public static String POST_REF2_STR = "ref2str";
	public static String POST_USETEMPLATE = "usetemp";
	public static String POST_NUM0 = "num0";
	public static String POST_NUM1 = "num1";
	public static String POST_NUM2 = "num2";
	public static String POST_NUM3 = "num3";
	public static String POST_NUM4 = "num4";
	public static String POST_NUM5 = "num5";
	public static String POST_NUM6 = "num6";
	public static String POST_NUM7 = "num7";
	public static String POST_NUM8 = "num8";
	public static String POST_NUM9 = "num9";
	public static String POST_DOUBLE0 = "double0";
	public static String POST_DOUBLE1 = "double1";
	public static String POST_DOUBLE2 = "double2";
	public static String POST_DOUBLE3 = "double3";
	public static String POST_DOUBLE4 = "double4";
	public static String POST_DOUBLE5 = "double5";
	public static String POST_DOUBLE6 = "double6";
	public static String POST_DOUBLE7 = "double7";
	public static String POST_DOUBLE8 = "double8";
	public static String POST_DOUBLE9 = "double9";
	public static String POST_BOOL0 = "bool0";
	public static String POST_BOOL1 = "bool1";
	public static String POST_BOOL2 = "bool2";
	public static String POST_BOOL3 = "bool3";
	public static String POST_BOOL4 = "bool4";
	public static String POST_BOOL5 = "bool5";
	public static String POST_BOOL6 = "bool6";
	public static String POST_BOOL7 = "bool7";
	public static String POST_BOOL8 = "bool8";
	public static String POST_BOOL9 = "bool9";
	public static String POST_TEMP = "temp";
	public static String POST_PEERRANK = "postrank";
	public static String POST_CDATE = "postcdate";
	public static String POST_FILE_SIZE = "postfilesize";
	public static String POST_TEMPLATE_NAME = "posttemplatename";
	public static String POST_TEMPLATE_DESC = "posttemplatedesc";
	public static String POST_TEMPLATE_FIELDS = "posttemplatefields";
	public static String POST_OPENED = "popened";
	
	public static String PEER_INTRO = "intro";
	public static String PEER_NICKNAME = "nick";
	public static String PEER_INTRO_STR = "introstr";
	public static String PEER_NICKNAME_STR = "nickstr";
	public static String PEER_DATE = "prdate";
	public static String PEER_CDATE = "prcdate";
	public static String PEER_RANK = "peerrank";
	public static String PEER_ID = "peerid";
	public static String PEER_ID_STR = "peeridstr";

	
	private File BaseDir;
	private IndexWriter Indexer;
	/**
	 * Guards every use of Indexer. IndexWriter must not be used as a monitor: its commit and close
	 * assert that nobody holds its own lock while they wait on a flush.
	 */
	private Object IndexLock = new Object();

	/**
	 * Set only by Close; the commit loop checks it before and after each wait.
	 */
	private boolean Closed;
	/**
	 * Set to true by every add and delete under IndexLock, and cleared only right after a commit
	 * under the same lock.
	 */
	private boolean PendingIndex;
	private DataBaseQueryH2 DBQuery;
	private DataBaseCoreImplH2 DB;	
	/**
	 * Creates the base and index directories if needed and throws if either path exists but is not
	 * a directory. It then opens the writer, makes a first commit, builds the query side and
	 * starts the commit thread.
	 */
	public DataBaseLuceneIndexer(String basedir, DataBaseCoreImplH2 db) throws IOException, SQLException {
		
		BaseDir = new File(basedir);
		DB = db;
		
		if(!BaseDir.exists()){
			
			BaseDir.mkdirs();
			
		}else if(!BaseDir.isDirectory()){
			throw new RuntimeException("Expecting a directory: " + basedir);
		}
		// ft is used only for this diagnostic log line; it has no effect on how the fields below
		// are indexed.
		FieldType ft = LongField.TYPE_STORED;
		
		Log.info("LongField: indexed? " + ft.indexed());
		
		File idxdir = new File (BaseDir.getPath() + File.separator + INDEX_DIR);
		if(!idxdir.exists()){
			idxdir.mkdirs();
		}else if(!idxdir.isDirectory()){
			throw new RuntimeException("standard-indexer is not a dir!");
		}
		PendingIndex = false;
		// Every TextField in this class goes through OFSAnalyzer, so queries against those fields
		// should be analyzed the same way to match.
		IndexWriterConfig Config = new IndexWriterConfig(Version.LUCENE_44, new OFSAnalyzer(Version.LUCENE_44));
		SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
		Indexer = new IndexWriter(fsdir,Config);

		// Writes a commit point right away, so even a new, empty index directory is readable
		// before DataBaseQueryH2 is built on the same base path.
		Indexer.commit();
		DBQuery = new DataBaseQueryH2(BaseDir.getPath(),DB);		
		Closed = false;
		
		// The hook closes the writer when the JVM exits; the commit thread is a daemon and would
		// not keep the JVM alive to finish on its own.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			
			@Override
			public void run(){
				Close();					
			}					
		});
		
	    Thread t = new Thread(this);
	    t.setDaemon(true);
	    t.start();
	}
	// Commits pending index changes periodically until closed
	public void run(){
		while(!Closed){

			try {
				WaitForClose();
				// Closed is checked again after the wait because Close wakes this thread with
				// notifyAll only after closing the writer; skipping the commit then lets the loop
				// end without touching the closed writer.
				if(PendingIndex && !Closed){
					// Commit and the flag reset share IndexLock, which every index and delete
					// call holds while setting PendingIndex, so a change made between commit and
					// reset cannot have its flag cleared without being committed.
					synchronized(IndexLock){
						Indexer.commit();						
						PendingIndex = false;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}
	/**
	 * wait releases this object's monitor, so the synchronized Close can run meanwhile. It returns
	 * after COMMITDELAY or on Close's notifyAll; an interrupt is only printed, and the loop goes
	 * on.
	 */
	private synchronized void WaitForClose(){
		try {
			wait(COMMITDELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * DBQuery is closed before the writer. In this Lucene line, IndexWriter.close also commits, so
	 * changes made since the last timed commit are kept.
	 */
	public synchronized void Close(){
		
		Closed = true;
		
		DBQuery.Close();
		
		try {
			// Taking IndexLock makes close wait for any addDocument or delete still in
			// progress.
			synchronized(IndexLock){
				Indexer.close();	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		notifyAll();
		
	}
	public DataBaseQueryInterface getDBQuery(){
		
		return DBQuery;
		
	}
	/**
	 * Adds one public post document. With update true it first removes any document with the same
	 * digest; a post with neither decoded nor raw text adds nothing and deletes nothing.
	 */
	public void indexPublicPost(LocalPublicPost lp, boolean update){
		

		boolean allnull = true;

		Document d = new Document();

		d.add(new StringField(DOC_TYPE,PUBLIC_POST_TYPE,Store.YES));

		if(lp.getDecodedMessage() != null){
			allnull = false;						
			String str = (String)lp.getDecodedMessage();
			d.add(new TextField(PUBLIC_POST_DECODED_MESSAGE,str,Store.NO));
			// String.split takes a regular expression. prg[0] is the text before the first
			// separator, so a message without one becomes its own subject in full, and an empty
			// message gives an empty subject.
			String[] prg = str.split(NewPublicPostDialog.SUBJECTBODY);
			String subj = prg[0];	
			subj = Replier.removeSubjectRe(subj);
			d.add(new TextField(PUBLIC_POST_SUBJECT,subj,Store.NO));
			d.add(new StringField(PUBLIC_POST_SUBJECT_STR,subj,Store.YES));

		}
		// Only a String message is indexed here. When both decoded and raw text exist,
		// PUBLIC_POST_SUBJECT gets two values, and the document matches a search on either.
		Object m = lp.getPublicPost().getMessage();

		if(m != null && m instanceof String){
			String str = (String)m;

			allnull = false;						
			d.add(new TextField(PUBLIC_POST_MESSAGE,str,Store.NO));
			String[] prg = str.split(NewPublicPostDialog.SUBJECTBODY);
			String subj = prg[0];
			subj = Replier.removeSubjectRe(subj);
			d.add(new TextField(PUBLIC_POST_SUBJECT,subj,Store.NO));
			d.add(new StringField(PUBLIC_POST_SUBJECT_STR,subj,Store.YES));

		}

		if(!allnull){
			if(lp.getToPeer() != null)
				d.add(new TextField(PUBLIC_POST_TOPEER,lp.getToPeer(),Store.NO));
			if(lp.getNetworkTitle() != null)
				d.add(new TextField(PUBLIC_POST_GROUP,lp.getNetworkTitle(),Store.NO));
			if(lp.getCreator() != null)
				d.add(new TextField(PUBLIC_POST_CREATOR,lp.getCreator(),Store.NO));
			if(lp.getToPeer() != null)
				d.add(new StringField(PUBLIC_POST_TOPEER_STR,lp.getToPeer(),Store.YES));
			if(lp.getNetworkTitle() != null)
				d.add(new StringField(PUBLIC_POST_GROUP_STR,lp.getNetworkTitle(),Store.YES));
			if(lp.getCreator() != null)
				d.add(new StringField(PUBLIC_POST_CREATOR_STR,lp.getCreator(),Store.YES));
			if(lp.getPublicPost().getRDate() != null)
				d.add(new LongField(PUBLIC_POST_CDATE,lp.getPublicPost().getRDate().getTime(),Store.YES));
			
			// Flags are stored as the strings "1" and "0", so filters must use exact term queries
			// on those values.
			d.add(new StringField(PUBLIC_POST_PRIVATE,(lp.isPrivateMessage() ? "1" : "0"),Store.NO));
			d.add(new StringField(PUBLIC_POST_ENCRYPTED,(lp.getPublicPost().isEncrypted() ? "1" : "0"),Store.NO));
			d.add(new LongField(PUBLIC_POST_DATE,lp.getLocalDate().getTime(),Store.YES));
			// deletePublicPostFromIndex finds documents through this untokenized hex term; making
			// PUBLIC_POST_ID a TextField would stop updates from removing the old copy.
			d.add(new StringField(PUBLIC_POST_PEERID,lp.getPublicPost().getSignature().getPeerIdentifier().toHexString(),Store.NO));
			d.add(new StoredField(PUBLIC_POST_PEERID_STR,lp.getPublicPost().getSignature().getPeerIdentifier().getBytes()));
			d.add(new StringField(PUBLIC_POST_ID,lp.getPublicPost().getSignature().getDigest().toHexString(),Store.NO));
			d.add(new StoredField(PUBLIC_POST_ID_STR,lp.getPublicPost().getSignature().getDigest().getBytes()));
			d.add(new LongField(PUBLIC_POST_PEERRANK,lp.getPeerRank(),Store.YES));
			d.add(new StringField(PUBLIC_POST_OPENED,(lp.isOpened() ? "1" : "0"),Store.YES));
			try {
				// The delete and add happen under one hold of IndexLock, and commits take the same
				// lock, so no commit can contain the deletion without the new document.
				synchronized(IndexLock){
					if(update)
						deletePublicPostFromIndex(lp);
					Indexer.addDocument(d);
					PendingIndex = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Adds one network document, but only when the title or the description is present; the title
	 * comes from getTitleSig.
	 */
	public void indexNetwork(LocalNetwork ln, boolean update){

		boolean allnull = true;


		Document d = new Document();

		d.add(new StringField(DOC_TYPE,NETWORK_TYPE,Store.YES));

		String titl = ln.getNetwork().getTitleSig();
		String desc = ln.getNetwork().getDescription();

		if(titl != null){
			allnull = false;
			d.add(new TextField(NETWORK_TITLE,titl,Store.NO));
			d.add(new StringField(NETWORK_TITLE_STR,titl,Store.YES));
		}
		if(desc != null){
			allnull = false;		
			d.add(new TextField(NETWORK_DESCRIPTION,desc,Store.NO));
			d.add(new StringField(NETWORK_DESCRIPTION_STR,desc,Store.YES));
		}
		if(!allnull){
			if(ln.getCreator() != null){
				d.add(new TextField(NETWORK_CREATOR,ln.getCreator(),Store.NO));
				d.add(new StringField(NETWORK_CREATOR_STR,ln.getCreator(),Store.YES));
			}
			if(ln.getNetwork().getRDate() != null)
				d.add(new LongField(NETWORK_CDATE,ln.getNetwork().getRDate().getTime(),Store.YES));			
			
			d.add(new LongField(NETWORK_DATE,ln.getLocalDate().getTime(),Store.YES));
			d.add(new StringField(NETWORK_PEERID,ln.getNetwork().getSignature().getPeerIdentifier().toHexString(),Store.NO));
			d.add(new StoredField(NETWORK_PEERID_STR,ln.getNetwork().getSignature().getPeerIdentifier().getBytes()));
			d.add(new StringField(NETWORK_ID,ln.getNetwork().getSignature().getDigest().toHexString(),Store.NO));
			d.add(new StoredField(NETWORK_ID_STR,ln.getNetwork().getSignature().getDigest().getBytes()));
			d.add(new StringField(NETWORK_AUTH,(ln.isAuthorized()?"1" : "0"),Store.YES));
			d.add(new StringField(NETWORK_SUBSCRIBE,(ln.isSubscribed()?"1" : "0"),Store.YES));
			// getPublic may return null, which is indexed as "0", the same as false.
			boolean netpub = false;
			if(ln.getNetwork().getPublic() != null)
				netpub = ln.getNetwork().getPublic();
			d.add(new StringField(NETWORK_PUBLIC,(netpub?"1" : "0"),Store.YES));
			// The authorization number and peer rank are LongFields, so they can be searched by
			// numeric range as well as read back.
			d.add(new LongField(NETWORK_AUTH_NUM,ln.getAuthorization(),Store.YES));
			d.add(new LongField(NETWORK_PEERRANK,ln.getPeerRank(),Store.YES));
			try {
				synchronized(IndexLock){
					if(update)			
						deleteNetworkFromIndex(ln);
					Indexer.addDocument(d);

					PendingIndex = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Adds one peer document when an introduction or a nickname exists. The nickname check calls
	 * getNickname, but the indexed value comes from getNickSig.
	 */
	public void indexPeer(LocalPeer lp, boolean update){

		boolean allnull = true;
		Peer p = lp.getPeer();
		

		Document d = new Document();

		d.add(new StringField(DOC_TYPE,PEER_TYPE,Store.YES));
		
		if(p.getIntroduction() != null){
			allnull = false;		
			d.add(new TextField(PEER_INTRO,p.getIntroduction(),Store.NO));
			d.add(new StringField(PEER_INTRO_STR,p.getIntroduction(),Store.YES));
		}	
		
		if(p.getNickname() != null){
			allnull = false;		
			d.add(new TextField(PEER_NICKNAME,p.getNickSig(),Store.NO));
		
			d.add(new StringField(PEER_NICKNAME_STR,p.getNickSig(),Store.YES));
		}
		
		if(!allnull){
			
			
			
			if(lp.getPeer().getRDate() != null)
				d.add(new LongField(PEER_CDATE,lp.getPeer().getRDate().getTime(),Store.YES));
			
			d.add(new LongField(PEER_RANK,lp.getRank(),Store.YES));
			d.add(new LongField(PEER_DATE,lp.getLocalDate().getTime(),Store.YES));			
			// The peer identity in hex is the term deletePeerFromIndex matches, so each peer's
			// documents are found by identity alone.
			d.add(new StringField(PEER_ID,p.getIdentity().toHexString(),Store.NO));			
			d.add(new StoredField(PEER_ID_STR,p.getIdentity().getBytes()));

			
			try {				
				synchronized(IndexLock){
					if(update)
						deletePeerFromIndex(lp);
					Log.info("INDEX PERE!");
					Indexer.addDocument(d);
					PendingIndex = true;
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Can be used alone, and then sets PendingIndex so the deletion gets committed. Called from
	 * the index methods it re-enters the IndexLock they already hold.
	 */
	public void deletePublicPostFromIndex(LocalPublicPost pp) throws IOException{

		Query id0 = new TermQuery(new Term(PUBLIC_POST_ID,pp.getPublicPost().getSignature().getDigest().toHexString()));

		synchronized(IndexLock){
			Indexer.deleteDocuments(id0);
			PendingIndex = true;
		}
	}
	/**
	 * deleteDocuments removes every document holding the term, so duplicates with the same
	 * identity all go at once.
	 */
	public void deletePeerFromIndex(LocalPeer lp) throws IOException{

		Query id0 = new TermQuery(new Term(PEER_ID,lp.getPeer().getIdentity().toHexString()));

		synchronized(IndexLock){
			Indexer.deleteDocuments(id0);
			PendingIndex = true;
		}
	}
	/**
	 * Post and template documents both carry POST_ID, so this removes either kind for the given
	 * digest.
	 */
	public void deletePostFromIndex(LocalPost lp) throws IOException{

		Query id0 = new TermQuery(new Term(POST_ID,lp.getPost().getSignedDigest().getDigest().toHexString()));

		synchronized(IndexLock){
			Indexer.deleteDocuments(id0);
			PendingIndex = true;
		}
	}
	/**
	 * Matches on the untokenized hex network digest that indexNetwork writes to NETWORK_ID.
	 */
	public void deleteNetworkFromIndex(LocalNetwork ln) throws IOException{

		Query id0 = new TermQuery(new Term(NETWORK_ID,ln.getNetwork().getSignature().getDigest().toHexString()));
		synchronized(IndexLock){
			Indexer.deleteDocuments(id0);
			PendingIndex = true;
		}
	}
	/**
	 * Indexes a post whose message is a PostMessage or a PostTemplate, under POST_TYPE or
	 * TEMPLATE_TYPE. Any other message type, or null, adds nothing, even with update true.
	 */
	public void indexPost(LocalPost lp, boolean update){

		Post p = lp.getPost();
		Object m = p.getMessage();
		boolean useful = false;		
		Document d = new Document();

		// useful is set true here, so any PostMessage is indexed even if every optional getter
		// below returns null; the later assignments do not change the outcome.
		if(m != null && m instanceof PostMessage){

			useful = true;
			d.add(new StringField(DOC_TYPE,POST_TYPE,Store.YES));

			PostMessage pm = (PostMessage)m;
			if(pm.getFileName() != null){
				d.add(new TextField(POST_FILENAME,pm.getFileName(),Store.NO));
				d.add(new StringField(POST_FILENAME_STR,pm.getFileName(),Store.YES));
				useful = true;
			}
			if(pm.getSubject() != null){
				String subj = Replier.removeSubjectRe(pm.getSubject());
				d.add(new TextField(POST_SUBJECT,subj,Store.NO));
				d.add(new StringField(POST_SUBJECT_STR,subj,Store.YES));
				useful = true;
			}
			// When string0 equals FileHandler.MASTER_VALUE, num1 is also stored as POST_FILE_SIZE
			// so it can be read back, because POST_NUM1 below is not stored.
			if(FileHandler.MASTER_VALUE.equals(pm.getString0())){

				d.add(new LongField(POST_FILE_SIZE,pm.getNum1(),Store.YES));
			}
			if(pm.getComment() != null){
				d.add(new TextField(POST_COMMENT,pm.getComment(),Store.NO));
				useful = true;
			}
			if(pm.getString0() != null){
				d.add(new TextField(POST_STRING0,pm.getString0(),Store.NO));
				useful = true;
			}
			if(pm.getString1() != null){
				d.add(new TextField(POST_STRING1,pm.getString1(),Store.NO));
				useful = true;
			}
			if(pm.getString2() != null){
				d.add(new TextField(POST_STRING2,pm.getString2(),Store.NO));
				useful = true;
			}
			if(pm.getString3() != null){
				d.add(new TextField(POST_STRING3,pm.getString3(),Store.NO));
				useful = true;
			}
			if(pm.getString4() != null){
				d.add(new TextField(POST_STRING4,pm.getString4(),Store.NO));
				useful = true;
			}
			if(pm.getString5() != null){
				d.add(new TextField(POST_STRING5,pm.getString5(),Store.NO));
				useful = true;
			}
			if(pm.getString6() != null){
				d.add(new TextField(POST_STRING6,pm.getString6(),Store.NO));
				useful = true;
			}
			if(pm.getString7() != null){
				d.add(new TextField(POST_STRING7,pm.getString7(),Store.NO));
				useful = true;
			}
			if(pm.getRef0() != null){
				useful = true;
				d.add(new StringField(POST_REF0,pm.getRef0().toHexString(),Store.NO));
				d.add(new StoredField(POST_REF0_STR,pm.getRef0().getBytes()));
				
			}
			if(pm.getRef1() != null){
				useful = true;
				d.add(new StringField(POST_REF1,pm.getRef1().toHexString(),Store.NO));
				d.add(new StoredField(POST_REF1_STR,pm.getRef1().getBytes()));

			}
			if(pm.getRef2() != null){
				useful = true;
				d.add(new StringField(POST_REF2,pm.getRef2().toHexString(),Store.NO));
				d.add(new StoredField(POST_REF2_STR,pm.getRef2().getBytes()));

			}
			if(pm.getUseTemplate() != null){
				useful = true;
				d.add(new StringField(POST_USETEMPLATE,pm.getUseTemplate().toHexString(),Store.NO));
			}
			// All ten numeric, ten double and ten bool slots are always added, zero or false
			// included. A range query such as num3 between 0 and 5 therefore also matches posts
			// that never set num3. None of these values are stored.
			d.add(new LongField(POST_NUM0,pm.getNum0(),Store.NO));
			d.add(new LongField(POST_NUM1,pm.getNum1(),Store.NO));
			d.add(new LongField(POST_NUM2,pm.getNum2(),Store.NO));
			d.add(new LongField(POST_NUM3,pm.getNum3(),Store.NO));
			d.add(new LongField(POST_NUM4,pm.getNum4(),Store.NO));
			d.add(new LongField(POST_NUM5,pm.getNum5(),Store.NO));
			d.add(new LongField(POST_NUM6,pm.getNum6(),Store.NO));
			d.add(new LongField(POST_NUM7,pm.getNum7(),Store.NO));
			d.add(new LongField(POST_NUM8,pm.getNum8(),Store.NO));
			d.add(new LongField(POST_NUM9,pm.getNum9(),Store.NO));

			d.add(new DoubleField(POST_DOUBLE0,pm.getDouble0(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE1,pm.getDouble1(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE2,pm.getDouble2(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE3,pm.getDouble3(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE4,pm.getDouble4(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE5,pm.getDouble5(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE6,pm.getDouble6(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE7,pm.getDouble7(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE8,pm.getDouble8(),Store.NO));
			d.add(new DoubleField(POST_DOUBLE9,pm.getDouble9(),Store.NO));
			d.add(new StringField(POST_BOOL0,(pm.isBool0() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL1,(pm.isBool1() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL2,(pm.isBool2() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL3,(pm.isBool3() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL4,(pm.isBool4() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL5,(pm.isBool5() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL6,(pm.isBool6() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL7,(pm.isBool7() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL8,(pm.isBool8() ? "1" : "0"),Store.NO));
			d.add(new StringField(POST_BOOL9,(pm.isBool9() ? "1" : "0"),Store.NO));


		}
		//post template
		if(m != null && m instanceof PostTemplate){

			useful = true;
			d.add(new StringField(DOC_TYPE,TEMPLATE_TYPE,Store.YES));

			PostTemplate pt = (PostTemplate)m;
			// The template name is both tokenized and stored; unlike the description, it is not
			// checked for null first.
			d.add(new TextField(POST_TEMPLATE_NAME,pt.getTemplateName(),Store.YES));
			if(pt.getTemplateDescription() != null)
				d.add(new TextField(POST_TEMPLATE_DESC,pt.getTemplateDescription(),Store.YES));
			StringBuilder sb = new StringBuilder();
			String v;

			// Field labels are concatenated in a fixed order: bools, doubles, nums, then 3 refs
			// and 8 strings, each followed by a space. Only bool 0 = "a" and string 2 = "b" would
			// give "a b ", searchable as one text field.
			for(int c=0;c < 10;c++){
				v = pt.getBool(c);
				if(v != null){
					sb.append(v);
					sb.append(" ");
				}
			}
			for(int c=0;c < 10;c++){
				v = pt.getDouble(c);
				if(v != null){
					sb.append(v);
					sb.append(" ");
				}
			}
			for(int c=0;c < 10;c++){
				v = pt.getNum(c);
				if(v != null){
					sb.append(v);
					sb.append(" ");
				}
			}
			for(int c=0;c < 3;c++){
				v = pt.getRef(c);
				if(v != null){
					sb.append(v);
					sb.append(" ");
				}
			}
			for(int c=0;c < 8;c++){
				v = pt.getString(c);
				if(v != null){
					sb.append(v);
					sb.append(" ");
				}
			}

			d.add(new TextField(POST_TEMPLATE_FIELDS,sb.toString(),Store.NO));						
		}

		if(useful){

			// These fields are common to post and template documents; the hex digest in POST_ID is
			// what deletePostFromIndex matches.
			if(p.getFileReferenceDigest() != null){
				d.add(new StringField(POST_FILEREF,p.getFileReferenceDigest().toHexString(),Store.NO));
				d.add(new StoredField(POST_FILEREF_STR,p.getFileReferenceDigest().getBytes()));
			}
			d.add(new StringField(POST_ID,p.getSignedDigest().getDigest().toHexString(),Store.NO));
			d.add(new StoredField(POST_ID_STR,p.getSignedDigest().getDigest().getBytes()));
			d.add(new TextField(POST_PEERNICK,lp.getCreator(),Store.NO));
			d.add(new StringField(POST_PEERNICK_STR,lp.getCreator(),Store.YES));

			d.add(new LongField(POST_PEERRANK,lp.getPeerRank(),Store.YES));

			d.add(new LongField(POST_DATE,lp.getLocalDate().getTime(),Store.YES));
			d.add(new LongField(POST_CDATE,lp.getPost().getRDate().getTime(),Store.YES));
			d.add(new LongField(POST_POSTNUM,lp.getPost().getPostNumber(),Store.NO));
			d.add(new StringField(POST_PEERID,lp.getPost().getSignedDigest().getPeerIdentifier().toHexString(),Store.NO));
			
			d.add(new StringField(POST_NETID,lp.getPost().getNetworkId().toHexString(),Store.NO));
			d.add(new StringField(POST_OPENED,(lp.isOpened() ? "1" : "0"),Store.YES));

			// The local-file flag reflects whether the file existed when the post was indexed;
			// deleting the file later leaves the flag at "1" until the post is indexed again.
			if(lp.getLocalFile() != null && lp.getLocalFile().exists()){
				d.add(new StringField(POST_LOCALFILE,"1",Store.NO));
				d.add(new TextField(POST_LOCAL_FILENAME,lp.getLocalFile().getPath(),Store.NO));
				d.add(new StringField(POST_LOCAL_FILENAME_STR,lp.getLocalFile().getPath(),Store.YES));
			}else{
				d.add(new StringField(POST_LOCALFILE,"0",Store.NO));
			}
			try {
				// As in the other index methods, the delete and add share one lock hold with the
				// commit thread, so an update is never committed half done.
				synchronized(IndexLock){
					if(update)
						deletePostFromIndex(lp);
					Indexer.addDocument(d);

					PendingIndex = true;
				}
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
	}	
}
