/*
 * Queues file inserts, downloads and re-downloads from callers and works through them on one
 * background thread started by the constructor. An insert splits the source into fixed-size pieces
 * and writes a small metafile. That metafile holds the whole-file digest, a SHA-512 digest over
 * the piece digests, and the length. The metafile is posted as a master post and each piece as a
 * piece post that points back to it. A download first fetches the metafile; when newFileDownloaded
 * later sees it, the matching piece posts are found, their combined digest is checked against the
 * metafile, and each piece is requested. FileStatus records in the database track progress, and
 * changes are passed to registered listeners.
 */
package org.aldenix.filehandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.CoreComInterface;
import org.aldenix.core.CoreUserInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.TimeInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.security.SecurityTools;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;

public class FileHandler implements EventInterface,Runnable
	{
	
	public static final Logger Log = Logger.getLogger(FileHandler.class.getName());

	/**
	 * Stored in String0 of a master post; newFileDownloaded searches the POST_STRING0 index for
	 * this exact quoted value to find master posts.
	 */
	public static String MASTER_VALUE = "<~~>!<master_file>!<~~>";
	/**
	 * Stored in String0 of every piece post created by doInsertFile.
	 */
	public static String PIECE_VALUE = "<~~>!<file_piece>!<~~>";
	/**
	 * One MiB per piece; for example a 2.5 MiB file gives three pieces, the last one 0.5 MiB long.
	 */
	public static long PIECE_SIZE = 1024L*1024L;
	
	
	private File MetaFileDir;
	private DataBaseCoreInterface CoreDB;
	private CoreUserInterface CoreUser;
	/**
	 * Set by Close; it ends the worker loop in run and stops WaitForRequest from blocking.
	 */
	private boolean Closed;
	/**
	 * Guarded by synchronizing on the list itself, both when adding and when fireFileStatusEvent
	 * copies it.
	 */
	private LinkedList<FileStatusEventInterface> Events = new LinkedList<FileStatusEventInterface>();
	private boolean AutoDownloadFiles;
	private long MinRankForAutoDownload;
	private File DefaultDownloadDir;
	private long DefaultPriority;
	/**
	 * Must be set through setTime before the first insert or download is processed, because
	 * doInsertFile and doDownloadFile call getTime().getTime() to stamp the request date.
	 */
	private TimeInterface Time;
	
	
	/**
	 * Creates the metafile directory if it is missing and fails with a RuntimeException if the
	 * path is a plain file. It then builds the three queues and starts the worker thread.
	 */
	public FileHandler(String tempdir,DataBaseCoreInterface db,CoreUserInterface user,CoreComInterface com)
		{
		MetaFileDir = new File(tempdir);
		
		if(MetaFileDir.exists())
			{
			if(!MetaFileDir.isDirectory())
				{
				throw(new RuntimeException("Not a directory: "+tempdir));
				}
			}
		else
			{
			MetaFileDir.mkdirs();
			}
		
		CoreDB = db;
		CoreUser = user;
		
		InsertQueue = new ConcurrentLinkedQueue<Insert>();
		DownloadQueue = new ConcurrentLinkedQueue<Download>();
		ReDownloads = new ConcurrentLinkedQueue<FileStatus>();
		
		Closed=false;
		
		// The queues are created before the thread starts, so run never polls a null queue. The
		// setters such as setTime and setDefaultDownloadDir are called only after construction, so
		// they must be set before the first request is queued.
		Thread t = new Thread(this);
		t.start();
		
		}
		
	public void setDefaultDownloadDir(File dir)
		{
		DefaultDownloadDir = dir;
		}
		
	public void addEventListener(FileStatusEventInterface listener)
		{
		synchronized(Events)
			{
			Events.add(listener);
			}
		}
	
	/**
	 * Copies the listeners under the lock and calls them outside it, so a slow listener does not
	 * block addEventListener and a listener may register others without disturbing the iteration.
	 */
	private void fireFileStatusEvent(FileStatus f)
		{
		List<FileStatusEventInterface> l = new LinkedList<FileStatusEventInterface>();
		
		synchronized(Events)
			{
			l.addAll(Events);
			}
		
		for(FileStatusEventInterface e:l){e.fireStatusEvent(f);}


		}
	
	
	
	/**
	 * Returns true once the request is queued, not once it is inserted; the result code of
	 * doInsertFile is discarded by run. Only a message rejected by FileUtils.validatePostMessage
	 * gives false.
	 */
	public synchronized boolean insertFile(BBytes networkid,File source,PostMessage pm)
		{
		if(!FileUtils.validatePostMessage(pm))
			{
			return(false);
			}
		
		Insert i = new Insert();
		i.NetworkId = networkid;
		i.Source = source;
		i.Message = pm;
		
		InsertQueue.add(i);
		
		// Wakes the worker, which waits on this same monitor in WaitForRequest.
		notifyAll();
		
		return(true);
		}

	private class Insert
		{
		public BBytes NetworkId;
		public File Source;
		public PostMessage Message;
		}
	
	/**
	 * Result codes of doInsertFile: a missing source file, an existing FileStatus for the source,
	 * or a master post that could not be created.
	 */
	public static int INSERT_SUCCESS = 0;
	public static int INSERT_ERR_NOFILE = 1;
	public static int INSERT_ERR_NAMEDUP = 2;
	public static int INSERT_ERR_POSTFAIL = 3;
	private ConcurrentLinkedQueue<Insert> InsertQueue;
	
	
	private int doInsertFile(Insert i)
		{
		BBytes networkid = i.NetworkId;
		File source = i.Source;
		// Works on a clone so the master-post fields set below do not change the caller's message.
		PostMessage pm = i.Message.clone();
	

		if(source.exists())
			{
			FileStatus fs = null;
			fs = CoreDB.getFileStatus(source);
			
			if(fs==null)
				{
				try
					{
					// The whole-file digest becomes Ref0 of the master post and CompleteDigest of
					// the status.
					BBytes fulldig = SecurityTools.digestFile(source, 0,source.length());

					// The digest of digests: each piece digest is fed in order into one SHA-512.
					// newFileDownloaded recomputes it from the piece posts' file reference digests
					// and compares it with the value in the metafile.
					Digest d = new SHA512Digest();
					
					// Ceiling division: 3 MiB gives 3 pieces, 3 MiB plus one byte gives 4, and an
					// empty file gives 0.
					long numpieces = source.length()/PIECE_SIZE;
					if(source.length()%PIECE_SIZE>0){numpieces+=1;}

					for(long c=0;c<numpieces;c++)
						{
						long pat = c*PIECE_SIZE;
						long size = Math.min(PIECE_SIZE,source.length()-pat );
						BBytes pdig = SecurityTools.digestFile(source, pat, size);
						SecurityTools.digestBBytes(d, pdig);
						}
					
					byte[] dd = new byte[d.getDigestSize()];
					d.doFinal(dd, 0);
					
					BBytes ddb = new BBytes(dd);
					
					ByteCounter tb = new ByteCounter();
						
						
					// Metafile layout is whole-file digest, digest of digests, then length.
					// newFileDownloaded reads the first two fields in this order.
					File metafile = File.createTempFile("metafile", ".dat",MetaFileDir);
					FileOutputStream fos = new FileOutputStream(metafile);
					try
						{
						FileUtils.writeBBytes(fos, fulldig,tb);
						FileUtils.writeBBytes(fos, ddb, tb);
						FileUtils.writeLong(source.length(), fos,tb);
						}
					finally
						{
						fos.close();
						}
					
					// Master post fields: Ref0 whole digest, Num0 piece count, Num1 file size,
					// Num2 piece size, Num3 metafile size. doDownloadFile reads Num0, Num1 and
					// Num3 back.
					pm.setRef0(fulldig);
					pm.setFileName(source.getName());
					pm.setString0(MASTER_VALUE);
					pm.setNum0(numpieces);
					pm.setNum1(source.length());
					pm.setNum2(PIECE_SIZE);
					pm.setNum3(metafile.length());

					
					
					// The metafile itself is the file attached to the master post.
					LocalPost lp = CoreUser.addLocalFile(networkid, metafile, 0, metafile.length(), pm);
					
					if(lp==null)
						{
						Log.info("Could not insert master post file");
						return(INSERT_ERR_POSTFAIL);
						}
					
					fs = new FileStatus();
					fs.setCompleteDigest(fulldig);
					fs.setFile(new File(source.getPath()));
					// The master post's signed digest identifies it; every piece post carries it
					// in Ref0.
					fs.setMasterPost(new BBytes(lp.getPost().getSignedDigest().getDigest()));
					fs.setMetaFileDigest(new BBytes(lp.getPost().getFileReferenceDigest()));
					fs.setNetworkId(new BBytes(networkid));
					fs.setNumberParts(numpieces);
					fs.setNumberPartsPresent(0L);
					// All piece posts are created by this method, so all of them count as found
					// from the start.
					fs.setPiecePostsFound(numpieces);
					fs.setNumberPending(0L);
					fs.setPriority(0);
					fs.setTotalFileSize(source.length());
					fs.setMetaFileSize(metafile.length());
					fs.setRequestDate(getTime().getTime());
					
					CoreDB.saveFileStatus(fs);
					

					for(long c=0;c<numpieces;c++)
						{
						long pat = c*PIECE_SIZE;
						long size = Math.min(PIECE_SIZE,source.length()-pat );
						
						pm = new PostMessage();
						
						// Links the piece to its master; newFileDownloaded finds pieces by
						// searching Refs0 for this digest.
						pm.setRef0(lp.getPost().getSignedDigest().getDigest());
						pm.setString0(PIECE_VALUE);
						// Num0 is the byte offset and Num1 the length, which the downloader uses
						// to write the range into the target file.
						pm.setNum0(pat);
						pm.setNum1(size);
						
						// Each piece post references the byte range pat to pat plus size of the
						// source file.
						CoreUser.addLocalFile(networkid, source, pat, size, pm);
						Log.info("Insert file part: "+pat+" : "+size);
						fs.setNumberPartsPresent(c+1);
						fireFileStatusEvent(fs);
						}
					
					CoreDB.saveFileStatus(fs);

					// The master post and any other post referencing the same metafile digest are
					// linked to the source file.
					lp.setLocalFile(source);
					CoreDB.saveLocalPost(lp);
						
					List<LocalPost> lplst = CoreDB.getPostsReferencingFile(lp.getPost().getNetworkId(),lp.getPost().getFileReferenceDigest());
					for(LocalPost lp2:lplst)
						{
						lp2.setLocalFile(source);
						CoreDB.saveLocalPost(lp2);
						}
					


					
					}
				catch (IOException e)
					{
					e.printStackTrace();
					Log.warning(e.getMessage());
					}
				
				return(INSERT_SUCCESS);
				}
			else
				{
				Log.info("FileStatus already exists!  Will not insert.");
				return(INSERT_ERR_NAMEDUP);
				}
			}
		else
			{
			Log.info("Cannot insert a file that doesn't exist.");
			return(INSERT_ERR_NOFILE);
			}
		}
	
	
	private ConcurrentLinkedQueue<Download> DownloadQueue;
	
	
	
	
	private ConcurrentLinkedQueue<FileStatus> ReDownloads;
	
	/**
	 * Stores the deep flag with the status and queues it; the worker then runs doReDownload for
	 * it.
	 */
	public synchronized void reDownloadFile(FileStatus fs,boolean deep)
		{
		fs.setDeepDownload(deep);
		synchronized(CoreDB)
			{
			CoreDB.saveFileStatus(fs);
			}
		ReDownloads.add(fs);
		notifyAll();
		}
	
	
	/**
	 * Picks a free name in the default download directory: the base name, then base_0 up to
	 * base_999. If all of these exist, nothing is queued. Requires DefaultDownloadDir to be set,
	 * and does nothing unless the post message is a PostMessage.
	 */
	public synchronized void downloadFile(LocalPost master,boolean deep)
		{
		if(master.getPost().getMessage() instanceof PostMessage)
			{
			PostMessage pm = (PostMessage)master.getPost().getMessage();
			
			String fname = localFileName(pm.getFileName());
			
			File tf = new File(DefaultDownloadDir.getPath()+File.separator+fname);
			
			int cnt = 0;
			while(tf.exists() && cnt<1000)
				{
				tf = new File(DefaultDownloadDir.getPath()+File.separator+fname+"_"+cnt);
				cnt++;
				}
			
			if(!tf.exists())
				{
				try
					{
					// Creating the empty file reserves the chosen name before the request is
					// queued.
					tf.createNewFile();
					Log.info("Download to file: "+tf.getPath());
					this.downloadFile(master, tf,DefaultPriority,deep);
					}
				catch (IOException e)
					{
					e.printStackTrace();
					}
				}
			}
		}
	
	/**
	 * Keeps only the last path component, so "a/b/c.txt" becomes "c.txt"; a null name becomes
	 * "null". An empty name, "." or ".." gets a leading underscore, for example ".." becomes
	 * "_..".
	 */
	private static String localFileName(String name)
		{
		String n = new File(String.valueOf(name)).getName();
		if(n.length()==0 || n.equals(".") || n.equals(".."))
			{
			n = "_"+n;
			}
		return(n);
		}
	
	public synchronized void downloadFile(LocalPost master,File target,long priority,boolean deep)
		{
		Download d = new Download();
		d.MasterPost = master;
		d.Priority = priority;
		d.Target = target;
		d.Deep = deep;
		
		Log.info("Target: "+d.Target);
		
		DownloadQueue.add(d);
		
		notifyAll();
		}
	
	private class Download
		{
		public LocalPost MasterPost;
		public File Target;
		public long Priority;
		public boolean Deep;
		}

	/**
	 * Requests the metafile into a fresh temporary file; for a deep download the has-file records
	 * for the metafile are reset first. The pieces are requested later by newFileDownloaded once
	 * the metafile is reported as downloaded. Posts referencing the metafile are linked to the
	 * target file.
	 */
	private void doReDownload(FileStatus fs) throws IOException
		{
		File metafile = File.createTempFile("download", ".dat",MetaFileDir);
		
		
		System.out.println("DOWNLOADING METADATAFILE: "+metafile.toString()+" " +
				"netid: "+fs.getNetworkId()+" dig: "+fs.getMetaFileDigest());
		
		if(fs.isDeepDownload())
			{
			CoreUser.resetHasFileRecords(fs.getNetworkId(), fs.getMetaFileDigest());
			}
		
		CoreUser.downloadFile(fs.getNetworkId(), fs.getMetaFileDigest(), metafile, 0, fs.getMetaFileSize(),false,fs.getPriority());
		
		List<LocalPost> lpl = CoreDB.getPostsReferencingFile(fs.getNetworkId(), fs.getMetaFileDigest());
		
		System.out.println("POSTS REF: "+lpl.size());
		
		for(LocalPost lp:lpl)
			{
			lp.setLocalFile(fs.getFile());
			CoreDB.saveLocalPost(lp);
			}
		
		}
	
	
	/**
	 * Reuses the status keyed by network and metafile digest, or creates one. It refills the
	 * status from the master post fields and resets the counts and the corrupted flag. The status
	 * is saved before doReDownload, so newFileDownloaded can find it.
	 */
	private void doDownloadFile(Download d) throws IOException
		{
		if(d.MasterPost.getPost().getMessage() instanceof PostMessage)
			{
			
			BBytes netid = d.MasterPost.getPost().getNetworkId();
			BBytes metadig = d.MasterPost.getPost().getFileReferenceDigest();
			
			PostMessage pm = (PostMessage)d.MasterPost.getPost().getMessage();
			
			FileStatus fs = CoreDB.getFileStatus(netid,metadig);
			
			if(fs==null)
				{
				fs = new FileStatus();
				}
			
			fs.setCompleteDigest(new BBytes(pm.getRef0()));
			
			fs.setFile(new File(d.Target.getPath()));
			fs.setMasterPost(new BBytes(d.MasterPost.getPost().getSignedDigest().getDigest()));
			fs.setMetaFileDigest(new BBytes(metadig));
			fs.setNetworkId(new BBytes(netid));
			fs.setNumberParts(pm.getNum0());
			fs.setNumberPartsPresent(0L);
			fs.setNumberPending(0L);
			fs.setPriority(d.Priority);
			fs.setTotalFileSize(pm.getNum1());
			fs.setMetaFileSize(pm.getNum3());

			fs.setPiecePostsFound(0L);
			fs.setCorrupted(false);
			
			fs.setPeerId(new BBytes(d.MasterPost.getPost().getSignedDigest().getPeerIdentifier()));
			fs.setRequestDate(getTime().getTime());
			fs.setDeepDownload(d.Deep);
			
			
			CoreDB.saveFileStatus(fs);
			
			doReDownload(fs);
			
			
			fireFileStatusEvent(fs);
			
			}
		}
	
	
	/**
	 * The check and the wait happen under this object's monitor, as do the queue additions and
	 * notifyAll. A request queued between the check and the wait therefore cannot be missed. A
	 * single wait suffices because run polls every queue and ignores nulls.
	 */
	private synchronized void WaitForRequest()
		{

		if(InsertQueue.size()==0 && DownloadQueue.size() == 0 && ReDownloads.size() == 0 && !Closed)
			{
			try {wait();}
			catch (InterruptedException e){e.printStackTrace();}
			}
		
		
		}
	
	
	
	/**
	 * The worker finishes its current pass and then leaves the loop; requests still queued are not
	 * processed.
	 */
	public synchronized void Close()
		{
		Closed = true;
		notifyAll();
		}
	
	
	/**
	 * Assumes a FileStatus exists for the file; the new priority is saved and passed to CoreUser
	 * for the active download.
	 */
	public void changePriority(File f,long pr)
		{
		FileStatus fs = CoreDB.getFileStatus(f);
		fs.setPriority(pr);
		CoreDB.saveFileStatus(fs);
		CoreUser.setDownloadPriority(f, pr);
		fireFileStatusEvent(fs);
		}
	

	
	/**
	 * Deletes only the status record; the file and the posts linked to it stay as they are.
	 */
	public void clearFileStatus(File f)
		{
		FileStatus fs = CoreDB.getFileStatus(f);
		CoreDB.deleteFileStatus(fs);
		}
	
	/**
	 * Unlinks every post referencing the file's metafile, deletes the status, then has CoreUser
	 * delete the file.
	 */
	public void removeFile(File f)
		{
		FileStatus fs = CoreDB.getFileStatus(f);
		
		List<LocalPost> lp = CoreDB.getPostsReferencingFile(fs.getNetworkId(), fs.getMetaFileDigest());
		
		for(LocalPost l:lp)
			{
			l.setLocalFile(null);
			CoreDB.saveLocalPost(l);
			}
		
		
		
		CoreDB.deleteFileStatus(fs);
		CoreUser.deleteFile(f);
		}
	
	
	/**
	 * Each pass handles at most one request of each kind, so no queue starves the others. Download
	 * errors are caught so the worker keeps running.
	 */
	@Override
	public void run()
		{
		while(!Closed)
			{
			WaitForRequest();
			
			Insert i = InsertQueue.poll();
			if(i!=null)
				{
				doInsertFile(i);
				}
			
			Download d = DownloadQueue.poll();
			if(d!=null)
				{
				try	{doDownloadFile(d);}
				catch(Exception e){e.printStackTrace();}
				}
			
			
			FileStatus rf = ReDownloads.poll();
			if(rf!=null)
				{
				try	{doReDownload(rf);}
				catch(Exception e){e.printStackTrace();}
				}
			
			
			}
		
		}

	/**
	 * A newly received post that references a tracked metafile is linked to the local file of that
	 * status.
	 */
	@Override
	public void newPostReceived(LocalPost post)
		{
		BBytes fileref = post.getPost().getFileReferenceDigest();
		
		if(fileref!=null)
			{
			FileStatus fs = CoreDB.getFileStatus(post.getPost().getNetworkId(), fileref);
			if(fs!=null)
				{
				post.setLocalFile(fs.getFile());
				CoreDB.saveLocalPost(post);
				}
			
			}
		
		}

	@Override
	public void newPublicPostReceived(LocalPublicPost post)
		{
		}

	@Override
	public void newNetworkReceived(LocalNetwork network)
		{
		}

	@Override
	public void newNetworkAuthReceived(LocalNetworkAuthorization auth)
		{
		}

	@Override
	public void newPeerReceived(LocalPeer peer)
		{
		}


	/**
	 * Has two roles. If the downloaded file is a tracked metafile, the piece posts are verified
	 * and the pieces requested. Separately, if the downloaded file's path belongs to a tracked
	 * status, one more piece is counted.
	 */
	@Override
	public void newFileDownloaded(FileReference filelist)
		{
		FileStatus fs = CoreDB.getFileStatus(filelist.getNetworkId(),filelist.getUnsignedDigest());
		if(fs!=null)
			{

			Log.info("Found file status: "+fs.getFile());
			
			//see if file is a metafile
			try
				{
				ByteCounter tb = new ByteCounter();
				FileInputStream fis = new FileInputStream(filelist.getFile());
				BBytes digofdigs;
				try
					{
				// The first field, the whole-file digest, is read only to skip it; the second is
				// the digest of digests.
				FileUtils.readBBytes(fis, tb);
				digofdigs = FileUtils.readBBytes(fis,tb);
					}
				finally
					{
					fis.close();
					}
				
				// Finds master posts in this network whose file reference is this metafile.
				SearchQuery sq2 = new SearchQuery();
				sq2.Network = filelist.getNetworkId();
				sq2.Directref = filelist.getUnsignedDigest();
				sq2.Searchterms = new HashMap<String,String>();
				sq2.Searchterms.put(DataBaseLuceneIndexer.POST_STRING0,"\""+MASTER_VALUE+"\"");
	
				QueryResultsInterface qr2 = CoreDB.getDBQuery().searchPosts(sq2);
				
				boolean fnd=false;
				try
					{
				for(int cn=0;cn<qr2.size() && !fnd;cn++)
					{
					LocalPost lp2 = (LocalPost) qr2.get(cn);
					
					if(lp2!=null && lp2.getPost().getMessage() instanceof PostMessage)
						{
	
						Digest dig = new SHA512Digest();
	
						// Searches this master's piece posts from the same peer. The SHA-512 over
						// piece digests depends on order, so results are sorted by ascending post
						// number.
						SearchQuery sq = new SearchQuery();
						sq.Network = lp2.getPost().getNetworkId();
						sq.PeerId = lp2.getPost().getSignedDigest().getPeerIdentifier();
						sq.Refs0 = lp2.getPost().getSignedDigest().getDigest();
	
						sq.SortBy = DataBaseLuceneIndexer.POST_POSTNUM;
						sq.SortReverse = false;
						// Twice the expected piece count leaves room for extra matches.
						sq.MaxResults = (int) fs.getNumberParts()*2;//should be plenty
	
						QueryResultsInterface qr = CoreDB.getDBQuery().searchPosts(sq);
	
						List<LocalPost> dolist = new LinkedList<LocalPost>();
						
						fs.setPiecePostsFound(0L);
						fs.setNumberPartsPresent(0L);
						
						Log.info("Number of peices found from search: "+qr.size());
						try
							{
						
						for(int c=0;c<qr.size();c++)
							{
							LocalPost lp = (LocalPost) qr.get(c);
	
							Log.info("Check if post is a proper piece post.");
							if(lp.getPost().getMessage() instanceof PostMessage)
								{
								PostMessage ppm = (PostMessage) lp.getPost().getMessage();
	
								// Each result is checked again against the master digest, network
								// and peer; only matching posts add to the digest and the download
								// list.
								if (ppm.getRef0().equals(sq.Refs0)
										&& lp.getPost().getNetworkId().equals(sq.Network)
										&& lp.getPost().getSignedDigest().
												getPeerIdentifier().equals(sq.PeerId))
									{
									fs.setPiecePostsFound(fs.getPiecePostsFound()+1);
									SecurityTools.digestBBytes(dig,lp.getPost().getFileReferenceDigest());
	
									dolist.add(lp);
	
									Log.info("Adding piece. " + c);
									} 
								else
									{
									Log.info("Piece was not proper for the download!");
									}
								}
							else
								{
								Log.info("Post message was not a PostMessage");
								}
							}

							}
						finally
							{
							qr.Close();
							}
						
						CoreDB.saveFileStatus(fs);
						fireFileStatusEvent(fs);
						
						Log.info("Ok!  Number of pieces: "+dolist.size());
						byte[] chkdig = new byte[dig.getDigestSize()];
						
						dig.doFinal(chkdig, 0);
	
						BBytes chkb = new BBytes(chkdig);
							
						// Pieces are requested only when the recomputed digest matches the
						// metafile. A match sets fnd, which stops trying further master posts.
						if(chkb.equals(digofdigs))
							{
							fnd=true;
	
							Log.info("Digest matches!");
							
							for(LocalPost lp:dolist)
								{
								PostMessage ppm = (PostMessage) lp.getPost().getMessage();
								
								if(fs.isDeepDownload())
									{
									CoreUser.resetHasFileRecords(fs.getNetworkId(), lp.getPost().getFileReferenceDigest());
									}
								
								CoreUser.downloadFile(fs.getNetworkId(),lp.getPost().getFileReferenceDigest(),fs.getFile(), ppm.getNum0(), ppm.getNum1(),false,fs.getPriority());
	
								Log.info("Download piece! : " + ppm.getNum0() + " : "
										+ ppm.getNum1() + " :: "+ fs.getFile().getPath());
								}
	
							}
						}
						
					}
				
					}
				finally
					{
					qr2.Close();
					}
				
				// Reached when no master post gave a match, including when none was found; the
				// status is marked corrupted.
				if(!fnd)
					{
					Log.warning("Digest of digests did not match the expected digest from the metafile!");
					fs.setCorrupted(true);
					CoreDB.saveFileStatus(fs);
					fireFileStatusEvent(fs);
					}
					
				} 
			catch (Exception e)
				{
				e.printStackTrace();
				Log.warning("Could not verify metafile: "+e.getMessage());
				fs.setCorrupted(true);
				CoreDB.saveFileStatus(fs);
				fireFileStatusEvent(fs);
				}
			}
		
		
		// The second lookup is by file path and treats the download as a piece of a tracked file.
		fs = CoreDB.getFileStatus(filelist.getFile());
		Log.info("Is this a piece? "+fs+" checing: "+filelist.getFile().getPath());
		if(fs!=null)
			{
			Log.info("Adding piece for: "+fs.getFile().getPath());
			
			// Counts each reported download, so a piece reported twice is counted twice; for
			// example 3 of 4 parts becomes 4.
			fs.setNumberPartsPresent(fs.getNumberPartsPresent()+1);
			CoreDB.saveFileStatus(fs);
			
			fireFileStatusEvent(fs);

			}
		
		
		}

	@Override
	public void downloadFailed(Object dig)
		{
		}

	@Override
	public void connectionEvent(ConnectionUpdateInterface con)
		{
		}

	@Override
	public void connectionFailure(Peer p)
		{
		}

	public boolean isAutoDownloadFiles()
		{
		return AutoDownloadFiles;
		}

	public void setAutoDownloadFiles(boolean autoDownloadFiles)
		{
		AutoDownloadFiles = autoDownloadFiles;
		}

	public long getMinRankForAutoDownload()
		{
		return MinRankForAutoDownload;
		}

	public void setMinRankForAutoDownload(long minRankForAutoDownload)
		{
		MinRankForAutoDownload = minRankForAutoDownload;
		}
	
	
	public long getDefaultPriority()
		{
		return(DefaultPriority);
		}


	public void setDefaultPriority(long defaultPriority)
		{
		DefaultPriority = defaultPriority;
		}

	public File getDefaultDownloadDir()
		{
		return DefaultDownloadDir;
		}

	public TimeInterface getTime()
		{
		return Time;
		}

	public void setTime(TimeInterface time)
		{
		Time = time;
		}
	

	
	}
