package com.rj.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileToolsJobsTest {

	@Test
	public void replaceKeyLineKeepsRemarkedLines() throws Exception {
		File dir = Files.createTempDirectory("rkl").toFile();
		String file = dir + "/app.properties";
		FileTools.writeString(file, "#host=old\nhost=@HOST@\nport=1\n");
		ReplaceKeyLineInFile.main(new String[] { file, "#", "host=", "host=127.0.0.1" });
		assertEquals("#host=old\nhost=127.0.0.1\nport=1", FileTools.readString(file));
	}

	@Test
	public void changeDynamicParmsFillsArgumentsIntoMatchedFiles() throws Exception {
		File dir = Files.createTempDirectory("cdp").toFile();
		FileTools.writeString(dir + "/app.properties", FileTools.readString("conf/tools/app.properties"));
		FileTools.writeString(dir + "/keep.txt", "@HOST@\n");
		ChangeDynamicParms.main(new String[] { "conf/tools/ChangeDynamicParms.xml", dir.getPath(), "127.0.0.1", "9515" });
		String changed = FileTools.readString(dir + "/app.properties");
		assertEquals(true, changed.contains("host=127.0.0.1\nport=9515"));
		assertEquals("@HOST@\n", FileTools.readString(dir + "/keep.txt"));
	}

	@Test
	public void fileMergerSkipsTargetAndMissingSources() throws Exception {
		File dir = Files.createTempDirectory("merge").toFile();
		FileTools.writeString(dir + "/b.txt", "B\n");
		FileTools.writeString(dir + "/a.txt", "A\n");
		FileTools.writeString(dir + "/out.bin", "old");
		new FileMerger(new String[] { dir + "/b.txt", dir + "/missing.txt", dir + "/a.txt", dir + "/out.bin", dir + "/out.bin", "BINARY" }).merge();
		// sorted by name by default
		assertEquals("A\nB\n", FileTools.readString(dir + "/out.bin"));
		// an ASCII merge copies UTF-8 text byte for byte
		byte[] utf8 = "café\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "c.txt").toPath(), utf8);
		new FileMerger(new String[] { dir + "/c.txt", dir + "/out.txt", "ASCII" }).merge();
		assertArrayEquals(utf8, Files.readAllBytes(new File(dir, "out.txt").toPath()));
	}
}
