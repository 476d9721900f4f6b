/*
 * Exercises CacpClient end to end against a CacpServer started in the same JVM on a loopback port.
 * Each test gets a fresh server with an admin allowed to read, write and execute, a guest allowed
 * only to read, and a small tree of system and port nodes. Clients opened through connect are
 * collected and closed after the test, before the server. The tests cover sessions, reading and
 * writing nodes, queued submits with commit and revert, program execution, the mapping of server
 * errors to exception types, and the MultiContainer view.
 */
package com.valtarex.alterpath.common.cacp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.alterpath.common.cacp.example.CacpExample;
import com.valtarex.alterpath.common.cacp.multi.MultiContainer;
import com.valtarex.alterpath.common.cacp.multi.MultiEntry;
import com.valtarex.alterpath.standin.cacp.CacpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The CACP client against the CACP server stand-in over loopback. */
class CacpClientTest {
	private CacpServer server;
	/**
	 * Every client from connect, so stop can close them even when a test fails midway.
	 */
	private List clients = new ArrayList();

	@BeforeEach
	void start() throws IOException {
		CacpSocket.debug = false;
		// Port 0 is passed instead of a fixed one; connect reads the actual port back with
		// getPort.
		server = new CacpServer(0);
		server.addUser("admin", "secret", "read write exec");
		server.addUser("guest", "guest", "read");
		server.put("system.hostname", "acs");
		server.put("system.motd", "Welcome to acs 1.0 + 50%");
		// A null value makes ttyS1.alias a node without a value: listr still shows it, and
		// MultiEntry.get returns null for it.
		server.put("ports.ttyS1.alias", null);
		server.put("ports.ttyS1.speed", "9600");
		server.put("ports.ttyS2.speed", "19200");
		// Help text, a length limit of 6 and three allowed choices; read checks them, and
		// errorsBecomeExceptions sets a value outside the choices.
		server.describe("ports.ttyS1.speed", "Serial speed", 6, new String[] { "9600", "19200", "115200" });
	}

	@AfterEach
	void stop() throws IOException {
		for (Iterator it = clients.iterator(); it.hasNext();)
			((CacpClient) it.next()).close();
		server.close();
	}

	private CacpClient connect() throws IOException {
		CacpClient c = new CacpExample(new Socket(InetAddress.getLoopbackAddress(), server.getPort()));
		clients.add(c);
		return c;
	}

	private CacpClient login(String user, String password) throws Exception {
		CacpClient c = connect();
		c.login(user, password, false);
		return c;
	}

	private static Path path(String dotted) {
		return new Path(dotted.split("\\."));
	}

	@Test
	void loginResumeAndLogout() throws Exception {
		CacpClient first = connect();
		Session session = first.login("admin", "secret", false);
		assertEquals("admin", session.getUsername());
		assertTrue(session.canRead() && session.canWrite() && session.canExecute());
		first.noop();
		first.close();

		// The session outlives its connection: another one resumes it instead of logging in.
		CacpClient second = connect();
		// A new connection has no session yet, so reads fail until resume.
		assertThrows(CommandFailedException.class, () -> second.get(path("system.hostname")));
		second.resume(session);
		assertEquals("acs", second.get(path("system.hostname")));
		second.logout();
		// After logout, noop fails as a connection failure, and the session can no longer be
		// resumed from any connection.
		assertThrows(ConnectionFailedException.class, second::noop);
		assertThrows(CommandFailedException.class, () -> connect().resume(session));
	}

	@Test
	void loginRefusedUnlessForced() throws Exception {
		CacpClient first = connect();
		assertThrows(CommandFailedException.class, () -> first.login("admin", "wrong", false));
		first.login("admin", "secret", false);
		CacpClient second = connect();
		// While admin has a live session, a second unforced login is refused; the forced one ends
		// the first session, so its reads fail.
		assertThrows(CommandFailedException.class, () -> second.login("admin", "secret", false));
		second.login("admin", "secret", true);
		assertThrows(CommandFailedException.class, () -> first.get(path("system.hostname")));
	}

