/*
 * Holds one file record's state as plain mutable fields, each with one getter and one setter, and
 * no logic of its own. The fields are two BBytes values, a File with an offset and size, a local
 * date, an exists flag, and five user-request fields: a flag, a time, a priority, a dispatched
 * flag and a dispatch time. Nothing here links one field to another, so callers must keep related
 * values consistent themselves.
 */
package org.aldenix.db.so;

import java.io.File;
import java.util.Date;

import org.aldenix.utilities.BBytes;

public class FileReference {
	/**
	 * The five UserRequest fields are written one at a time by separate setters. Setting the
	 * dispatched flag leaves the dispatch time null until setUserRequestDispatchTime is also
	 * called.
	 */
	private boolean UserRequested;
	private Date UserRequestTime;
	private long UserRequestPriority;
	private boolean UserRequestDispatched;
	private Date UserRequestDispatchTime;
	private boolean Exists;
	private Date LocalDate;
	private BBytes NetworkId;
	private BBytes UnsignedDigest;
	private File File;
	/**
	 * Offset and Size start at 0 and are stored exactly as given, with no check against each other
	 * or against the File's length.
	 */
	private long Offset;
	private long Size;

	public BBytes getUnsignedDigest() {
		return UnsignedDigest;
	}

	public void setUnsignedDigest(BBytes unsignedDigest) {
		UnsignedDigest = unsignedDigest;
	}

	public File getFile() {
		return File;
	}

	public void setFile(File file) {
		File = file;
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public long getOffset() {
		return Offset;
	}

	public void setOffset(long offset) {
		Offset = offset;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long size) {
		Size = size;
	}

	public Date getLocalDate() {
		return LocalDate;
	}

	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}

	public boolean isUserRequested() {
		return UserRequested;
	}

	public void setUserRequested(boolean userRequested) {
		UserRequested = userRequested;
	}

	public Date getUserRequestTime() {
		return UserRequestTime;
	}

	public void setUserRequestTime(Date userRequestTime) {
		UserRequestTime = userRequestTime;
	}

	public long getUserRequestPriority() {
		return UserRequestPriority;
	}

	public void setUserRequestPriority(long userRequestPriority) {
		UserRequestPriority = userRequestPriority;
	}

	public boolean isUserRequestDispatched() {
		return UserRequestDispatched;
	}

	public void setUserRequestDispatched(boolean userRequestDispatched) {
		UserRequestDispatched = userRequestDispatched;
	}

	public Date getUserRequestDispatchTime() {
		return UserRequestDispatchTime;
	}

	public void setUserRequestDispatchTime(Date userRequestDispatchTime) {
		UserRequestDispatchTime = userRequestDispatchTime;
	}

	public boolean isExists() {
		return Exists;
	}

	public void setExists(boolean exists) {
		Exists = exists;
	}

}
