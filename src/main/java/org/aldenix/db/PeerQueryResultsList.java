/*
 * Wraps a list of LocalPeer objects so it can serve as query results; each call goes directly to
 * the wrapped list and field maps come from PeerQueryResultsH2.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalPeer;

public class PeerQueryResultsList implements QueryResultsInterface 
{
	private List<LocalPeer> List;
	
	public PeerQueryResultsList(List<LocalPeer> l)
	{
		List=l;
	}

	@Override
	public int size() 
	{
		return List.size();
	}

	@Override
	public Object get(int i) 
	{
		return List.get(i);
	}

	@Override
	public void remove(int i) 
	{
		List.remove(i);
	}

	@Override
	public void add(Object obj) 
	{
		List.add((LocalPeer)obj);
	}

	@Override
	public void Close() {}

	@Override
	public Map<String, Object> getTableFields(int i) 
	{
		return PeerQueryResultsH2.obj2FieldsStatic(List.get(i));
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) 
	{
		return PeerQueryResultsH2.obj2FieldsStatic(obj);
	}

}
