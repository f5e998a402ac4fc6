/*
 * Checks RunnableDir, the thread that fills a DowFile's numeric and display sizes, in plain JUnit
 * without Robolectric.
 */
package com.zalberia.droidoverwifipro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class RunnableDirTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DowFile size(File file) throws InterruptedException {
		DowFile dowFile = new DowFile();
		RunnableDir thread = new RunnableDir(dowFile, file);
		// Start then join runs the thread to completion before the result is read.
		thread.start();
		thread.join();
		return dowFile;
	}

	@Test
	public void folderSizeAndZeroForMissingOrFile() throws Exception {
		FileUtils.writeStringToFile(new File(temp.newFolder("a", "b"), "f"), "1234567", UTF_8);
		FileUtils.writeStringToFile(temp.newFile("g"), "123", UTF_8);
		// a/b/f holds 7 bytes and g holds 3, totalling 10, so nested folders are counted.
		assertEquals(10, size(temp.getRoot()).isize);
		assertEquals("10 bytes", size(temp.getRoot()).size);
		// Both a missing path and a plain file give 0 bytes, so only folder contents are summed.
		assertEquals("0 bytes", size(new File(temp.getRoot(), "missing")).size);
		assertEquals("0 bytes", size(new File(temp.getRoot(), "g")).size);
	}
}