	@Test
	void read() throws Exception {
		CacpClient c = login("guest", "guest");
		assertEquals("Welcome to acs 1.0 + 50%", c.get(path("system.motd")));
		// Unlike the single get, a multi-get gives null for a missing node instead of throwing.
		assertArrayEquals(new String[] { "acs", null }, c.get(new Path[] { path("system.hostname"), path("system.missing") }));
		// list gives the direct children relative to the listed node; listr gives every descendant
		// in pre-order, each parent before its children.
		assertArrayEquals(new Path[] { path("ttyS1"), path("ttyS2") }, c.list(path("ports")));
		assertArrayEquals(new Path[] { path("ttyS1"), path("ttyS1.alias"), path("ttyS1.speed"), path("ttyS2"), path("ttyS2.speed") },
				c.listr(path("ports")));
		assertEquals("Serial speed", c.help(path("ports.ttyS1.speed")));
		NodeAttributes attributes = c.attr(path("ports.ttyS1.speed"));
		assertTrue(attributes.canGet() && attributes.canSet() && attributes.haveHelp() && !attributes.canList());
		assertEquals(6, attributes.lengthLimit());
		assertArrayEquals(new String[] { "9600", "19200", "115200" }, attributes.choices());
	}

	@Test
	void write() throws Exception {
		CacpClient c = login("admin", "secret");
		c.set(path("system.hostname"), "acs 2.0");
		assertEquals("acs 2.0", c.get(path("system.hostname")));
		// ttyS3 gets a speed, is renamed to ttyS4 and keeps it, ttyS2 moves to ttyS5 and ttyS1
		// goes, leaving ttyS4 and ttyS5.
		c.add(path("ports"), "ttyS3");
		c.set(path("ports.ttyS3.speed"), "38400");
		c.rename(path("ports.ttyS3"), "ttyS4");
		c.move(path("ports"), "ttyS2", "ttyS5");
		c.del(path("ports"), "ttyS1");
		assertArrayEquals(new Path[] { path("ttyS4"), path("ttyS5") }, c.list(path("ports")));
		assertEquals("38400", c.get(path("ports.ttyS4.speed")));
	}

	@Test
	void submitCommitAndRevert() throws Exception {
		CacpClient c = login("admin", "secret");
		SubmitQueue queue = new SubmitQueue();
		AddTransaction add = queue.add(path("ports"), "ttyS3");
		SetTransaction set = queue.set(path("ports.ttyS3.speed"), "38400");
		RenameTransaction rename = queue.rename(path("ports.ttyS2"), "ttyS9");
		// The three queued commands go in one submit; each check then throws when its own command
		// failed.
		c.submit(queue);
		add.check();
		set.check();
		rename.check();
		c.commit();
		c.set(path("ports.ttyS3.speed"), "57600");
		// revert returns to the last commit, so the later 57600 is undone and the committed 38400
		// comes back.
		c.revert();
		assertEquals("38400", c.get(path("ports.ttyS3.speed")));
		assertArrayEquals(new Path[] { path("ttyS1"), path("ttyS3"), path("ttyS9") }, c.list(path("ports")));

		// A block with a failing command changes nothing; each command reports its own outcome.
		SubmitQueue failing = new SubmitQueue();
		SetTransaction fine = failing.set(path("system.hostname"), "other");
		DelTransaction del = failing.del(path("ports"), "ttyS7");
		assertThrows(CommandFailedException.class, () -> c.submit(failing));
		fine.check();
		assertThrows(NodeNotFoundException.class, del::check);
		assertEquals("acs", c.get(path("system.hostname")));
	}

	@Test
	void exec() throws Exception {
		CacpClient c = login("admin", "secret");
		// Standard output and standard error come back as separate arrays of lines, with the
		// script's exit status as the return code.
		ExecResponse r = c.exec("/bin/sh", Arrays.asList(new String[] { "echo out; echo err 1>&2", "exit 3" }));
		assertArrayEquals(new String[] { "out" }, r.getStdout());
		assertArrayEquals(new String[] { "err" }, r.getStderr());
		assertEquals(3, r.getReturnCode());
	}

