package com.jspsmart.upload;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Stand-in for com.jspsmart.upload.SmartUpload (jspSmartUpload, on no registry): only the members
 * this project calls. The multipart parsing is handed on to commons-fileupload.
 */
public class SmartUpload {
	HttpServletRequest request;
	long maxFileSize = 0;
	Files files = new Files();
	Request form = new Request();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Parses the multipart body; a file over the maximum size is refused as jspSmartUpload does
	 * ("Size exceeded for this file").
	 */
	public void upload() throws Exception {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8");
		List items = upload.parseRequest(request);
		for (int i = 0; i < items.size(); i++) {
			FileItem item = (FileItem) items.get(i);
			if (item.isFormField()) {
				form.putParameter(item.getFieldName(), item.getString("UTF-8"));
			} else {
				if (maxFileSize > 0 && item.getSize() > maxFileSize)
					throw new SecurityException("Size exceeded for this file : " + item.getName() + " (1105).");
				files.addFile(new File(item));
			}
		}
	}

	public Request getRequest() {
		return form;
	}

	public Files getFiles() {
		return files;
	}

	/**
	 * Saves every uploaded (non-empty) file under its own name into the folder; returns how many.
	 */
	public int save(String destPathName) throws Exception {
		int count = 0;
		for (int i = 0; i < files.getCount(); i++) {
			File f = files.getFile(i);
			if (f.isMissing())
				continue;
			f.item.write(new java.io.File(destPathName, f.getFileName()));
			count++;
		}
		return count;
	}
}
