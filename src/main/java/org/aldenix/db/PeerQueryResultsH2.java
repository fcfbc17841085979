/*
 * Turns the hits of a Lucene search over peer documents into results. getHits reads each hit's
 * stored binary peer id and loads the peer through DB.getPeer. getMap copies the nickname,
 * introduction, dates and rank stored in the index into a key/value map. obj2Fields builds a map
 * with the same keys from a LocalPeer. A bad index or any exception makes getHits or getMap return
 * null.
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
import org.aldenix.db.so.LocalPeer;
import org.aldenix.utilities.BBytes;

public class PeerQueryResultsH2 extends TopDocsCacheQueryResultsAbstract {
	/**
	 * Set once by the constructor and used only by getHits to resolve a stored id.
	 */
	private DataBaseCoreImplH2 DB;
	
	public PeerQueryResultsH2(TopDocs t, IndexSearcher s, DirectoryReader reader, DataBaseCoreImplH2 db) {
		super(t, s, reader);
		DB = db;
	}
	
	@Override
	public Object getHits(int i) {
		// Valid indexes are 0 to scoreDocs.length - 1; with 5 hits, i = 5 returns null.
		if(i < 0 || i >= getCurDocs().scoreDocs.length) {
			return null;
		}
		
		ScoreDoc sd = getCurDocs().scoreDocs[i]; 
		try {
			Document d = getSearcher().doc(sd.doc);
			// Without an id field the hit is null; a non-StoredField id throws ClassCastException
			// and ends in the catch as null.
			StoredField lf = (StoredField)(d.getField(DataBaseLuceneIndexer.PEER_ID_STR));
			if(lf == null) {
				return null;
			}
			BBytes lfb = new BBytes(lf.binaryValue().bytes);
			return DB.getPeer(lfb);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Absent fields are skipped, not mapped to null. Dates are rebuilt as Date from the stored
	 * long, and the rank becomes a Long.
	 */
	public static Map<String, Object> getMapStatic(Document d) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			IndexableField lf = d.getField(DataBaseLuceneIndexer.PEER_NICKNAME_STR);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.PEER_NICKNAME_STR, lf.stringValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.PEER_INTRO_STR);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.PEER_INTRO_STR, lf.stringValue());
			}
			lf = d.getField(DataBaseLuceneIndexer.PEER_CDATE);
			if(lf != null) {
				Number n = lf.numericValue();
				data.put(DataBaseLuceneIndexer.PEER_CDATE, new Date(n.longValue()));
			}
			lf = d.getField(DataBaseLuceneIndexer.PEER_DATE);
			if(lf != null) {
				Number n = lf.numericValue();
				data.put(DataBaseLuceneIndexer.PEER_DATE, new Date(n.longValue()));
			}
			lf = d.getField(DataBaseLuceneIndexer.PEER_RANK);
			if(lf != null) {
				data.put(DataBaseLuceneIndexer.PEER_RANK, lf.numericValue().longValue());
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
	 * Any object other than a LocalPeer, including null, gives null. The key set matches
	 * getMapStatic, with values taken from the peer and its wrapper.
	 */
	public static Map<String, Object> obj2FieldsStatic(Object obj) {
		if(obj == null || !(obj instanceof LocalPeer)) {
			return null;
		}
		LocalPeer lp = (LocalPeer)obj;
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(DataBaseLuceneIndexer.PEER_NICKNAME_STR, lp.getPeer().getNickSig());
		data.put(DataBaseLuceneIndexer.PEER_INTRO_STR, lp.getPeer().getIntroduction());
		data.put(DataBaseLuceneIndexer.PEER_CDATE, lp.getPeer().getRDate());
		data.put(DataBaseLuceneIndexer.PEER_DATE, lp.getLocalDate());
		data.put(DataBaseLuceneIndexer.PEER_RANK, lp.getRank());
		return data;
	}
	
	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return obj2FieldsStatic(obj);
	}
}
