/*
 * Turns Lucene hits into network authorization records. For hit i it loads the stored document,
 * reads its NETWORK_ID_STR binary field as a network id, and asks the database for that network's
 * authorization for the local peer's identity. An index outside the current score docs, a document
 * without the field, or any exception (printed) gives null. getMap and obj2Fields return null
 * unconditionally.
 */
package org.aldenix.db;

import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.utilities.BBytes;

public class NetworkAuthQueryResultsH2 extends TopDocsCacheQueryResultsAbstract {

	private DataBaseCoreImplH2 DB;

	public NetworkAuthQueryResultsH2(TopDocs t, IndexSearcher s,
			DirectoryReader reader, DataBaseCoreImplH2 db) {
		super(t, s, reader);
		DB = db;
	}

	@Override
	public Object getHits(int i) {
		// Fetched on every call, even when i is out of range.
		MyPeerDataSO me = DB.getMyPeerData();
		if (i >= 0 && i < this.getCurDocs().scoreDocs.length) {
			ScoreDoc sd = getCurDocs().scoreDocs[i];
			try {
				Document d = getSearcher().doc(sd.doc);
				StoredField lf = (StoredField) d
						.getField(DataBaseLuceneIndexer.NETWORK_ID_STR);
				if (lf == null) {
					return null;
				}
				BBytes lfb = new BBytes(lf.binaryValue().bytes);
				return DB.getNetworkAuth(lfb,
						me.getPeer().getPeer().getIdentity());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public Map<String, Object> getMap(int i) {
		return null;
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return null;
	}
}
