package com.elvalio.itelmobiledialer.filetransfer;

/** Name and size of a file offered for receiving. */
public final class FileInfo {
	private final String fileName;
	private final String fileSize;

	public FileInfo(String fileName, String fileSize) {
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	public final String getFileName() {
		return fileName;
	}

	public final String getFileSize() {
		return fileSize;
	}
}
