/*
 * Turns a Lucene search hit into its stored LocalPost object. getHits reads the hit's document,
 * takes the two numeric halves of the post id from its stored fields, and queries db4o for a
 * LocalPost whose signed digest matches both halves, returning the first match. The hits, searcher
 * and container are held by the superclass.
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
import org.aldenix.db.so.LocalPost;

public class PostsQueryResultsImpl extends TopDocsQueryResultsAbstract {
	public PostsQueryResultsImpl(TopDocs t, IndexSearcher s,
			DirectoryReader reader, ObjectContainer d) {
		super(t, s, reader, d);
	}

	@Override
	public Object getHits(int i) {
		// Any index outside the hit array returns null.
		if ((i >= 0) && (i < getCurDocs().scoreDocs.length)) {
			ScoreDoc sd = getCurDocs().scoreDocs[i];
			try {
				Document d = getSearcher().doc(sd.doc);
				StoredField lf0 = (StoredField) d.getField(DataBaseCoreImpl.POST_ID0);
				StoredField lf1 = (StoredField) d.getField(DataBaseCoreImpl.POST_ID1);
				// A document missing either id field can't be looked up, so null comes back.
				if ((lf0 == null) || (lf1 == null))
					return null;
				long id0 = lf0.numericValue().longValue();
				long id1 = lf1.numericValue().longValue();
				Query q = getDB().query();
				q.constrain(LocalPost.class);
				Constraint c0 = q.descend("Post").descend("SignedDigest").descend("Digest")
						.descend("Index0").constrain(id0);
				q.descend("Post")
				.descend("SignedDigest").descend("Digest").descend("Index1").constrain(id1).and(c0);
				ObjectSet<LocalPost> osa = q.execute();
				// If several objects share the id, only the first in the result set is returned.
				if (osa.size() > 0)
					return (osa.get(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
