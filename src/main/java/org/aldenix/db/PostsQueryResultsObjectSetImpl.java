/*
 * Serves a db4o result set of LocalPost objects through QueryResultsInterface, with size capped at
 * a maximum and the other calls going to the set.
 */
package org.aldenix.db;

import com.db4o.ObjectSet;

import org.aldenix.db.so.LocalPost;

public class PostsQueryResultsObjectSetImpl implements QueryResultsInterface {
	private ObjectSet<LocalPost> OS;
	private int MaxResults;
	public PostsQueryResultsObjectSetImpl(ObjectSet<LocalPost> os, int max)
	{
		OS=os;
		MaxResults=max;
	}
	@Override
	public int size() {
		// With a maximum of 50 and 60 stored objects this reports 50; with 8 stored it reports 8.
		return(Math.min(OS.size(), MaxResults));
	}

	@Override
	public Object get(int i) {
		return(OS.get(i));
	}

	@Override
	public void Close() {
	}

	@Override
	public void remove(int idx) {
		OS.remove(idx);
	}

	@Override
	public void add(Object obj) {
		OS.add((LocalPost)obj);
	}
}
