package org.aldenix.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * H2-backed store. Each method takes a pooled connection, fetches a prepared statement by name and
 * hands the connection back with Pool.done. Exceptions are printed and swallowed, so callers get
 * null, nothing, or a list cut short, never an exception.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

	private ConnectionPool Pool;
	
	
	/**
	 * Codes stored in MESSAGETYPE to say which table MESSAGEID refers to.
	 */
	public static int MESSAGE_POST_TYPE=0;
	public static int MESSAGE_TEMPLATE_TYPE=1;

	
	private DataBaseLuceneIndexer Indexer;
	

	/** PostTemplate that also carries its database row id */
	public class PostTemplateExt extends PostTemplate {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}


	/** Internal methods */

	   private LocalPost getLocalPostFromRS(ResultSet rs)throws SQLException{
		   			// Builds a LocalPost around a Post around a SignedDigest, so the signature
		   			// setters below fill the object the post already references.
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

					// MESSAGEID of 0 means the row has no message. getLong also returns 0 for SQL
					// NULL, so a NULL id counts as no message too. MESSAGETYPE picks the table to
					// load from, and any type other than the two constants leaves the message
					// unset.
					int type=rs.getInt("MESSAGETYPE");
					long mid=rs.getLong("MESSAGEID");
					if(mid!=0){
						if(type==MESSAGE_POST_TYPE){
							// getPostMessage and getPostTemplate each take their own pooled
							// connection, so reading one post row makes a nested pool request
							// while the caller's result set is open.
							PostMessage pm=getPostMessage(mid);
							p.setMessage(pm);
						}
						if(type==MESSAGE_TEMPLATE_TYPE){
							PostTemplate pt=getPostTemplate(mid);
							p.setMessage(pt);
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
				 

	   
	   private PostTemplate getPostTemplate(long id){
		   try{
				ConnectionStatements Con=Pool.getCon();
				PreparedStatement s = Con.getStatement("getPostTemplate0");
				s.setLong(1, id);
				ResultSet rs = s.executeQuery();
				// The result stays null when no row matches the id. The row id is kept on the
				// PostTemplateExt.
				PostTemplateExt pt=null;
				if(rs.next()){
					pt=new PostTemplateExt();
					pt.setId(rs.getLong("ID"));
					
					// Every template field, including the BOOL, NUM and DOUBLE columns, is read as
					// a String, unlike getPostMessage, which reads typed values.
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
				Pool.done(Con);
				return pt;
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;

	   }
	   
	   private PostMessage getPostMessage(long id){
		   try{
				ConnectionStatements Con=Pool.getCon();
				PreparedStatement s = Con.getStatement("getPostMessage0");
				s.setLong(1, id);
				ResultSet rs = s.executeQuery();
				if(rs.next()){
					PostMessage pm=new PostMessage();
					
					// getBytes returns null for SQL NULL. Only non-null values are wrapped, so an
					// absent reference leaves the field unset instead of holding an empty BBytes.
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
					
					// getBoolean, getLong and getDouble return false, 0 and 0.0 for SQL NULL, so a
					// NULL column can't be told apart from those values after loading.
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


					// The connection is handed back on both the found and not-found paths before
					// returning.
					Pool.done(Con);
					return pm;
				}
				Pool.done(Con);
			}catch(Exception e){
				e.printStackTrace();
			}
	    return null;
	   }
	   
	   
	/** Post methods */

	public List<LocalPost> getPosts(int max) {
		// Only the DIGEST column is collected here. The returned DataBaseList is built from these
		// digests and a DataBaseGetLocalPost bound to this instance. After a failure it holds
		// whatever digests were read before the error, possibly none.
		List<BBytes> r=new LinkedList<BBytes>();
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getPosts1");
			s.setInt(1, max);
			ResultSet rs = s.executeQuery();
			while(rs.next()){
                               r.add(rsBBytes(rs,"DIGEST")); 
			}
			Pool.done(Con);
		}catch(Exception e){
			e.printStackTrace();
		}
		return new DataBaseList<LocalPost,BBytes>(r, new DataBaseGetLocalPost(this) );
	}

	@Override
	public List<LocalPost> getPostsReferencingFile(BBytes netid,BBytes dig) {
		List<BBytes> r=new LinkedList<BBytes>();
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getPostsReferencingFile");
			s.setBytes(1, getBytes(netid));
			s.setBytes(2, getBytes(dig));
			ResultSet rs = s.executeQuery();
			while(rs.next()){
                               r.add(rsBBytes(rs,"DIGEST")); 
			}
			Pool.done(Con);
		}catch(Exception e){
			e.printStackTrace();
		}
		return new DataBaseList<LocalPost,BBytes>(r, new DataBaseGetLocalPost(this) );
	}

	

	
	
	/** Network methods */

	@Override
	public void saveLocalNetwork(LocalNetwork nw) {
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalNetwork0");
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
			// PUBLIC has three states, so null is stored as SQL NULL rather than false.
			// getLocalNetworkRS reads it back through wasNull.
			if(nw.getNetwork().getPublic()==null)
				s.setNull(15,java.sql.Types.BOOLEAN);
			else
				s.setBoolean(15,nw.getNetwork().getPublic());
			s.setBoolean(16,nw.isSubscribed());

			s.executeUpdate();
			Pool.done(Con);
			// Indexing runs only after the update succeeds and the connection is back in the pool.
			// A failed update skips it.
			Indexer.indexNetwork(nw,true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Maps the current row to a LocalNetwork without advancing the cursor. The caller positions rs
	 * first.
	 */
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
		n.setPublic(rs.getBoolean("PUBLIC"));
		// getBoolean returns false for SQL NULL, so wasNull is the only way to restore the null
		// state.
		if(rs.wasNull())
			n.setPublic(null);
		ln.setSubscribed(rs.getBoolean("SUBSCRIBED"));
		
		return ln;
	}

	@Override
	public LocalNetwork getLocalNetwork(BBytes id) {
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalNetwork");
			s.setBytes(1, getBytes(id));
			ResultSet rs = s.executeQuery();
			LocalNetwork ln=null;
			if(rs.next()){
				ln=getLocalNetworkRS(rs);

			}
			Pool.done(Con);
			return ln;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}



	/** Public Post methods */
	@Override
	public void saveLocalPublicPost(LocalPublicPost pp) {
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalPublicPost0");
			
			s.setTimestamp(1, getSqlDate(pp.getLocalDate()));
			s.setBoolean(2, pp.isPrivateMessage());
			// Parameter 3 first gets the decoded text. When the post's message is a plain String,
			// that String replaces it and is also copied into the decoded message, so the object
			// matches the stored row.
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
			// Only BBytes messages go to parameter 10. A String message stores NULL here, and
			// getLocalPublicPostRS relies on that NULL to fall back to the decoded text.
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
			// A missing date is bound as an explicit TIMESTAMP NULL.
			if(pp.getPublicPost().getRDate()==null)
				s.setNull(16,java.sql.Types.TIMESTAMP);
			else
				s.setTimestamp(16, getSqlDate(pp.getPublicPost().getRDate()));
			s.setInt(17,pp.getPeerRank());

			s.executeUpdate();
			Pool.done(Con);
			
			Indexer.indexPublicPost(pp, true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * Maps the current row to a LocalPublicPost without advancing the cursor.
	 */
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
		// A NULL ENCMESSAGE means the post was saved with a String message, so the decoded text is
		// restored as the message.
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
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("saveFileStatus0");
			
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
			// A missing request date is stored as SQL NULL and comes back as whatever rsDate gives
			// for NULL.
			if(f.getRequestDate()==null)
				s.setNull(15,java.sql.Types.TIMESTAMP);
			else
				s.setTimestamp(15, getSqlDate(f.getRequestDate()));
			s.setBoolean(16,f.isDeepDownload());
			
			

			s.executeUpdate();
			Pool.done(Con);
			
		}catch(Exception e){
			e.printStackTrace();
		}

	}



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
		// The request date is read from the RDATE column.
		fs.setRequestDate(rsDate(rs,"RDATE"));
		fs.setDeepDownload(rs.getBoolean("DEEP"));
		

		return fs;
	}
	

	@Override
	public List<FileStatus> getFileStatusList() {
		List<FileStatus> r=new LinkedList<FileStatus>();
		try{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s = Con.getStatement("getFileStatusList");

			ResultSet rs = s.executeQuery();
			while(rs.next()){
				r.add(getFileStatusRS(rs));
			}
			Pool.done(Con);
					
			// On failure, the rows mapped before the error are still returned, so an empty list
			// may mean an empty table or an early failure.
			return r;
		}catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}
	
}
