package com.hp.lhn.ou.model;

/**
 * A file of the upgrade server: its name, size and MD5. Payloads of one file name are the same payload.
 */
public class Payload {
	private String fileName;
	private long fileSize;
	private String md5;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the file name counts, not size or MD5; String.valueOf lets two payloads with no
		// file name equal each other.
		return obj instanceof Payload && String.valueOf(fileName).equals(String.valueOf(((Payload) obj).fileName));
	}

	@Override
	public int hashCode() {
		// Hashes the same text that equals compares, so payloads equal by name share a hash.
		return String.valueOf(fileName).hashCode();
	}
}
