/*
 * Turns a Lucene search hit into its stored LocalNetworkAuthorization object. getHits reads the
 * hit's document through the searcher, takes the two numeric halves of the network id from its
 * stored fields, then runs a db4o query that must match both halves and returns the first object
 * found. The hits, searcher and object container are handed to the superclass by the constructor
 * and read back through its getters.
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
import org.aldenix.db.so.LocalNetworkAuthorization;

public class NetworkAuthQueryResultsImpl extends TopDocsQueryResultsAbstract {
	public  NetworkAuthQueryResultsImpl(TopDocs t, IndexSearcher s, DirectoryReader reader, ObjectContainer d)
	{
		super(t,s,reader,d);
	}
	@Override
	public synchronized Object getHits(int i) {
		// A negative index or one past the last hit returns null instead of throwing.
		if ((i>=0)&&(i<getCurDocs().scoreDocs.length))
		{
			ScoreDoc sd=getCurDocs().scoreDocs[i];
			try {
				Document d=getSearcher().doc(sd.doc);
				StoredField lf0=(StoredField)d.getField(DataBaseCoreImpl.NETWORK_ID0);
				StoredField lf1=(StoredField)d.getField(DataBaseCoreImpl.NETWORK_ID1);
				// A document without both id fields can't be matched to a stored object, so it
				// yields null.
				if((lf0==null)||(lf1==null))
				    return null;
				long id0=lf0.numericValue().longValue();
				long id1=lf1.numericValue().longValue();
			    Query q=getDB().query();
			    q.constrain(LocalNetworkAuthorization.class);
			    Constraint c0=q.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(id0);
			    q.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(id1).and(c0);
			    ObjectSet<LocalNetworkAuthorization> osa=q.execute();
			    if (osa.size()>0)
			    	return(osa.get(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
