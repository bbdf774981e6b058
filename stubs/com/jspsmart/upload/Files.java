package com.jspsmart.upload;

import java.util.ArrayList;

/**
 * Stand-in for com.jspsmart.upload.Files (jspSmartUpload, on no registry): the uploaded files,
 * only the members this project calls.
 */
public class Files {
	ArrayList files = new ArrayList();

	void addFile(File f) {
		files.add(f);
	}

	public int getCount() {
		return files.size();
	}

	public File getFile(int index) {
		if (index < 0 || index >= files.size())
			throw new IllegalArgumentException("File's index is out of range.");
		return (File) files.get(index);
	}
}
