/*
 * Offers a list of LocalPublicPost objects as query results, sending each operation straight to
 * the list and building field maps with PublicPostQueryResultsH2.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalPublicPost;

public class PublicPostQueryResultsList implements QueryResultsInterface 
{
	private List<LocalPublicPost> Lists;
	
	public PublicPostQueryResultsList(List<LocalPublicPost> l)
	{
		Lists=l;
	}
	
	@Override
	public int size() 
	{
		return Lists.size();
	}

	@Override
	public Object get(int i) 
	{
		return Lists.get(i);
	}

	@Override
	public void remove(int i) 
	{
		// An int argument picks List.remove by index, so position i is dropped, not an Integer
		// equal to i.
		Lists.remove(i);
	}

	@Override
	public void add(Object obj) 
	{
		Lists.add((LocalPublicPost) obj);
	}

	@Override
	public void Close() {}

	@Override
	public Map<String, Object> getTableFields(int i) 
	{
		return PublicPostQueryResultsH2.obj2FieldsStatic(Lists.get(i));
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) 
	{
		return PublicPostQueryResultsH2.obj2FieldsStatic(obj);
	}

}
