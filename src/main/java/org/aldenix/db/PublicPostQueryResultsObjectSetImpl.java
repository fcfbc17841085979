/*
 * Serves a db4o result set of LocalPublicPost objects through QueryResultsInterface, reporting a
 * size capped at a maximum while the other calls go straight to the set.
 */
package org.aldenix.db;

import com.db4o.ObjectSet;

import org.aldenix.db.so.LocalPublicPost;

public class PublicPostQueryResultsObjectSetImpl implements QueryResultsInterface {
	private ObjectSet<LocalPublicPost> OS;
	private int MaxResults;
	public PublicPostQueryResultsObjectSetImpl(ObjectSet<LocalPublicPost> os, int max)
	{
		OS=os;
		MaxResults=max;
	}
	@Override
	public int size() {
		// With a maximum of 10 and 4 stored objects this reports 4; with 30 stored it reports 10.
		return(Math.min(MaxResults, OS.size()));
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
		OS.add((LocalPublicPost)obj);
	}
}
