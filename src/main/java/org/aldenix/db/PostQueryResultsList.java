/*
 * Serves an in-memory list of LocalPost objects as query results, passing every operation through
 * to that list and turning posts into field maps with PostQueryResultsH2.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalPost;

public class PostQueryResultsList implements QueryResultsInterface 
{
	private List<LocalPost> Posts;
	
	public PostQueryResultsList(List<LocalPost> p)
	{
		// Keeps the caller's list itself, not a copy, so edits here change it too.
		Posts=p;
	}

	@Override
	public int size() 
	{
		return Posts.size();
	}

	@Override
	public Object get(int i) 
	{
		return Posts.get(i);
	}

	@Override
	public void remove(int i) 
	{
		Posts.remove(i);	
	}

	@Override
	public void add(Object obj) 
	{
		Posts.add((LocalPost) obj);
	}

	@Override
	public void Close() {}

	@Override
	public Map<String, Object> getTableFields(int i) 
	{
		return PostQueryResultsH2.obj2FieldsStatic(Posts.get(i));
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) 
	{
		return PostQueryResultsH2.obj2FieldsStatic(obj);
	}

}
