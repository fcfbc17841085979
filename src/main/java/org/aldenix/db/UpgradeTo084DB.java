/*
 * Declares an upgrade class whose body is empty, with no members.
 */
package org.aldenix.db;

public class UpgradeTo084DB {

}
