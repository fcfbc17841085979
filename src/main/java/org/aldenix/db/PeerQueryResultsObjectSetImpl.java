/*
 * Serves a db4o result set of LocalPeer objects through QueryResultsInterface, capping the
 * reported size at a maximum and passing the other calls to the set.
 */
package org.aldenix.db;

import com.db4o.ObjectSet;

import org.aldenix.db.so.LocalPeer;

public class PeerQueryResultsObjectSetImpl implements QueryResultsInterface {
	private ObjectSet<LocalPeer> OS;
	private int MaxResults;
	public PeerQueryResultsObjectSetImpl(ObjectSet<LocalPeer> os, int max)
	{
		OS=os;
		MaxResults=max;
	}
	@Override
	public int size() {
		// With 40 stored objects and a maximum of 20 this reports 20; with 7 stored it reports 7.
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
		OS.add((LocalPeer)obj);
	}

}
