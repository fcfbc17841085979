/*
 * Acts as a result set with no hits: size is 0, get and the field lookups return null, and add,
 * remove and Close do nothing, so an added object never shows up.
 */
package org.aldenix.db;

import java.util.Map;

public class EmptyQueryResults implements QueryResultsInterface {

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Object get(int i) {
		return null;
	}

	@Override
	public void Close() {
	}

	@Override
	public void remove(int i) {
		
	}

	@Override
	public void add(Object obj) {
		
	}

	@Override
	public Map<String, Object> getTableFields(int i) {
		return null;
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return null;
	}
	
}
