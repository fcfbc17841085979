package org.aldenix.ui;

/**
 * Implemented by table models whose rows can be shown as opened (plain) or not yet opened (bold).
 */
public interface OpenedInterface {
	public boolean isOpened(int modelRow);
}
