package com.rj.common.compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rj.common.io.FileTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CompressionUilitiesTest {

	@Test
	public void zipsAndUnzipsTreeWithEmptyFolder() throws Exception {
		File out = Files.createTempDirectory("unzip").toFile();
		File src = Files.createTempDirectory("zipsrc").toFile();
		FileTools.writeString(src + "/top.txt", "top\n");
		FileTools.writeString(src + "/sub/nested.txt", "nested\n");
		new File(src, "empty").mkdirs();
		CompressionUilities.main(new String[] { src.getPath(), out.getPath() });
		assertEquals("top\n", FileTools.readString(out + "/top.txt"));
		assertEquals("nested\n", FileTools.readString(out + "/sub/nested.txt"));
		assertTrue(new File(out, "empty").isDirectory());
		assertTrue(!new File(out, "empty/@@SAMPLE@@DIRECTORY_FILE").exists());
	}
}
