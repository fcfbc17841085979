/*
 * Turns a Lucene search hit into its stored LocalNetwork object. getHits reads the hit's document,
 * takes the two numeric halves of the network id from its stored fields, and queries db4o for a
 * LocalNetwork whose signature digest matches both halves, returning the first result. The hits,
 * searcher and container are kept by the superclass.
 */
package org.aldenix.db;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Constraint;
import com.db4o.query.Query;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.aldenix.db.so.LocalNetwork;

public class NetworkQueryResultsImpl extends TopDocsQueryResultsAbstract {
	public  NetworkQueryResultsImpl(TopDocs t, IndexSearcher s, DirectoryReader reader, ObjectContainer d)
	{
		super(t,s,reader,d);
	}
	@Override
	public synchronized Object getHits(int i) {
		// Indexes outside the hit array, negatives included, return null.
		if ((i>=0)&&(i<getCurDocs().scoreDocs.length))
		{
			ScoreDoc sd=getCurDocs().scoreDocs[i];
			try {
				Document d=getSearcher().doc(sd.doc);
				StoredField lf0=(StoredField)d.getField(DataBaseCoreImpl.NETWORK_ID0);
				StoredField lf1=(StoredField)d.getField(DataBaseCoreImpl.NETWORK_ID1);
				// Missing either id field means no lookup is possible, so null is returned.
				if((lf0==null)||(lf1==null))
				    return null;
				long id0=lf0.numericValue().longValue();
				long id1=lf1.numericValue().longValue();
			    Query q=getDB().query();
			    q.constrain(LocalNetwork.class);
			    Constraint c0=q.descend("Network").descend("Signature").descend("Digest").descend("Index0").constrain(id0);
			    // Joining this constraint to c0 with and means both digest halves must match, not
			    // just one.
			    q.descend("Network").descend("Signature").descend("Digest").descend("Index1").constrain(id1).and(c0);
			    ObjectSet<LocalNetwork> osa=q.execute();
			    if (osa.size()>0)
			    	return(osa.get(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
