package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;

/**
 * Stand-in for com.jspsmart.upload.File (jspSmartUpload, on no registry): one uploaded file,
 * only the members this project calls.
 */
public class File {
	FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** The file name without the client's folder. */
	public String getFileName() {
		String name = item.getName();
		if (name == null)
			return "";
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.substring(name.lastIndexOf('\\') + 1);
	}

	public int getSize() {
		return (int) item.getSize();
	}

	public boolean isMissing() {
		return item.getName() == null || item.getName().length() == 0 || item.getSize() == 0;
	}
}
