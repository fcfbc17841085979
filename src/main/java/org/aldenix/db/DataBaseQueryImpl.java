/*
 * Answers searches for posts, public posts, networks, peers and network authorizations, and
 * stores, deletes and lists saved SearchQuery objects. Each search method first checks whether its
 * search text holds any non-whitespace character. If it does, it builds a Lucene query string,
 * parses it with the one shared parser, and runs it on a reader freshly opened over the index
 * directory under the base directory. If it does not, it builds a db4o query over the stored
 * objects and sorts it by descending into nested fields by name. Lucene hits are handed, together
 * with the searcher, reader and container, to result objects, while db4o object sets are wrapped
 * with their result cap.
 */
package org.aldenix.db;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Constraint;
import com.db4o.query.Query;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.queryparser.flexible.standard.config.NumericConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

/** A Class designed for querying a database */
public class DataBaseQueryImpl implements DataBaseQueryInterface{
	public static final Logger Log = Logger.getLogger(DataBaseQueryImpl.class.getName());

    /**
     * Root directory. Every Lucene search joins it with DataBaseCoreImpl.INDEX_DIR to find the
     * index, so the index must sit in that subdirectory.
     */
    private String BaseDir;
	/**
	 * One parser, configured once in the constructor, is reused by every Lucene search in this
	 * class.
	 */
	private StandardQueryParser Parser;
    /**
     * Used for every db4o query and also passed to each Lucene result object.
     */
    private ObjectContainer DB;
	
	/**
	 * The container is kept as given and is not closed here. The parser's numeric map must be in
	 * place before any search, because fields missing from it are parsed as plain text terms.
	 */
	public DataBaseQueryImpl(String basedir,ObjectContainer db) throws IOException{
		DB=db;
        BaseDir=basedir;
		Parser = new StandardQueryParser(new OFSAnalyzer(Version.LUCENE_44));
		
		// Maps an index field name to how its numeric values and ranges in query text are parsed.
		// Field names not listed here are treated as text.
		HashMap<String, NumericConfig> numconfig = new HashMap<String, NumericConfig>();
		// Lucene precision step 6 with a default-locale DecimalFormat for reading numbers. Range
		// queries only find values if this step agrees with the step used when the fields were
		// indexed. The same instance is shared by all long fields below.
		NumericConfig nc = new NumericConfig(6,new DecimalFormat(),FieldType.NumericType.LONG);
		NumericConfig dc = new NumericConfig(6,new DecimalFormat(),FieldType.NumericType.DOUBLE);
		numconfig.put(DataBaseCoreImpl.PUBLIC_POST_DATE, nc);
		numconfig.put(DataBaseCoreImpl.PUBLIC_POST_ID0, nc);
		numconfig.put(DataBaseCoreImpl.PUBLIC_POST_ID1, nc);
		numconfig.put(DataBaseCoreImpl.PUBLIC_POST_PEERID0, nc);
		numconfig.put(DataBaseCoreImpl.PUBLIC_POST_PEERID1, nc);
		numconfig.put(DataBaseCoreImpl.NETWORK_DATE, nc);
		numconfig.put(DataBaseCoreImpl.NETWORK_ID0, nc);
		numconfig.put(DataBaseCoreImpl.NETWORK_ID1, nc);
		numconfig.put(DataBaseCoreImpl.NETWORK_PEERID0, nc);
		numconfig.put(DataBaseCoreImpl.NETWORK_PEERID1, nc);
		numconfig.put(DataBaseCoreImpl.PEER_DATE, nc);
		numconfig.put(DataBaseCoreImpl.PEER_ID0, nc);
		numconfig.put(DataBaseCoreImpl.PEER_ID1, nc);
		numconfig.put(DataBaseCoreImpl.POST_NETID0, nc);
		numconfig.put(DataBaseCoreImpl.POST_NETID1, nc);
		numconfig.put(DataBaseCoreImpl.POST_DATE, nc);
		numconfig.put(DataBaseCoreImpl.POST_PEERID0, nc);
		numconfig.put(DataBaseCoreImpl.POST_PEERID1, nc);
		numconfig.put(DataBaseCoreImpl.POST_ID0, nc);
		numconfig.put(DataBaseCoreImpl.POST_ID1, nc);
		numconfig.put(DataBaseCoreImpl.POST_FILEREF0, nc);
		numconfig.put(DataBaseCoreImpl.POST_FILEREF1, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF00, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF01, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF10, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF11, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF20, nc);
		numconfig.put(DataBaseCoreImpl.POST_REF21, nc);
		numconfig.put(DataBaseCoreImpl.POST_USETEMPLATE0, nc);
		numconfig.put(DataBaseCoreImpl.POST_USETEMPLATE1, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM0, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM1, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM2, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM3, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM4, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM5, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM6, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM7, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM8, nc);
		numconfig.put(DataBaseCoreImpl.POST_NUM9, nc);
		numconfig.put(DataBaseCoreImpl.POST_PEERRANK, nc);
		// Only the ten POST_DOUBLE fields are read as doubles. Every other numeric field above is
		// read as a long.
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE0, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE1, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE2, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE3, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE4, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE5, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE6, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE7, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE8, dc);
		numconfig.put(DataBaseCoreImpl.POST_DOUBLE9, dc);

