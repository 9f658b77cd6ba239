package com.rj.common.runner;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Runs the xmlparser Document main from a folder holding one jar of the built classes.
 */
public class ClassPathBuilderTest {

	static File jarFolder() throws Exception {
		File dir = Files.createTempDirectory("jars").toFile();
		Path classes = Paths.get(com.rj.common.xmlparser.Document.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")));
				Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(p));
			}
		}
		return dir;
	}

	static String run(Runnable r, String expected) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
			// the forker's pump threads may still be copying the child's output
			for (int i = 0; i < 100 && !out.toString().contains(expected); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void runsMainClassFromJarFolderInThisAndInAForkedJvm() throws Exception {
		File jars = jarFolder();
		String expected = "Node:Host IsContainer:false IsClosed:true\n Value:127.0.0.1\n";
		String inJvm = run(() -> ClassPathBuilder.main(new String[] { jars.getPath(), "com.rj.common.xmlparser.Document", "conf/tools/sample.xml" }), expected);
		assertTrue(inJvm, inJvm.contains(expected));
		String forked = run(() -> ClassPathBuilderForker.main(new String[] { System.getProperty("java.home") + "/bin/java", jars.getPath(),
				"com.rj.common.xmlparser.Document", "conf/tools/sample.xml" }), expected);
		assertTrue(forked, forked.contains(expected));
		// a class in no jar and not on the class path is reported, not run
		String missing = run(() -> ClassPathBuilder.main(new String[] { jars.getPath(), "com.example.Missing" }), "com.example.Missing");
		assertTrue(missing, missing.contains("com.example.Missing"));
		// a main that throws is reported as failed
		String failed = run(() -> ClassPathBuilder.main(new String[] { jars.getPath(), "com.rj.common.daemon.Daemon", jars.getPath() + "/Daemon.xml" }), "Failed");
		assertTrue(failed, failed.contains("Failed to start class com.rj.common.daemon.Daemon.java.lang.Exception: Error reading configuration"));
	}
}
