/*
 * Serves a db4o result set of LocalNetwork objects through QueryResultsInterface, with size capped
 * at a fixed maximum and every other call passed to the set.
 */
package org.aldenix.db;

import com.db4o.ObjectSet;

import org.aldenix.db.so.LocalNetwork;

public class NetworkQueryResultsObjectSetImpl implements QueryResultsInterface {
	private ObjectSet<LocalNetwork> OS;
	private int MaxResults;
	public NetworkQueryResultsObjectSetImpl(ObjectSet<LocalNetwork> os, int max)
	{
		OS=os;
		MaxResults=max;
	}
	@Override
	public int size() {
		// For a maximum of 5 and 12 stored objects this reports 5; for 2 stored it reports 2.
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
		OS.add((LocalNetwork)obj);
	}
}
