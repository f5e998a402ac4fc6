/*
 * Computes a directory's total size on its own thread and stores the byte count and a readable
 * form in the given DowFile.
 */
package com.zalberia.droidoverwifipro;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class RunnableDir extends Thread {
	DowFile dowFile;
	File file;
	public RunnableDir(DowFile dowFile, File file){
		this.file = file;
		this.dowFile = dowFile;
	}
	
	public void run() {
		// Both fields are reset to zero first, so missing, unreadable or non-directory paths and
		// any error keep that value.
		dowFile.isize = 0;
		dowFile.size = FileUtils.byteCountToDisplaySize(dowFile.isize);
		if(file == null || !file.canRead() || !file.isDirectory()) return; 
		try {
			dowFile.isize = FileUtils.sizeOfDirectory(file);
			dowFile.size = FileUtils.byteCountToDisplaySize(dowFile.isize);
		} catch(Exception e){}
	}
}
