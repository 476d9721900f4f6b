/*
 * Runs real SSH sessions from the SSHSessionFactory singleton against one appliance that
 * ApplianceFixture starts once for the class at ADDRESS. The tests share the factory's connection
 * pool, so stop() first closes every pooled connection to ADDRESS and only then stops the
 * appliance. Each session from createSession is handed back with disconnect in a finally block,
 * which returns it to the pool rather than closing the connection, as the pool test shows.
 */
package com.valtarex.alterpath.common.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.alterpath.nmm.common.ConnectionEstablishmentException;
import com.valtarex.alterpath.standin.appliance.ApplianceStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sessions from SSHSessionFactory to a factory-new appliance stand-in (login with the global key).
 */
public class SSHSessionFactoryTest
{
    private static final String ADDRESS = "127.0.0.61";

    private static ApplianceStandIn appliance;

    @BeforeAll
    static void start() throws Exception
    {
        appliance = ApplianceFixture.start(ADDRESS);
    }

    @AfterAll
    static void stop()
    {
        SSHSessionFactory.getInstance().closeAllConnectionsTo(ADDRESS);
        appliance.stop();
    }

    @Test
    void executesAndTransfersFilesOnTheAppliance(@TempDir Path dir) throws Exception
    {
        SSHSession session = SSHSessionFactory.getInstance().createSession(ADDRESS);
        try {
            // One command shows all three results: the exit status 2 comes back from getCode, the
            // third '!'-separated field of /proc/bdinfo arrives on stdout, and the echo arrives on
            // stderr.
            ExecResponse r = session.execute("cat /proc/bdinfo | cut -d '!' -f 3; echo oops >&2; exit 2", 30000);
            assertEquals(2, r.getCode());
            assertEquals("ACS\n", r.getISO8859_1OutString());
            assertEquals("oops\n", r.getISO8859_1ErrString());

            // The overload with an InputStream feeds it to the command's stdin; tr upper-cases it,
            // so the assertion shows the input reached the remote process and its output was read
            // back.
            r = session.execute("tr a-z A-Z", new ByteArrayInputStream("dsview\n".getBytes()), 30000);
            assertEquals("DSVIEW\n", r.getISO8859_1OutString());

            // With a stream, sendFile writes to the exact remote path, which is checked on the
            // local disk under the appliance's root directory.
            assertTrue(session.sendFile(new ByteArrayInputStream("a=1\n".getBytes()), "/tmp/sent.conf", 30000));
            assertEquals("a=1\n", Files.readString(new File(appliance.getRoot(), "tmp/sent.conf").toPath()));

            // into a directory, as scp does; then back
            Path local = Files.writeString(dir.resolve("fw.bin"), "image");
            // With a directory as the target the file keeps its local name fw.bin, so the receive
            // below reads /tmp/fw.bin.
            session.sendFile(local.toString(), "/tmp", false);
            assertEquals("image", Files.readString(new File(appliance.getRoot(), "tmp/fw.bin").toPath()));
            session.receiveFile(dir.resolve("back").toString(), "/tmp/fw.bin", false);
            assertEquals("image", Files.readString(dir.resolve("back")));

            // A 1000 ms limit against a 10 s sleep must throw TimeoutException, and the exception
            // still carries the output read before the deadline.
            TimeoutException timeout = assertThrows(TimeoutException.class,
                    () -> session.execute("echo partial; sleep 10", 1000));
            assertEquals("partial\n", timeout.getStdout());
        }
        finally {
            session.disconnect();
        }
    }

    @Test
    void poolKeepsTheConnectionAfterTheClientIsClosed() throws Exception
    {
        SSHSession first = SSHSessionFactory.getInstance().createSession(ADDRESS);
        // start leaves cat running, so the session goes back to the pool with a command still
        // open.
        first.start("cat");
        // back to the pool: closeSSHClient ends the started command, the connection stays
        first.disconnect();

        SSHSession second = SSHSessionFactory.getInstance().createSession(ADDRESS);
        try {
            // test-on-borrow passed, so the pool handed out the same connection
            assertSame(first, second);
            // The reused connection must still run a command: true exits with 0.
            assertEquals(0, second.execute("true", 30000).getCode());
        }
        finally {
            second.disconnect();
        }
    }

    @Test
    void unreachableApplianceIsAConnectionEstablishmentFailure()
    {
        // A session to an address with no listener fails as CommunicationException, with
        // ConnectionEstablishmentException as the cause that callers can test for.
        CommunicationException ex = assertThrows(CommunicationException.class,
                () -> SSHSessionFactory.getInstance().createSession("127.0.0.62"));
        assertInstanceOf(ConnectionEstablishmentException.class, ex.getCause());
    }
}
