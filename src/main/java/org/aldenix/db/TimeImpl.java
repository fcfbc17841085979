/*
 * Supplies the current system time as a new Date on each call.
 */
package org.aldenix.db;

import java.util.Date;

public class TimeImpl implements TimeInterface {

	@Override
	public Date getTime() {
		return new Date();
	}

}
