package org.aldenix.utilities;

/**
 * Out-parameter of FileUtils.readPeer: the version byte of the peer record read.
 */
public class Version {
	public int Version;
}
