package com.valtarex.alterpath.common.cacp.example;

import com.valtarex.alterpath.common.cacp.CacpClient;
import com.valtarex.alterpath.common.cacp.Path;
import com.valtarex.alterpath.common.cacp.Session;
import com.valtarex.alterpath.common.cacp.SetTransaction;
import com.valtarex.alterpath.common.cacp.SubmitQueue;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.standin.cacp.CacpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of a CACP client: a CacpClient over a TCP socket that logs in, reads and sets a few
 * nodes, commits and logs out.
 * <p>
 * Arguments: host port user password. Without them it starts the CACP server stand-in (stubs) on
 * the loopback interface, with a small tree and a user admin/admin, and talks to that.
 */
public class CacpExample extends CacpClient {
	private static Logger logger = LoggerUtil.getLogger();

	private Socket socket;

	public CacpExample(Socket socket) throws IOException {
		super(socket);
		this.socket = socket;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "closing the CACP connection", e);
		}
	}

	public static void main(String[] args) throws Exception {
		CacpServer standIn = null;
		Socket socket;
		String user = "admin";
		String password = "admin";
		if (args.length >= 4) {
			socket = new Socket(args[0], Integer.parseInt(args[1]));
			user = args[2];
			password = args[3];
		} else {
			standIn = new CacpServer(0);
			standIn.addUser(user, password, "read write exec");
			standIn.put("system.hostname", "acs");
			standIn.put("ports.ttyS1.speed", "9600");
			standIn.describe("ports.ttyS1.speed", "Serial speed in bps", 6, new String[] { "9600", "19200", "115200" });
			socket = new Socket(InetAddress.getLoopbackAddress(), standIn.getPort());
		}

		CacpExample client = new CacpExample(socket);
		try {
			Session session = client.login(user, password, false);
			System.out.println("Logged in as " + session.getUsername() + (session.canWrite() ? " (read-write)" : " (read-only)"));

			Path hostname = new Path(new String[] { "system", "hostname" });
			Path speed = new Path(new String[] { "ports", "ttyS1", "speed" });
			System.out.println("hostname = " + client.get(hostname));
			System.out.println("speed = " + client.get(speed) + ", choices: " + String.join(" ", client.attr(speed).choices()));

			// Changes go in one SUBMIT block, then COMMIT makes them the saved configuration.
			SubmitQueue queue = new SubmitQueue();
			SetTransaction setHostname = queue.set(hostname, "acs-lab");
			SetTransaction setSpeed = queue.set(speed, "115200");
			client.submit(queue);
			setHostname.check();
			setSpeed.check();
			client.commit();

			System.out.println("hostname = " + client.get(hostname) + ", speed = " + client.get(speed) + " (committed)");
			client.logout();
		} finally {
			client.close();
			if (null != standIn)
				standIn.close();
		}
	}
}