	@Test
	void errorsBecomeExceptions() throws Exception {
		CacpClient c = login("admin", "secret");
		Path missing = path("ports.ttyS7.speed");
		assertThrows(NodeNotFoundException.class, () -> c.get(missing));
		assertThrows(NodeNotFoundException.class, () -> c.set(missing, "9600"));
		assertThrows(NodeNotFoundException.class, () -> c.list(path("ports.ttyS7")));
		assertThrows(NodeNotFoundException.class, () -> c.attr(missing));
		assertThrows(NodeNotFoundException.class, () -> c.del(path("ports"), "ttyS7"));
		assertThrows(NodeExistsException.class, () -> c.add(path("ports"), "ttyS2"));
		assertThrows(NodeExistsException.class, () -> c.rename(path("ports.ttyS1"), "ttyS2"));
		assertThrows(NodeExistsException.class, () -> c.move(path("ports"), "ttyS1", "ttyS2"));
		assertThrows(SanityCheckFailedException.class, () -> c.set(path("ports.ttyS1.speed"), "1234"));
		// ports has children but no value, so get fails with the generic exception.
		assertThrows(CommandFailedException.class, () -> c.get(path("ports")));
		assertThrows(CommandFailedException.class, () -> c.exec("/nonexistent/program"));
		// An empty program name is a malformed request, while a program that does not exist is a
		// plain command failure.
		assertThrows(MalformedRequestException.class, () -> c.exec(""));
		CacpClient guest = login("guest", "guest");
		assertThrows(CommandFailedException.class, () -> guest.set(path("system.hostname"), "x"));
		assertThrows(CommandFailedException.class, () -> guest.exec("/bin/true"));
	}

	@Test
	void requestsTooLongAreNotPendingWhenTheConnectionCloses() throws Exception {
		CacpClient c = login("admin", "secret");
		// 9000 characters make each set too long; the exception carries no response text or code,
		// as none came back.
		char[] value = new char[9000];
		Arrays.fill(value, 'x');
		List execs = new ArrayList();
		for (int i = 0; i < 4; i++) {
			RequestTooLongException tooLong = assertThrows(RequestTooLongException.class, () -> c.set(path("system.hostname"), new String(value)));
			assertNull(tooLong.responseText());
			assertNull(tooLong.responseCode());
			// After each refused set, an exec running sleep 3 is queued asynchronously on the same
			// connection, so four requests are pending at close.
			execs.add(c.asynchronous().exec("/bin/sh", Arrays.asList(new String[] { "sleep 3" }), null));
		}
		// every exec still pending is aborted when the connection closes
		c.close();
		for (Iterator it = execs.iterator(); it.hasNext();) {
			ExecTransaction exec = (ExecTransaction) it.next();
			// Each wait must fail within 3 seconds, before the sleep could end, so none hangs on a
			// response that will never arrive.
			assertTimeoutPreemptively(Duration.ofSeconds(3), () -> assertThrows(ConnectionFailedException.class, exec::waitForResponse));
		}
	}

	@Test
	void multiContainerEntries() throws Exception {
		CacpClient c = login("admin", "secret");
		MultiContainer ports = new MultiContainer(c, path("ports"));
		assertArrayEquals(new String[] { "ttyS1", "ttyS2" }, ports.list());
		// create builds a new entry that submit sends to the server; edit and read then load it
		// back.
		MultiEntry created = ports.create("ttyS3");
		created.set("speed", "38400");
		created.submit();
		MultiEntry ttyS3 = ports.edit("ttyS3");
		ttyS3.read();
		assertEquals("38400", ttyS3.get("speed"));
		// "alias", a container listed before "speed", has no value to get.
		MultiEntry ttyS1 = ports.edit("ttyS1");
		ttyS1.read();
		assertEquals("9600", ttyS1.get("speed"));
		assertNull(ttyS1.get("alias"));
	}
}
