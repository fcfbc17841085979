/*
 * Maps one ID to its record; DataBaseList and DataBaseIterator call it once per element they
 * return.
 */
package org.aldenix.db;

public interface DataBaseGetFromID<T1, T2> {

	public T2 get(T1 ID);
}
