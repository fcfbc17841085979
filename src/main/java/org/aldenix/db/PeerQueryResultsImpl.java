/*
 * Turns a Lucene search hit into its stored LocalPeer object. getHits fetches the hit's document,
 * reads the two numeric halves of the peer id from its stored fields, and asks db4o for a
 * LocalPeer whose identity matches both halves. Only the first matching object is returned; an
 * out-of-range index, a document missing a field, an empty query result or a read failure all give
 * null. The hits, searcher and container come from the superclass.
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
import org.aldenix.db.so.LocalPeer;

public class PeerQueryResultsImpl extends TopDocsQueryResultsAbstract {
    public PeerQueryResultsImpl(TopDocs t, IndexSearcher s,
                                DirectoryReader reader, ObjectContainer d) {
        super(t, s, reader, d);
    }

    @Override
    public Object getHits(int i) {
        // Guards the array access so a bad index returns null rather than throwing.
        if ((i >= 0) && (i < getCurDocs().scoreDocs.length)) {
            ScoreDoc sd = getCurDocs().scoreDocs[i];
            try {
                Document d = getSearcher().doc(sd.doc);
                StoredField lf0 = (StoredField)d.getField(DataBaseCoreImpl
                                                          .PEER_ID0);
                StoredField lf1 = (StoredField)d.getField(DataBaseCoreImpl
                                                          .PEER_ID1);
                // Without both halves of the id no query is run.
                if ((lf0 == null) || (lf1 == null))
                    return null;
                long id0 = lf0.numericValue().longValue();
                long id1 = lf1.numericValue().longValue();
                Query q = getDB().query();
                q.constrain(LocalPeer.class);
                Constraint c0 = q.descend("Peer").descend("Identity")
                        .descend("Index0").constrain(id0);
                // Chaining and(c0) requires Index1 and Index0 of the same identity to match
                // together.
                q.descend("Peer").descend("Identity").descend("Index1")
                        .constrain(id1)
                        .and(c0);
                ObjectSet<LocalPeer> osa = q.execute();
                if (osa.size() > 0)
                    return (osa.get(0));
            } catch (IOException e) {
                // A failed document read is only printed; execution falls through to the final
                // null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
