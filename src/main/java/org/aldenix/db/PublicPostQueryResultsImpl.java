/*
 * Turns a Lucene search hit into its stored LocalPublicPost object. getHits loads the hit's
 * document, reads the two numeric halves of the public post id from its stored fields, and queries
 * db4o for a LocalPublicPost whose signature digest matches both halves, returning the first
 * result. The hits, searcher and container are kept by the superclass.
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
import org.aldenix.db.so.LocalPublicPost;

public class PublicPostQueryResultsImpl extends TopDocsQueryResultsAbstract {
	public  PublicPostQueryResultsImpl(TopDocs t, IndexSearcher s, DirectoryReader reader, ObjectContainer d)
	{
		super(t,s,reader,d);
	}
	@Override
	public Object getHits(int i) {
		// A negative or too-large index returns null.
		if ((i>=0)&&(i<getCurDocs().scoreDocs.length))
		{
			ScoreDoc sd=getCurDocs().scoreDocs[i];
			try {
				Document d=getSearcher().doc(sd.doc);
				StoredField lf0=(StoredField)d.getField(DataBaseCoreImpl.PUBLIC_POST_ID0);
				StoredField lf1=(StoredField)d.getField(DataBaseCoreImpl.PUBLIC_POST_ID1);
				// Both id fields are needed to build the query; lacking either gives null.
				if((lf0==null)||(lf1==null))
				    return null;
				long id0=lf0.numericValue().longValue();
				long id1=lf1.numericValue().longValue();
			    Query q=getDB().query();
			    q.constrain(LocalPublicPost.class);
			    Constraint c0=q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index0").constrain(id0);
			    // The and with c0 makes both halves of the digest required together.
			    q.descend("PublicPost").descend("Signature").descend("Digest").descend("Index1").constrain(id1).and(c0);
			    ObjectSet<LocalPublicPost> osa=q.execute();
			    if (osa.size()>0)
			    	return(osa.get(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
