/*
 * Holds the tracked status of one file as plain fields, each with one getter and one setter:
 * BBytes identifiers and digests, the File, two sizes, a priority, three part counters, a
 * posts-found count, a corruption flag, a request date and a deep-download flag. No method
 * computes or checks anything, so each value is exactly what a caller last set. Until set,
 * references stay null, numbers read 0 and flags read false.
 */
package org.aldenix.db.so;

import java.io.File;
import java.util.Date;

import org.aldenix.utilities.BBytes;

public class FileStatus {
	private BBytes NetworkId;
	private File File;
	private BBytes MetaFileDigest;
	private long MetaFileSize;
	private BBytes CompleteDigest;
	private BBytes PeerId;
	/**
	 * TotalFileSize and MetaFileSize are separate longs, and neither is derived from the other or
	 * from the File.
	 */
	private long TotalFileSize;
	private BBytes MasterPost;
	private long Priority;
	/**
	 * NumberParts, NumberPending and NumberPartsPresent are independent counters. Nothing here
	 * keeps present plus pending within the total, so a caller that updates one must update the
	 * others itself.
	 */
	private long NumberParts;
	private long NumberPending;
	private long NumberPartsPresent;
	private long PiecePostsFound;
	/**
	 * Corrupted and DeepDownload both read false on a fresh instance.
	 */
	private boolean Corrupted;
	private Date RequestDate;
	private boolean DeepDownload;

	public File getFile() {
		return File;
	}

	public void setFile(File file) {
		File = file;
	}

	public BBytes getCompleteDigest() {
		return CompleteDigest;
	}

	public void setCompleteDigest(BBytes completeDigest) {
		CompleteDigest = completeDigest;
	}

	public BBytes getMasterPost() {
		return MasterPost;
	}

	public void setMasterPost(BBytes masterPost) {
		MasterPost = masterPost;
	}

	public long getPriority() {
		return Priority;
	}

	public void setPriority(long priority) {
		Priority = priority;
	}

	public long getNumberParts() {
		return NumberParts;
	}

	public void setNumberParts(long numberParts) {
		NumberParts = numberParts;
	}

	public long getNumberPending() {
		return NumberPending;
	}

	public void setNumberPending(long numberPending) {
		NumberPending = numberPending;
	}

	public long getNumberPartsPresent() {
		return NumberPartsPresent;
	}

	public void setNumberPartsPresent(long numberPartsPresent) {
		NumberPartsPresent = numberPartsPresent;
	}

	public long getTotalFileSize() {
		return TotalFileSize;
	}

	public void setTotalFileSize(long totalFileSize) {
		TotalFileSize = totalFileSize;
	}

	public BBytes getMetaFileDigest() {
		return MetaFileDigest;
	}

	public void setMetaFileDigest(BBytes metaFileDigest) {
		MetaFileDigest = metaFileDigest;
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public long getPiecePostsFound() {
		return PiecePostsFound;
	}

	public void setPiecePostsFound(long piecePostsFound) {
		PiecePostsFound = piecePostsFound;
	}

	public BBytes getPeerId() {
		return PeerId;
	}

	public void setPeerId(BBytes peerId) {
		PeerId = peerId;
	}

	public boolean isCorrupted() {
		return Corrupted;
	}

	public void setCorrupted(boolean corrupted) {
		Corrupted = corrupted;
	}

	public long getMetaFileSize() {
		return MetaFileSize;
	}

	public void setMetaFileSize(long metaFileSize) {
		MetaFileSize = metaFileSize;
	}

	public Date getRequestDate() {
		return RequestDate;
	}

	public void setRequestDate(Date requestDate) {
		RequestDate = requestDate;
	}

	public boolean isDeepDownload() {
		return DeepDownload;
	}

	public void setDeepDownload(boolean deepDownload) {
		DeepDownload = deepDownload;
	}

}
