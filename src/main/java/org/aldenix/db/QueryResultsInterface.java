/*
 * Common contract for a query's result set: indexed access, table-row field maps, adding and
 * removing, and Close to release resources.
 */
package org.aldenix.db;

import java.util.Map;

public interface QueryResultsInterface {

	int size();

	Object get(int index);

	Map<String, Object> getTableFields(int index);

	Map<String, Object> obj2Fields(Object obj);

	void remove(int index);

	void add(Object obj);

	void Close();

}
