/*
 * Walks an iterator of ids and fetches each record through the getter only when next is called;
 * remove drops the id from the underlying iterator.
 */
package org.aldenix.db;

import java.util.Iterator;

public class DataBaseIterator<T1,T2> implements Iterator<T2>{

	private Iterator<T1> I;
	private DataBaseGetFromID<T1,T2> Getter;
	
	public DataBaseIterator(Iterator<T1> i, DataBaseGetFromID<T1, T2> g) {
		I = i;
		Getter = g;
	}

	@Override
	public boolean hasNext() {
		return I.hasNext();
	}

	@Override
	public T2 next() {
		T1 t =  I.next();
		return Getter.get(t);
	}

	@Override
	public void remove() {
		I.remove();
	}

}
