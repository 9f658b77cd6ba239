package com.rj.common.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prisator.ApplicationException;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Lists and downloads the matching files of a directory on an FTP server on 127.0.0.1 (MockFtpServer),
 * as the discovery FTP step does, and applies the delete mode.
 */
public class FTPClientHandlerTest {
	FakeFtpServer server;
	UnixFakeFileSystem files;

	@Before
	public void startServer() {
		files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/site"));
		files.add(new FileEntry("/site/Index.htm", "<html>first</html>"));
		files.add(new FileEntry("/site/Index.htm.bak", "<html>second</html>"));
		files.add(new FileEntry("/site/readme.txt", "not matched"));
		server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("rjftp", "rjftp-pw", "/"));
		server.setFileSystem(files);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsMatchingFilesAndDeletesThem() throws Exception {
		FTPClientHandler handler = new FTPClientHandler("127.0.0.1", server.getServerControlPort(), "FTP", "rjftp", "rjftp-pw", "/site", "Index.htm", "Text", "DeleteMatched");
		handler.connect();
		ArrayList<String> contents = handler.processFiles(5);
		handler.disconnect();
		assertEquals(2, contents.size());
		assertTrue(contents.contains("<html>first</html>"));
		assertTrue(contents.contains("<html>second</html>"));
		assertFalse(files.exists("/site/Index.htm"));
		assertFalse(files.exists("/site/Index.htm.bak"));
		assertTrue(files.exists("/site/readme.txt"));

		FTPClientHandler refused = new FTPClientHandler("127.0.0.1", server.getServerControlPort(), "FTP", "rjftp", "wrong", "/site", "Index.htm", "Text", "DontDelete");
		try {
			refused.connect();
			fail("wrong password accepted");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Login to ftp server using user:rjftp failed"));
		} finally {
			refused.disconnect();
		}
	}
}
