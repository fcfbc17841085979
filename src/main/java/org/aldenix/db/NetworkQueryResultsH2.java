/*
 * Turns the hits of a Lucene search over network documents into results two ways. getHits reads
 * the stored binary network id of the i-th hit and loads the full object through
 * DB.getLocalNetwork. getMap copies the hit's stored index fields into a key/value map. obj2Fields
 * builds a map keyed by the same indexer field names from a LocalNetwork already in hand. getHits
 * and getMap both read the current hits through the inherited getCurDocs and getSearcher, and they
 * return null for a bad index or any failure.
 */
package org.aldenix.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.utilities.BBytes;

public class NetworkQueryResultsH2 extends TopDocsCacheQueryResultsAbstract {
	/**
	 * Set once by the constructor and used only by getHits, to turn a stored id into an object.
	 */
	private DataBaseCoreImplH2 DB;
	
	public NetworkQueryResultsH2(TopDocs t, IndexSearcher s, DirectoryReader reader, DataBaseCoreImplH2 db) {
		super(t, s, reader);
		
		DB = db;
	}
	
	@Override
	public Object getHits(int i) {
		// Bounds check against the current hits array: with 3 hits, i = 3 or i = -1 returns null
		// instead of throwing ArrayIndexOutOfBoundsException.
		if(i < 0 || i >= getCurDocs().scoreDocs.length) {
			return null;
		}
		
		ScoreDoc sd = getCurDocs().scoreDocs[i]; 
		try {
			Document d = getSearcher().doc(sd.doc);
			// A document without an id field gives null. A field that is not a StoredField would
			// throw ClassCastException, which the catch below also turns into null.
			StoredField lf = (StoredField)(d.getField(DataBaseLuceneIndexer.NETWORK_ID_STR));
			if(lf == null) {
				return null;
			}
			// The bytes of the stored binary value become the lookup key passed to
			// DB.getLocalNetwork.
			BBytes lfb = new BBytes(lf.binaryValue().bytes);
			return DB.getLocalNetwork(lfb);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each field is copied only if the document holds it, so callers must expect absent keys. Flag
	 * fields become Boolean, rank and auth counts become Long, and dates become Date built from
	 * the stored long of milliseconds since the epoch.
	 */
	public static Map<String, Object> getMapStatic(Document d) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			IndexableField lf = d.getField(DataBaseLuceneIndexer.NETWORK_TITLE_STR);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_TITLE_STR, lf.stringValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR, lf.stringValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_CREATOR_STR);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_CREATOR_STR, lf.stringValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_AUTH);
			if(lf != null) {
				// Only the exact text "1" maps to true; "0", "true" or any other text maps to
				// false.
				data.put(DataBaseLuceneIndexer.NETWORK_AUTH, lf.stringValue().equals("1"));
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_AUTH_NUM);
			if(lf != null) {
				Number n = lf.numericValue();
				data.put(DataBaseLuceneIndexer.NETWORK_AUTH_NUM, n.longValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_DATE);
			if(lf != null) {
				Number n = lf.numericValue();
				data.put(DataBaseLuceneIndexer.NETWORK_DATE, new Date(n.longValue()));
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_CDATE);
			if(lf != null) {
				Number n = lf.numericValue();
				data.put(DataBaseLuceneIndexer.NETWORK_CDATE, new Date(n.longValue()));
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_PEERRANK);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_PEERRANK, lf.numericValue().longValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_SUBSCRIBE);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_SUBSCRIBE, lf.stringValue().equals("1"));
			}
			lf = d.getField(DataBaseLuceneIndexer.NETWORK_PUBLIC);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.NETWORK_PUBLIC, lf.stringValue().equals("1"));
			}	
			
			return data;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Map<String, Object> getMap(int i) {
		if(i < 0 || i >= getCurDocs().scoreDocs.length) {
			return null;
		}
		
		ScoreDoc sd = getCurDocs().scoreDocs[i]; 
		try {
			Document d = getSearcher().doc(sd.doc);
			
			return getMapStatic(d);
			
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Works from a loaded object rather than the index; anything that is not a LocalNetwork yields
	 * null. NETWORK_AUTH is not put here, unlike getMapStatic.
	 */
	public static Map<String, Object> obj2FieldsStatic(Object obj) {		
		if(obj == null || !(obj instanceof LocalNetwork)) {
			return null;
		}
		LocalNetwork ln = (LocalNetwork)obj;
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(DataBaseLuceneIndexer.NETWORK_TITLE_STR, ln.getNetwork().getTitleSig());
		data.put(DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR, ln.getNetwork().getDescription());
		data.put(DataBaseLuceneIndexer.NETWORK_CREATOR_STR, ln.getCreator());
		data.put(DataBaseLuceneIndexer.NETWORK_AUTH_NUM, ln.getAuthorization());
		data.put(DataBaseLuceneIndexer.NETWORK_DATE, ln.getLocalDate());
		data.put(DataBaseLuceneIndexer.NETWORK_CDATE, ln.getNetwork().getRDate());
		data.put(DataBaseLuceneIndexer.NETWORK_PEERRANK, ln.getPeerRank());
		data.put(DataBaseLuceneIndexer.NETWORK_SUBSCRIBE, ln.isSubscribed());
		// A null public flag on the network is stored as false, so this key never maps to null.
		boolean netpub = false;
		if(ln.getNetwork().getPublic() != null) {
			netpub = ln.getNetwork().getPublic();
		}
		data.put(DataBaseLuceneIndexer.NETWORK_PUBLIC, netpub);
		
		return data;
	}
	
	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return obj2FieldsStatic(obj);
	}
}
