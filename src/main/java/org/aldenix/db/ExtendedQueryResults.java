/*
 * Lays edits over another result set without changing it. Removed positions are kept in ascending
 * order as indexes into the base rows followed by the added objects, and added objects are counted
 * after the base rows. Callers use visible indexes, and size subtracts the removals and adds the
 * additions.
 */
package org.aldenix.db;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExtendedQueryResults implements QueryResultsInterface {
	private QueryResultsInterface Base;
	private List<Integer> Removed;
	private List<Object> AddedObjs;

	public ExtendedQueryResults(QueryResultsInterface base) {
		Base = base;
		Removed = new LinkedList<Integer>();
		AddedObjs = new LinkedList<Object>();
	}

	@Override
	public void Close() {
		Base.Close();
	}

	@Override
	public int size() {
		return Base.size() - Removed.size() + AddedObjs.size();
	}

	@Override
	public Object get(int i) {
		i = translateIndex(i);
		if (i < Base.size()) {
			return Base.get(i);
		} else {
			i = i - Base.size();
			if (i < AddedObjs.size()) {
				return AddedObjs.get(i);
			} else {
				return null;
			}
		}
	}

	@Override
	public Map<String, Object> getTableFields(int i) {
		i = translateIndex(i);
		if (i < Base.size()) {
			return Base.getTableFields(i);
		} else {
			i = i - Base.size();
			if (i < AddedObjs.size()) {
				return Base.obj2Fields(AddedObjs.get(i));
			} else {
				return null;
			}
		}
	}

	/**
	 * Skips each removed index at or below the running position. With Removed [1, 3], visible 1
	 * maps to 2 and visible 2 maps to 4.
	 */
	synchronized public int translateIndex(int i) {
		int idxadder = 0;
		Iterator<Integer> it = Removed.iterator();
		while (it.hasNext()) {
			int rv = it.next().intValue();
			if (i < rv - idxadder) {
				return i + idxadder;
			} else {
				idxadder++;
			}
		}
		return i + idxadder;
	}

	@Override
	public synchronized void remove(int i) {
		if (i < size()) {
			// The translated index is inserted where it keeps Removed ascending, e.g. [1, 3] plus
			// 2 gives [1, 2, 3]; an index at or past size() is ignored.
			int newremove = translateIndex(i);
			int idx = 0;
			Iterator<Integer> it = Removed.iterator();
			while (it.hasNext()) {
				int tv = it.next().intValue();
				if (tv > newremove) {
					break;
				}
				idx++;
			}
			Removed.add(idx, newremove);
		}
	}

	public List<Integer> getRemoved() {
		return Removed;
	}

	@Override
	public void add(Object obj) {
		AddedObjs.add(obj);
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return Base.obj2Fields(obj);
	}

}
