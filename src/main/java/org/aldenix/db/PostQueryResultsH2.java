/*
 * Turns the hits of a Lucene search over post and template documents into results. getHits loads
 * each post through DB.getPost from its stored binary id, then applies the opened flag from the
 * index. getMap copies the stored fields into a key/value map, and the document's DOC_TYPE decides
 * which extra fields are read. obj2Fields builds the same kind of map from a LocalPost, and the
 * class of its message decides the extra fields. A bad index or a caught exception yields null.
 */
package org.aldenix.db;

import java.io.IOException;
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
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.filehandler.FileHandler;
import org.aldenix.utilities.BBytes;

public class PostQueryResultsH2 extends TopDocsCacheQueryResultsAbstract {
	private DataBaseCoreImplH2 DB;
	
	public PostQueryResultsH2(TopDocs t, IndexSearcher s, DirectoryReader reader, DataBaseCoreImplH2 db) {
		super(t, s, reader);
		
		// A null db only prints the current stack trace; construction still completes.
		if(db == null) {
			Thread.dumpStack();
		}
		
		DB = db;
	}
	
	@Override
	public Object getHits(int i) {
		// Same range rule as getMap: only 0 to scoreDocs.length - 1 yields a hit.
		if(i < 0 || i >= getCurDocs().scoreDocs.length) {
			return null;
		}
		
		ScoreDoc sd = getCurDocs().scoreDocs[i]; 
		try {
			Document d = getSearcher().doc(sd.doc);
			StoredField lf = (StoredField)(d.getField(DataBaseLuceneIndexer.POST_ID_STR));
			if(lf == null) {
				return null;
			}
			BBytes lfb = new BBytes(lf.binaryValue().bytes);
			// If DB.getPost returns null and the index has the opened field, setOpened throws and
			// the catch turns the hit into null.
			LocalPost lp = DB.getPost(lfb);
			// the index holds the opened flag, which overrides the stored one
			IndexableField ilf = d.getField(DataBaseLuceneIndexer.POST_OPENED);
			if(ilf != null) {
				lp.setOpened(ilf.stringValue().equals("1"));
			}
			return lp;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A document without DOC_TYPE gives an empty map. Creator nick, rank and both dates are read
	 * for every type. POST_TYPE adds file name, subject, size and local file name. TEMPLATE_TYPE
	 * adds template name and description.
	 */
	public static Map<String, Object> getMapStatic(Document d) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			IndexableField lf = d.getField(DataBaseLuceneIndexer.DOC_TYPE);
			if(lf != null) {
				String type = lf.stringValue();
				lf = d.getField(DataBaseLuceneIndexer.POST_PEERNICK_STR);
				if(lf != null) {
					data.put(DataBaseLuceneIndexer.POST_PEERNICK_STR, lf.stringValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.POST_PEERRANK);
				if(lf != null) {
					Number n = lf.numericValue();
					data.put(DataBaseLuceneIndexer.POST_PEERRANK, n.longValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.POST_DATE);
				if(lf != null) {
					Number n = lf.numericValue();
					data.put(DataBaseLuceneIndexer.POST_DATE, new Date(n.longValue()));
				}
				lf = d.getField(DataBaseLuceneIndexer.POST_CDATE);
				if(lf != null) {
					Number n = lf.numericValue();
					data.put(DataBaseLuceneIndexer.POST_CDATE, new Date(n.longValue()));
				}
				if(type.equals(DataBaseLuceneIndexer.POST_TYPE)) {
					lf = d.getField(DataBaseLuceneIndexer.POST_FILENAME_STR);
					if(lf != null) {
						data.put(DataBaseLuceneIndexer.POST_FILENAME_STR, lf.stringValue());
					}
					
					lf = d.getField(DataBaseLuceneIndexer.POST_SUBJECT_STR);
					if(lf != null) {
						data.put(DataBaseLuceneIndexer.POST_SUBJECT_STR, lf.stringValue());
					}
					
					lf = d.getField(DataBaseLuceneIndexer.POST_FILE_SIZE);
					if(lf != null) {
						Number n = lf.numericValue();
						data.put(DataBaseLuceneIndexer.POST_FILE_SIZE, n.longValue());
					}
					
					lf = d.getField(DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR);
					if(lf != null) {
						data.put(DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR, lf.stringValue());
					}
				}
				if(type.equals(DataBaseLuceneIndexer.TEMPLATE_TYPE)) {
					lf = d.getField(DataBaseLuceneIndexer.POST_TEMPLATE_NAME);
					if(lf != null) {
						data.put(DataBaseLuceneIndexer.POST_TEMPLATE_NAME, lf.stringValue());
					}
					
					lf = d.getField(DataBaseLuceneIndexer.POST_TEMPLATE_DESC);
					if(lf != null) {
						data.put(DataBaseLuceneIndexer.POST_TEMPLATE_DESC, lf.stringValue());
					}
				}
				// Whenever DOC_TYPE exists, the opened flag always gets a value: exactly "1" is
				// true, and any other text or a missing field is false.
				lf = d.getField(DataBaseLuceneIndexer.POST_OPENED);
				if(lf != null) {
					data.put(DataBaseLuceneIndexer.POST_OPENED, lf.stringValue().equals("1"));
				}
				else {
					data.put(DataBaseLuceneIndexer.POST_OPENED, false);
				}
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
		catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Anything but a LocalPost, including null, gives null. A LocalPost whose Post is null gives
	 * an empty map, without even POST_OPENED.
	 */
	public static Map<String, Object> obj2FieldsStatic(Object o) {
		if(o == null || !(o instanceof LocalPost)) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>(); 
		
		LocalPost lp = (LocalPost)o;
		Post p = lp.getPost();
		
		if(p != null) {
			data.put(DataBaseLuceneIndexer.POST_PEERNICK_STR, lp.getCreator());
			data.put(DataBaseLuceneIndexer.POST_PEERRANK, lp.getPeerRank());
			data.put(DataBaseLuceneIndexer.POST_DATE, lp.getLocalDate());
			data.put(DataBaseLuceneIndexer.POST_CDATE, p.getRDate());
			// The local file key is set only when a local file exists, and its toString form is
			// stored to match the string kept in the index.
			if(lp.getLocalFile() != null) {
				data.put(DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR, lp.getLocalFile().toString());
			}
			
			// A message that is neither a PostMessage nor a PostTemplate adds only the common
			// fields and the opened flag.
			if(p.getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage)p.getMessage();
				
				data.put(DataBaseLuceneIndexer.POST_FILENAME_STR, pm.getFileName());
				data.put(DataBaseLuceneIndexer.POST_SUBJECT_STR, pm.getSubject());
				// file size is only present on master file posts
				if(FileHandler.MASTER_VALUE.equals(pm.getString0())) {
					data.put(DataBaseLuceneIndexer.POST_FILE_SIZE, pm.getNum1());
				}
			}
		
			
			if(p.getMessage() instanceof PostTemplate) {
				PostTemplate pt = (PostTemplate)p.getMessage();
				data.put(DataBaseLuceneIndexer.POST_TEMPLATE_NAME, pt.getTemplateName());
				data.put(DataBaseLuceneIndexer.POST_TEMPLATE_DESC, pt.getTemplateDescription());
			}
			
			// The opened flag comes from the LocalPost here, while getHits takes it from the index
			// when the index has it.
			data.put(DataBaseLuceneIndexer.POST_OPENED, lp.isOpened());
		}
		return data;
	}
	
	@Override
	public Map<String, Object> obj2Fields(Object o) {
		return obj2FieldsStatic(o);
	}
}
