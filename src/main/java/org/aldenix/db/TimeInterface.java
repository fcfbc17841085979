/*
 * Single method for reading the current time; TimeImpl returns the system clock.
 */
package org.aldenix.db;

import java.util.Date;

public interface TimeInterface {

	Date getTime();

}