		// Applied once the map is complete, so every field above is covered from the first search
		// on.
		Parser.setNumericConfigMap(numconfig);
	}

	
	/**
	 * Does nothing. Readers opened by searches are passed to the result objects and are not
	 * tracked here.
	 */
	@Override
	public void Close() {
	}

	@Override
	public QueryResultsInterface searchPosts(SearchQuery srch) {
	        try{
	        	// The query text is built by the SearchQuery itself. It decides which path below
	        	// is taken.
	        	String qstring =srch.buildQueryString();
	        	
	    		// An empty or all-whitespace string, such as "  ", finds no match. It then skips
	    		// Lucene and runs an unfiltered db4o query over every LocalPost.
	    		Matcher m = Pattern.compile("\\S+").matcher(qstring);
	    		if(!m.find()){
	    			Query q = DB.query();
	    			q.constrain(LocalPost.class);
	    			// Four field names form one nested sort path. Sorting uses only the leading
	    			// run of non-null names. For example, t0="a", t1=null, t2="c" sorts by field a
	    			// alone, and a null t0 leaves the result unsorted.
	    			String t0 = srch.getLocalPostSort();
	    			String t1 = srch.getPostSort();
	    			String t2 = srch.getPostMessageSort();
	    			String t3 = srch.getPostMessageSubSort();

	    			if(t0!=null){ 
	    				if(t1!=null){
	    	    			if(t2!=null){
	    	    				if(t3!=null){
	    	    					// SortReverse picks descending order, otherwise ascending. The
	    	    					// same choice is repeated at each depth of the path.
	    	    					if(srch.SortReverse){
	    	    						q.descend(t0).descend(t1).descend(t2).descend(t3).orderDescending();
	    	    					}else{
	    	    						q.descend(t0).descend(t1).descend(t2).descend(t3).orderAscending();
	    	    					}
	    	    				}else{
	    	    					if(srch.SortReverse){
	    	    						q.descend(t0).descend(t1).descend(t2).orderDescending();
	    	    					}else{
	    	    						q.descend(t0).descend(t1).descend(t2).orderAscending();
	    	    					}
	    	    				}

	    	    			}else{
	    	    				if(srch.SortReverse){
	    	    					q.descend(t0).descend(t1).orderDescending();
	    	    				}else{
	    	    					q.descend(t0).descend(t1).orderAscending();
	    	    				}
	    	    			}

	    				}else{
	    					if(srch.SortReverse){
	    						q.descend(t0).orderDescending();
	    					}else{
	    						q.descend(t0).orderAscending();
	    					}
	    				}

	    			}

	    			ObjectSet<LocalPost> osa = q.execute();
	    			// The db4o object set is capped at MaxResults by the wrapper, not by the
	    			// query.
	    			return new PostsQueryResultsObjectSetImpl(osa,srch.MaxResults);
	    		}


	    		File idxdir = new File(BaseDir + File.separator + DataBaseCoreImpl.INDEX_DIR);	    		
	    		SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
	    		// A new reader is opened on every call, so each search sees the index as it
	    		// currently is on disk. The reader and searcher are handed to the result object
	    		// and are closed here only if the search fails.
	    		DirectoryReader reader = DirectoryReader.open(fsdir);
	    		// If parsing or searching fails, both the reader and the directory are closed
	    		// before the exception is rethrown. The outer catch then turns it into an empty
	    		// result.
	    		try{
	    		IndexSearcher searcher = new IndexSearcher(reader);
	    		Log.info("qstring: " + qstring);
	            // Terms in the query string without a field prefix are searched in the "comment"
	            // field.
	            org.apache.lucene.search.Query q = Parser.parse(qstring, "comment");
	        	// A null sort leaves hits in Lucene relevance order. Otherwise the given Sort
	        	// orders them, with no filter.
	        	Sort s = srch.getSort();
	        	TopDocs d=null;
	        	if(s!=null){
	        		d = searcher.search(q, null, srch.MaxResults,s);
	        		Log.info("totalHits: " + d.totalHits);
	        	}else{
	        		d = searcher.search(q, srch.MaxResults);
	        		Log.info("totalHits: " + d.totalHits);
	        	}
	    		// The result object now holds the reader and searcher, so this method no longer
	    		// closes them on success.
	    		return new PostsQueryResultsImpl(d, searcher, reader,DB);
	    		}catch(Exception e){
	    			reader.close();
	    			fsdir.close();
	    			throw e;
	    		}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        return new EmptyQueryResults();
	}


	@Override
	public void saveSearchQuery(SearchQuery srch) {
		// A db4o store of an object already held by the container updates it instead of adding a
		// copy.
		DB.store(srch);		
	}


	@Override
	public void deleteSearchQuery(SearchQuery srch) {
		DB.delete(srch);		
	}


	@Override
	public List<SearchQuery> getSearchQuerys() {
		Query q = DB.query();
		q.constrain(SearchQuery.class);
		ObjectSet<SearchQuery> osa = q.execute();
		LinkedList<SearchQuery> r = new LinkedList<SearchQuery>();
		r.addAll(osa);
		return r;		
	}

	
	/**
	 * Maps a column name to a Lucene sort for network hits. The id columns sort as longs and title
	 * and description sort as strings. A null or unknown column falls back to NETWORK_DATE, so
	 * col="xyz" sorts by date. reverse=true gives descending order.
	 */
	private Sort getNetworkSort(String col,boolean reverse){
		if(col!=null){
			if(col.equals(DataBaseCoreImpl.NETWORK_ID0)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_ID0, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.NETWORK_ID1)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_ID1, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.NETWORK_PEERID0)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_PEERID0, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.NETWORK_PEERID1)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_PEERID1, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.NETWORK_DESCRIPTION)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_DESCRIPTION, SortField.Type.STRING ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.NETWORK_TITLE)){
				return new Sort(new SortField(DataBaseCoreImpl.NETWORK_TITLE, SortField.Type.STRING ,reverse));
			}
		}
		return new Sort(new SortField(DataBaseCoreImpl.NETWORK_DATE, SortField.Type.LONG ,reverse));
	}

	
	@Override
	public QueryResultsInterface searchNetworks(String terms, String sortfield,int max,boolean reverse) {
		if(terms!=null){
			Matcher m = Pattern.compile("\\S+").matcher(terms);
			if(m.find()){
				try{
					// A field prefix binds only to the term right after it. For terms "foo bar",
					// "bar" is searched only in the default field, which is NETWORK_DESCRIPTION in
					// the parse below.
					String qt= DataBaseCoreImpl.NETWORK_TITLE + ":" + terms + " OR " + DataBaseCoreImpl.NETWORK_DESCRIPTION + ":" + terms;
					File idxdir = new File(BaseDir + File.separator + DataBaseCoreImpl.INDEX_DIR);	    		
					SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
					DirectoryReader reader = DirectoryReader.open(fsdir);
					try{
					IndexSearcher searcher = new IndexSearcher(reader);
					Log.info("qstring: " + qt);
					org.apache.lucene.search.Query q = Parser.parse(qt, DataBaseCoreImpl.NETWORK_DESCRIPTION);
					TopDocs d=null;
					// Hits are capped at max and always sorted, by date when no known sort field
					// is given.
					d = searcher.search(q, null, max,getNetworkSort(sortfield, reverse));
					Log.info("totalHits: " + d.totalHits);
					return new NetworkQueryResultsImpl(d, searcher, reader, DB);
					}catch(Exception e){
						reader.close();
						throw e;
					}
				}catch(Exception e){
					e.printStackTrace();
					return new EmptyQueryResults();
				}
			}
		}

		// Reached when terms is null or blank. Every stored LocalNetwork is listed with no filter.
		Query q = DB.query();
		q.constrain(LocalNetwork.class);
		if(sortfield==null){
			sortfield = DataBaseCoreImpl.NETWORK_DATE;
		}

		// The field names below must match the field names of the stored classes. Unlike the
		// Lucene path, a sortfield matching none of the constants leaves this query unsorted.
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_DATE)){
			if(reverse){
				q.descend("LocalDate").orderDescending();
			}else{
				q.descend("LocalDate").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_DESCRIPTION)){
			if(reverse){
				q.descend("Network").descend("Description").orderDescending();
			}else{
				q.descend("Network").descend("Description").orderAscending();
			}
		}
		// A network id is sorted by one of its two index halves inside the signature digest. ID0
		// sorts by Index0 and ID1 by Index1.
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_ID0)){
			if(reverse){
				q.descend("Network").descend("Signature").descend("Digest").descend("Index0").orderDescending();
			}else{
				q.descend("Network").descend("Signature").descend("Digest").descend("Index0").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_ID1)){
			if(reverse){
				q.descend("Network").descend("Signature").descend("Digest").descend("Index1").orderDescending();
			}else{
				q.descend("Network").descend("Signature").descend("Digest").descend("Index1").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_PEERID0)){
			if(reverse){
				q.descend("Network").descend("Signature").descend("PeerIdentifier").descend("Index0").orderDescending();
			}else{
				q.descend("Network").descend("Signature").descend("PeerIdentifier").descend("Index0").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_PEERID1)){
			if(reverse){
				q.descend("Network").descend("Signature").descend("PeerIdentifier").descend("Index1").orderDescending();
			}else{
				q.descend("Network").descend("Signature").descend("PeerIdentifier").descend("Index1").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.NETWORK_TITLE)){
			if(reverse){
				q.descend("Network").descend("Title").orderDescending();
			}else{
				q.descend("Network").descend("Title").orderAscending();
			}
		}
		// Only the execution is guarded here. A failure gives an empty result instead of an
		// exception.
		try{
			ObjectSet<LocalNetwork> osa = q.execute();
			return new NetworkQueryResultsObjectSetImpl(osa,max);
		}catch(Exception e){
			return new EmptyQueryResults();
		}
	}

	
	/**
	 * Same mapping as for networks. The id columns sort as longs and the two message columns as
	 * strings, with PUBLIC_POST_DATE for a null or unknown column.
	 */
	private Sort getPublicPostSort(String col,boolean reverse){
		if(col!=null){
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_ID0)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_ID0, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_ID1)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_ID1, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_PEERID0)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_PEERID0, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_PEERID1)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_PEERID1, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_DECODED_MESSAGE)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_DECODED_MESSAGE, SortField.Type.STRING ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PUBLIC_POST_MESSAGE)){
				return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_MESSAGE, SortField.Type.STRING ,reverse));
			}
		}
		return new Sort(new SortField(DataBaseCoreImpl.PUBLIC_POST_DATE, SortField.Type.LONG ,reverse));
	}
	

	
	@Override
	public QueryResultsInterface searchPublicPosts(String terms, boolean enc,
			String sortfield, int max,boolean reverse) {
		if(terms!=null){
			Matcher m = Pattern.compile("\\S+").matcher(terms);
			if(m.find()){
				try{
					// With terms "hello" and enc=false, the query becomes (DECODED_MESSAGE:hello
					// OR MESSAGE:hello) AND ENCRYPTED:0. The parentheses keep the flag test
					// applied to both alternatives.
					String qt = "(" + DataBaseCoreImpl.PUBLIC_POST_DECODED_MESSAGE + ":" + terms + " OR " + DataBaseCoreImpl.PUBLIC_POST_MESSAGE + ":" + terms + ") AND ";
					// enc=true restricts hits to documents whose PUBLIC_POST_PRIVATE field is 1.
					// enc=false keeps only those with PUBLIC_POST_ENCRYPTED 0.
					if(enc){
						qt += DataBaseCoreImpl.PUBLIC_POST_PRIVATE + ":1";
					}else{
						qt += DataBaseCoreImpl.PUBLIC_POST_ENCRYPTED + ":0";
					}
					File idxdir = new File(BaseDir + File.separator + DataBaseCoreImpl.INDEX_DIR);	    		
					SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
					DirectoryReader reader = DirectoryReader.open(fsdir);
					try{
					IndexSearcher searcher = new IndexSearcher(reader);
					Log.info("qstring: " + qt);
					org.apache.lucene.search.Query q = Parser.parse(qt, DataBaseCoreImpl.PUBLIC_POST_MESSAGE);
					TopDocs d=null;
					d = searcher.search(q, null, max,getPublicPostSort(sortfield, reverse));
					Log.info("totalHits: " + d.totalHits);
					return new PublicPostQueryResultsImpl(d, searcher, reader, DB);
					}catch(Exception e){
						reader.close();
						throw e;
					}
				}catch(Exception e){
					e.printStackTrace();
					return new EmptyQueryResults();
				}
			}
		}

		Query q = DB.query();
		q.constrain(LocalPublicPost.class);

		// Applies the same restriction as the Lucene path, on the stored objects. Constraining a
		// descended field filters the LocalPublicPost results on that field's value.
		if(enc){
			q.descend("PrivateMessage").constrain(true);
		}else{
			q.descend("PublicPost").descend("Encrypted").constrain(false);
		}		
		// A null sortfield means LocalDate order. An unknown one leaves the results unsorted.
		if(sortfield==null){
			sortfield = DataBaseCoreImpl.PUBLIC_POST_DATE;
		}

		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_DATE)){
			if(reverse){
				q.descend("LocalDate").orderDescending();
			}else{
				q.descend("LocalDate").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_ID0)){
			if(reverse){
				q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index0").orderDescending();
			}else{
				q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index0").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_ID1)){
			if(reverse){
				q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index1").orderDescending();
			}else{
				q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index1").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_PEERID0)){
			if(reverse){
				q.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index0").orderDescending();
			}else{
				q.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index0").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_PEERID1)){
			if(reverse){
				q.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index1").orderDescending();
			}else{
				q.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index1").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_MESSAGE)){
			if(reverse){
				q.descend("PublicPost").descend("Message").orderDescending();
			}else{
				q.descend("PublicPost").descend("Message").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PUBLIC_POST_DECODED_MESSAGE)){
			if(reverse){
				q.descend("DecodedMessage").orderDescending();
			}else{
				q.descend("DecodedMessage").orderAscending();
			}
		}

		// Not wrapped in try, so a db4o failure here reaches the caller as an exception rather
		// than an empty result.
		ObjectSet<LocalPublicPost> osa = q.execute();
		return new PublicPostQueryResultsObjectSetImpl(osa,max);
	}


	/**
	 * Id columns sort as longs, and intro and nickname as strings. Anything else, including null,
	 * sorts by PEER_DATE.
	 */
	private Sort getPeerSort(String col,boolean reverse){
		if(col!=null){
			if(col.equals(DataBaseCoreImpl.PEER_ID0)){
				return new Sort(new SortField(DataBaseCoreImpl.PEER_ID0, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PEER_ID1)){
				return new Sort(new SortField(DataBaseCoreImpl.PEER_ID1, SortField.Type.LONG ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PEER_INTRO)){
				return new Sort(new SortField(DataBaseCoreImpl.PEER_INTRO, SortField.Type.STRING ,reverse));
			}
			if(col.equals(DataBaseCoreImpl.PEER_NICKNAME)){
				return new Sort(new SortField(DataBaseCoreImpl.PEER_NICKNAME, SortField.Type.STRING ,reverse));
			}
		}
		return new Sort(new SortField(DataBaseCoreImpl.PEER_DATE, SortField.Type.LONG ,reverse));
	}


	@Override
	public QueryResultsInterface searchPeers(String terms, String sortfield,int max, boolean reverse) {
		if(terms!=null){
			Matcher m = Pattern.compile("\\S+").matcher(terms);
			if(m.find()){
				try{
					// Searches nickname or introduction. Extra terms after the first are searched
					// in the default field PEER_INTRO, given in the parse below.
					String qt= DataBaseCoreImpl.PEER_NICKNAME + ":" + terms + " OR " + DataBaseCoreImpl.PEER_INTRO + ":" + terms;
					File idxdir = new File(BaseDir + File.separator + DataBaseCoreImpl.INDEX_DIR);	    		
					SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
					DirectoryReader reader = DirectoryReader.open(fsdir);
					try{
					IndexSearcher searcher = new IndexSearcher(reader);
					Log.info("qstring: " + qt);
					org.apache.lucene.search.Query q = Parser.parse(qt, DataBaseCoreImpl.PEER_INTRO);
					TopDocs d=null;
					d = searcher.search(q, null, max,getPeerSort(sortfield, reverse));
					Log.info("totalHits: " + d.totalHits);
					return new PeerQueryResultsImpl(d, searcher, reader, DB);
					}catch(Exception e){
						reader.close();
						throw e;
					}
				}catch(Exception e){
					e.printStackTrace();
					return new EmptyQueryResults();
				}
			}
		}

		// Blank or null terms list every stored LocalPeer, sorted by the matching nested field.
		Query q = DB.query();
		q.constrain(LocalPeer.class);
		if(sortfield==null){
			sortfield = DataBaseCoreImpl.PEER_DATE;
		}

		if(sortfield.equals(DataBaseCoreImpl.PEER_DATE)){
			if(reverse){
				q.descend("LocalDate").orderDescending();
			}else{
				q.descend("LocalDate").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PEER_ID0)){
			if(reverse){
				// A peer id is compared by the Index0 or Index1 half of the peer's Identity.
				q.descend("Peer").descend("Identity").descend("Index0").orderDescending();
			}else{
				q.descend("Peer").descend("Identity").descend("Index0").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PEER_ID1)){
			if(reverse){
				q.descend("Peer").descend("Identity").descend("Index1").orderDescending();
			}else{
				q.descend("Peer").descend("Identity").descend("Index1").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PEER_INTRO)){
			if(reverse){
				q.descend("Peer").descend("Introduction").orderDescending();
			}else{
				q.descend("Peer").descend("Introduction").orderAscending();
			}
		}
		if(sortfield.equals(DataBaseCoreImpl.PEER_NICKNAME)){
			if(reverse){
				q.descend("Peer").descend("Nickname").orderDescending();
			}else{
				q.descend("Peer").descend("Nickname").orderAscending();
			}
		}
		
		// As with public posts, exceptions here are not caught.
		ObjectSet<LocalPeer> osa = q.execute();
		return new PeerQueryResultsObjectSetImpl(osa,max);
	}

	
	@Override
	public QueryResultsInterface queryNetworkAuths(BBytes networkid) {
		Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
		// Both halves of the network id must match, joined by and(). The results come newest first
		// by LocalDate, with no cap.
		Constraint c0 = q.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		q.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1()).and(c0);
		q.descend("LocalDate").orderDescending();
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		return new NetworkAuthQueryResultsObjectSetImpl(osa,Integer.MAX_VALUE);
	}


	@Override
	public QueryResultsInterface queryMyNetworkAuths(String terms) {
		if(terms!=null){
			Matcher m = Pattern.compile("\\S+").matcher(terms);
			if(m.find()){
				try{
					// Only networks indexed with NETWORK_AUTH 1 match. The terms are searched in
					// title or description, grouped so that the AND applies to both.
					String qt = "( "+ DataBaseCoreImpl.NETWORK_TITLE + ":" + terms + " OR " + DataBaseCoreImpl.NETWORK_DESCRIPTION + ":" + terms + " ) AND " + DataBaseCoreImpl.NETWORK_AUTH + ":1";
					File idxdir = new File(BaseDir + File.separator + DataBaseCoreImpl.INDEX_DIR);	    		
					SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
					DirectoryReader reader = DirectoryReader.open(fsdir);
					try{
					IndexSearcher searcher = new IndexSearcher(reader);
					Log.info("qstring: " + qt);
					org.apache.lucene.search.Query q = Parser.parse(qt, DataBaseCoreImpl.NETWORK_DESCRIPTION);
					TopDocs d=null;
					// The sort is fixed at newest NETWORK_DATE first, and the hit count is not
					// limited.
					d = searcher.search(q, null, Integer.MAX_VALUE,getNetworkSort(DataBaseCoreImpl.NETWORK_DATE, true));
					Log.info("totalHits: " + d.totalHits);
					return new NetworkAuthQueryResultsImpl(d, searcher, reader, DB);
					}catch(Exception e){
						reader.close();
						throw e;
					}
				}catch(Exception e){
					e.printStackTrace();
					return new EmptyQueryResults();
				}
			}			
		}
		// Without search terms, the first stored MyPeerDataSO supplies this node's own peer
		// identity. If none is stored, the result is empty.
		Query q = DB.query();
		q.constrain(MyPeerDataSO.class);
		ObjectSet<MyPeerDataSO> osa = q.execute();
		if(osa.size()>0){
			MyPeerDataSO myd = osa.get(0);
			BBytes myid = myd.getPeer().getPeer().getIdentity();
			q = DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			// Finds every authorization whose PeerId equals the local identity in both halves.
			// These results are not sorted.
			Constraint c0 = q.descend("NetworkAuthorization").descend("PeerId").descend("Index0").constrain(myid.getIndex0());
			q.descend("NetworkAuthorization").descend("PeerId").descend("Index1").constrain(myid.getIndex1()).and(c0);
			ObjectSet<LocalNetworkAuthorization> osa2 = q.execute();
			return new NetworkAuthQueryResultsObjectSetImpl(osa2,Integer.MAX_VALUE);
		}
		return new EmptyQueryResults();		
	}

}
