package com.rj.common.compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rj.common.io.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

	@Test
	public void unzipsArchiveWithDirectoryEntries() throws Exception {
		File zip = File.createTempFile("dirs", ".zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		zout.putNextEntry(new ZipEntry("docs/"));
		zout.closeEntry();
		zout.putNextEntry(new ZipEntry("docs/readme.txt"));
		zout.write("hello\n".getBytes());
		zout.closeEntry();
		zout.close();
		File out = Files.createTempDirectory("unzipdirs").toFile();
		CompressionUilities.unzip(zip.getPath(), out.getPath());
		assertTrue(new File(out, "docs").isDirectory());
		assertEquals("hello\n", FileTools.readString(out + "/docs/readme.txt"));
	}
}
