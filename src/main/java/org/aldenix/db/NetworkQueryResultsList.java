/*
 * Presents a caller-supplied list of LocalNetwork objects as query results, forwarding each list
 * operation to it and converting entries to field maps through NetworkQueryResultsH2.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalNetwork;

public class NetworkQueryResultsList implements QueryResultsInterface 
{
	private List<LocalNetwork> List;
	
	public NetworkQueryResultsList(List<LocalNetwork> n)
	{
		List=n;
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
		// The cast throws ClassCastException for anything other than a LocalNetwork, so the list
		// keeps a single element type.
		List.add((LocalNetwork)obj);
	}

	@Override
	public void Close(){}

	@Override
	public Map<String, Object> getTableFields(int i) 
	{
		return NetworkQueryResultsH2.obj2FieldsStatic(List.get(i));
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) 
	{
		return NetworkQueryResultsH2.obj2FieldsStatic(obj);
	}

}
