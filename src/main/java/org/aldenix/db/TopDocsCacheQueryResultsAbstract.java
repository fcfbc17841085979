/*
 * Base for result sets backed by one Lucene search: it holds the top hits, the searcher that loads
 * their documents and the reader that owns the index snapshot. Subclasses turn a hit into an
 * object in getHits or a field map in getMap. get caches objects by hit index behind soft
 * references, so the garbage collector may drop them under memory pressure and they are rebuilt on
 * the next call. Adding and removing always throw, and Close releases the reader, after which
 * documents can no longer be loaded.
 */
package org.aldenix.db;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;

public abstract class TopDocsCacheQueryResultsAbstract implements QueryResultsInterface {

	private TopDocs CurDocs;

	private IndexSearcher Searcher;

	private DirectoryReader Reader;

	/**
	 * Hit index to loaded object; any referent may be cleared by the collector, so a null referent
	 * counts as a miss.
	 */
	private Map<Integer, SoftReference<Object>> Cache;

	public TopDocsCacheQueryResultsAbstract(TopDocs topDocs, IndexSearcher searcher, DirectoryReader reader) {
		CurDocs = topDocs;
		Searcher = searcher;
		Reader = reader;
		Cache = new HashMap<Integer, SoftReference<Object>>();
	}

	@Override
	public void Close() {
		try {
			Reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int size() {
		return CurDocs.scoreDocs.length;
	}

	public abstract Object getHits(int index);

	public abstract Map<String, Object> getMap(int index);

	public Object get(int index) {
		// Only the upper bound is checked; a negative index passes through to getHits.
		if (index < CurDocs.scoreDocs.length) {
			Object obj = null;
			SoftReference<Object> sr = Cache.get(index);
			if (sr != null) {
				obj = sr.get();
			}
			if (obj == null) {
				obj = getHits(index);
				// A null from getHits is cached too, but since a null referent counts as a miss,
				// the load is retried on the next call.
				Cache.put(index, new SoftReference<>(obj));
			}
			return obj;
		}
		return null;
	}

	@Override
	public Map<String, Object> getTableFields(int index) {
		if (index < CurDocs.scoreDocs.length) {
			return getMap(index);
		} else {
			return null;
		}
	}

	@Override
	public synchronized void remove(int index) {
		throw new RuntimeException("Use ExtendedQueryResults.  Remove not supported.");
	}

	public TopDocs getCurDocs() {
		return CurDocs;
	}

	public IndexSearcher getSearcher() {
		return Searcher;
	}

	public DirectoryReader getReader() {
		return Reader;
	}

	@Override
	public void add(Object obj) {
		throw new RuntimeException("Use ExtendedQueryResults.  Add not supported.");
	}

}
