/*
 * Exposes an in-memory list of subscriptions as a query result. The list passed in is kept by
 * reference, so reads, adds and removes act directly on the caller's list. Close does nothing and
 * no field maps are produced.
 */
package org.aldenix.db;

import java.util.List;
import java.util.Map;

import org.aldenix.db.so.LocalSubscribe;

public class SubscriptionQueryResultsList implements QueryResultsInterface {

	private List<LocalSubscribe> List;

	public SubscriptionQueryResultsList(List<LocalSubscribe> list) {
		List = list;
	}

	@Override
	public int size() {
		return List.size();
	}

	@Override
	public Object get(int index) {
		return List.get(index);
	}

	@Override
	public void remove(int index) {
		List.remove(index);
	}

	@Override
	public void add(Object obj) {
		// Any object that is not a LocalSubscribe fails the cast with ClassCastException.
		List.add((LocalSubscribe)obj);
	}

	@Override
	public void Close() {

	}

	@Override
	public Map<String, Object> getTableFields(int index) {
		return null;
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		return null;
	}

}
