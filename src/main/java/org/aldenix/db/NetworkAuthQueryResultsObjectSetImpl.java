/*
 * Serves a db4o result set of LocalNetworkAuthorization objects through QueryResultsInterface,
 * reporting a size capped at a fixed maximum; the other methods pass straight through to the set.
 */
package org.aldenix.db;

import com.db4o.ObjectSet;

import org.aldenix.db.so.LocalNetworkAuthorization;

/**
 * Db4o ObjectSet backed implementation of QueryResults
 */
public class NetworkAuthQueryResultsObjectSetImpl implements QueryResultsInterface {
	private ObjectSet<LocalNetworkAuthorization> OS;
	private int MaxResults;
	public NetworkAuthQueryResultsObjectSetImpl(ObjectSet<LocalNetworkAuthorization> os, int max)
	{
		OS=os;
		MaxResults=max;
	}
	@Override
	public int size() {
		// With a maximum of 10 and 25 stored objects this reports 10; with 3 stored it reports 3.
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
		OS.add((LocalNetworkAuthorization)obj);
	}
}
