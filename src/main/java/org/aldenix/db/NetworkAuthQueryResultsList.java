/*
 * Wraps a list of LocalNetworkAuthorization as query results, working on the list passed in, so
 * remove and add change the caller's list. add casts its argument, so any other type throws
 * ClassCastException. Close does nothing, and the field maps are null.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalNetworkAuthorization;

public class NetworkAuthQueryResultsList implements QueryResultsInterface {

	private List<LocalNetworkAuthorization> List;

	public NetworkAuthQueryResultsList(List<LocalNetworkAuthorization> l) {
		List = l;
	}

	@Override
	public int size() {
		return List.size();
	}

	@Override
	public Object get(int i) {
		return List.get(i);
	}

	@Override
	public void Close() {
	}

	@Override
	public void remove(int i) {
		List.remove(i);
	}

	@Override
	public void add(Object obj) {
		List.add((LocalNetworkAuthorization) obj);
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
