package org.aldenix.db;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;

/**This is an abstract class used to provide results of interactive database queries.
 * use this class to implement a type of query that will be exposed to GUI
 * @see QueryResultsInterface
 */
public abstract class TopDocsQueryResultsAbstract implements QueryResultsInterface 
{
	/**The TopDocs with lucene document hits of this query*/
	private TopDocs CurDocs;
	/**The searcher of this query*/
	private IndexSearcher Searcher;
	/**The directory reader of this query*/
	private DirectoryReader Reader;
	/**A list of results indices removed from the program (i.e. not results index)*/
	private List<Integer> Removed;
	/**A list of objects manually added, to append after the regular query results*/
	private List<Object> AddedObjs;
	/**A cache of objects which have been converted from lucene documents
	 * maps hit index (the i in CurDocs.scoreDocs[i].doc)*/
	private Map<Integer,SoftReference<Object>> Cache;
	
	public TopDocsQueryResultsAbstract(TopDocs t,IndexSearcher s,DirectoryReader reader)
	{
		CurDocs=t;
		Searcher=s;
		Reader=reader;
		Removed=new LinkedList<Integer>();
		AddedObjs=new LinkedList<Object>();
		Cache=new HashMap<Integer,SoftReference<Object>>();
	}
	
	@Override
	public void Close()
	{
		try 
		{
			// Errors on close are only printed, never thrown to the caller.
			Reader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public int size() 
	{
		// Example: 10 hits, 2 removed and 1 added give a size of 9.
		return CurDocs.scoreDocs.length-Removed.size()+AddedObjs.size();
	}
	/**Retrieve the object from the hits list
	 * @param i the index to get (in hit specific indices)*/
	public abstract Object getHits(int i);
	
	@Override
	public Object get(int i)
	{
		// Cache and getHits take hit indices, so the GUI index is translated first. Added objects
		// come after all hits.
		i=translateIndex(i);
		if(i<CurDocs.scoreDocs.length)
		{
			Object obj=null;
			SoftReference<Object> sr= Cache.get(i);
			// The collector may have cleared the soft reference, so a null value means the object
			// is rebuilt with getHits.
			if(sr!=null)
				obj=sr.get();
			if(obj==null)
			{
				obj=getHits(i);
				Cache.put(i, new SoftReference<Object>(obj));
			}
			return obj;
		}
		else
		{
			// Past the last hit, the index counts into AddedObjs. Beyond those, null is returned.
			i-=CurDocs.scoreDocs.length;
			if(i<AddedObjs.size())
				return AddedObjs.get(i);
			else
				return null;
		}
	}
	
	/**Translate a GUI index (e.g. sequentially increasing from 0 to size-1) to hit specific index (skipping missing indices)
	 * @param i The GUI index
	 * @return The hit specific index*/
	public synchronized int translateIndex(int i)
	{
		// Relies on Removed being sorted ascending. Example: with Removed=[2,5], GUI index 2 gives
		// 3, and 4 gives 6.
		int idxadder=0;//This is how much will the index change by (the number of indices up to this point which were removed). The final index will be i+idxadder
		Iterator<Integer> it = Removed.iterator();
		while(it.hasNext())
		{
			int rv=it.next();
			if(i<rv-idxadder)
			{
				return i+idxadder;
			}
			idxadder++;//Increment the adder by 1 for each entry before i
		}
		//If we haven't returned yet, i must be >= all removed indices
		return i+idxadder;//Add all previous entries to i
	}

	@Override
	public synchronized void remove(int i) 
	{
		// Indices at or past size() are silently ignored.
		if(i>=size())
			return;//Can't remove
		int newremove=translateIndex(i);
		//Insert in sequence
		int idx=0;
		// Inserts in order so Removed stays ascending, as translateIndex requires.
		Iterator<Integer> it = Removed.iterator();
		while(it.hasNext())
		{
			int tv=it.next();
			if(tv>newremove)
				break;
			idx++;
		}
		Removed.add(idx,newremove);
	}
	
	/**
	 * @return the curDocs
	 */
	public TopDocs getCurDocs() {
		return CurDocs;
	}

	/**
	 * @return the searcher
	 */
	public IndexSearcher getSearcher() {
		return Searcher;
	}

	/**
	 * @return the reader
	 */
	public DirectoryReader getReader() {
		return Reader;
	}

	/**
	 * @return the removed
	 */
	public List<Integer> getRemoved() {
		return Removed;
	}
	
	@Override
	public void add(Object obj) {
		AddedObjs.add(obj);
	}

}
