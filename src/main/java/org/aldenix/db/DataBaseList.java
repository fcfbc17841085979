/*
 * Presents a List of ids as a List of records. Each get, iteration step or remove fetches the
 * record through the DataBaseGetFromID getter, so nothing is cached and a repeated read queries
 * again. size and isEmpty come straight from the id list. Adding, setting, clearing, searching,
 * sublists, list iterators and array copies all throw RuntimeException. Only removal by index and
 * the iterator's remove change contents, and they change the id list passed in, which is kept
 * without copying.
 */
package org.aldenix.db;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DataBaseList<T1, T2> implements List<T2> {

	private List<T1> IDList;
	private DataBaseGetFromID<T1, T2> Getter;

	public DataBaseList(List<T1> idlist, DataBaseGetFromID<T1, T2> g) {
		IDList = idlist;
		Getter = g;
	}

	@Override
	public boolean add(Object arg0) {
		throw new RuntimeException("Cannot manually add items!");
	}

	@Override
	public void add(int arg0, Object arg1) {
		throw new RuntimeException("Cannot manually add items!");
	}

	@Override
	public boolean addAll(Collection arg0) {
		throw new RuntimeException("Cannot manually add items!");
	}

	@Override
	public boolean addAll(int arg0, Collection arg1) {
		throw new RuntimeException("Cannot manually add items!");
	}

	@Override
	public void clear() {
		throw new RuntimeException("Cannot manually clear!");
	}

	@Override
	public boolean contains(Object arg0) {
		throw new RuntimeException("Cannot manually contains!");
	}

	@Override
	public boolean containsAll(Collection arg0) {
		throw new RuntimeException("Cannot manually containsAll!");
	}

	@Override
	public T2 get(int index) {
		// An out-of-range index fails in IDList.get before the getter is called.
		T1 id = IDList.get(index);
		return Getter.get(id);
	}

	@Override
	public int indexOf(Object o) {
		throw new RuntimeException("Cannot manually indexOf!");
	}

	@Override
	public boolean isEmpty() {
		return IDList.isEmpty();
	}

	@Override
	public Iterator<T2> iterator() {
		// Each iterator reads IDList directly and shares the same getter, so a for-each loop works
		// even though listIterator throws.
		return new DataBaseIterator<T1,T2>(IDList.iterator(),Getter);
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new RuntimeException("Cannot manually lastIndexOf!");
	}

	@Override
	public ListIterator listIterator() {
		throw new RuntimeException("Cannot manually listIterator!");
	}

	@Override
	public ListIterator listIterator(int index) {
		throw new RuntimeException("Cannot manually listIterator!");
	}

	@Override
	public boolean remove(Object o) {
		throw new RuntimeException("Cannot manually remove!");
	}

	@Override
	public T2 remove(int index) {
		// The id is removed first and the record fetched afterwards, so the list has already
		// shrunk when the removed record is returned.
		T1 t =  IDList.remove(index);
		return Getter.get(t);
	}

	@Override
	public boolean removeAll(Collection arg0) {
		throw new RuntimeException("Cannot manually removeAll!");
	}

	@Override
	public boolean retainAll(Collection arg0) {
		throw new RuntimeException("Cannot manually removeAll!");
	}

	@Override
	public T2 set(int index, Object element) {
		throw new RuntimeException("Cannot manually set!");
	}

	@Override
	public int size() {
		return IDList.size();
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("Cannot manually subList!");
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException("Cannot manually toArray!");
	}

	@Override
	public Object[] toArray(Object[] a) {
		throw new RuntimeException("Cannot manually toArray!");
	}

}
