package com.valtarex.alterpath.standin.cacp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for an appliance's CACP configuration server, the line protocol that the client in
 * com.valtarex.alterpath.common.cacp speaks. It listens on the loopback interface and keeps a
 * tree of nodes in memory: a leaf holds a value, a container holds named children (sorted by
 * name). Changes go to a candidate tree; COMMIT copies it to the committed tree, REVERT copies
 * the committed tree back. RENAME and MOVE both rename a node within its container.
 * <p>
 * A request is "ID COMMAND args", preceded by any "ID.sub line" data lines (the queued commands
 * of a SUBMIT, the stdin of an EXEC). A response is any "ID.sub content" lines followed by
 * "ID OK", "ID BAD reason" (malformed request) or "ID ERR reason", where the reasons the client
 * maps to exceptions are "No such file or directory", "File exists" and "sanity check failed".
 * Names, values and help texts are escaped as the client escapes them ('+' for space, %xx).
 * EXEC runs the named program on this machine with the given stdin.
 */
public class CacpServer {
	private static final String NOT_FOUND = "ERR No such file or directory";
	private static final String EXISTS = "ERR File exists";
	private static final String SANITY = "ERR sanity check failed";
	private static final String DENIED = "ERR Permission denied";
	private static final String IS_DIR = "ERR Is a directory";
	private static final String NOT_DIR = "ERR Not a directory";
	private static final String ARGS = "BAD Wrong number of arguments";

	/** A node of the tree: a leaf when value is not null, else a container. */
	private static class Node {
		String value;
		TreeMap children = new TreeMap();
		String help;
		int maxLength = -1;
		String[] choices;

		Node copy() {
			Node n = new Node();
			n.value = value;
			n.help = help;
			n.maxLength = maxLength;
			n.choices = choices;
			for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				n.children.put(e.getKey(), ((Node) e.getValue()).copy());
			}
			return n;
		}
	}

	/** A failed request: its status line (without the ID). */
	private static class Failure extends Exception {
		Failure(String status) {
			super(status);
		}
	}

	private final ServerSocket serverSocket;
	private Node committed = new Node();
	private Node candidate = new Node();
	/** user name to {password, perms} */
	private final Map users = new HashMap();
	/** session ID to {user, perms} */
	private final Map sessions = new HashMap();
	private final List connections = new ArrayList();
	private final SecureRandom random = new SecureRandom();

	/**
	 * Starts listening on the given port of the loopback interface (0: any free port).
	 */
	public CacpServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "CACP stand-in on port " + getPort());
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Adds a user; perms is a space separated subset of "read write exec". */
	public synchronized void addUser(String name, String password, String perms) {
		users.put(name, new String[] { password, perms });
	}

	/**
	 * Puts a committed node at a dotted path, making the containers on the way; a null value makes
	 * a container.
	 */
	public synchronized void put(String path, String value) {
		Node n = committed;
		String[] p = path.split("\\.");
		for (int i = 0; i < p.length; i++) {
			Node child = (Node) n.children.get(p[i]);
			if (null == child) {
				child = new Node();
				n.children.put(p[i], child);
			}
			n = child;
		}
		n.value = value;
		candidate = committed.copy();
	}

	/**
	 * Gives a committed node its help text and the rules a SET must pass (maxLength -1 and choices
	 * null: none).
	 */
	public synchronized void describe(String path, String help, int maxLength, String[] choices) {
		Node n = find(committed, path.split("\\."));
		n.help = help;
		n.maxLength = maxLength;
		n.choices = choices;
		candidate = committed.copy();
	}

	/** Stops listening and closes every connection. */
	public void close() throws IOException {
		serverSocket.close();
		synchronized (connections) {
			for (Iterator it = connections.iterator(); it.hasNext();)
				((Socket) it.next()).close();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				final Socket s = serverSocket.accept();
				synchronized (connections) {
					connections.add(s);
				}
				Thread t = new Thread(() -> serve(s), "CACP stand-in connection");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Reads requests from one connection and answers each in turn. */
	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			String[] session = new String[1]; // the session ID of this connection, if any
			String dataId = null;
			Map data = new LinkedHashMap(); // sub-id to List of lines
			String line;
			while (null != (line = in.readLine())) {
				int space = line.indexOf(' ');
				String id = (space < 0) ? line : line.substring(0, space);
				String rest = (space < 0) ? "" : line.substring(space + 1);
				int dot = id.indexOf('.');
				if (dot >= 0) {
					if (!id.substring(0, dot).equals(dataId))
						data.clear();
					dataId = id.substring(0, dot);
					String sub = id.substring(dot + 1);
					if (!data.containsKey(sub))
						data.put(sub, new ArrayList());
					((List) data.get(sub)).add(rest);
					continue;
				}
				List reply = new ArrayList();
				String status;
				try {
					request(rest, id.equals(dataId) ? data : new LinkedHashMap(), session, reply);
					status = "OK";
				} catch (Failure f) {
					status = f.getMessage();
				}
				data = new LinkedHashMap();
				dataId = null;
				StringBuilder sb = new StringBuilder();
				for (Iterator it = reply.iterator(); it.hasNext();)
					sb.append(id).append('.').append(it.next()).append('\n');
				sb.append(id).append(' ').append(status).append('\n');
				out.write(sb.toString());
				out.flush();
				if (rest.equals("LOGOUT"))
					break;
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (connections) {
				connections.remove(s);
			}
		}
	}

	/**
	 * Carries out one request; reply gets the "sub content" lines. Throws the status of a failure.
	 */
	private void request(String line, Map data, String[] session, List reply) throws Failure {
		String[] w = line.split(" ", -1);
		String command = w[0];
		String[] a = Arrays.copyOfRange(w, 1, w.length);
		if (command.equals("EXEC")) {
			need(session, "exec");
			exec(a, (List) data.get("1"), reply);
			return;
		}
		synchronized (this) {
			if (!data.isEmpty() && !command.equals("SUBMIT"))
				throw new Failure("BAD Unexpected data lines");
			if (command.equals("NOOP") && a.length == 0) {
				return;
			} else if ((command.equals("LOGIN") || command.equals("LOGINFORCE")) && a.length == 2) {
				String user = unescape(a[0]);
				String[] u = (String[]) users.get(user);
				if (null == u || !u[0].equals(unescape(a[1])))
					throw new Failure(DENIED);
				for (Iterator it = sessions.values().iterator(); it.hasNext();) {
					if (((String[]) it.next())[0].equals(user)) {
						if (!command.equals("LOGINFORCE"))
							throw new Failure("ERR User already logged in");
						it.remove();
					}
				}
				byte[] b = new byte[8];
				random.nextBytes(b);
				StringBuilder sid = new StringBuilder();
				for (int i = 0; i < b.length; i++)
					sid.append(String.format("%02x", b[i] & 0xff));
				sessions.put(sid.toString(), new String[] { user, u[1] });
				session[0] = sid.toString();
				reply.add("1 SESSION " + sid);
				reply.add("1 PERMS " + u[1]);
			} else if (command.equals("RESUME") && a.length == 1) {
				if (!sessions.containsKey(a[0]))
					throw new Failure("ERR Invalid session");
				session[0] = a[0];
			} else if (command.equals("LOGOUT") && a.length == 0) {
				if (null != session[0])
					sessions.remove(session[0]);
				session[0] = null;
			} else if ((command.equals("GET") || command.equals("HELP")) && a.length == 1) {
				need(session, "read");
				Node n = node(candidate, parts(a[0]));
				if (command.equals("HELP") && null == n.help)
					throw new Failure("ERR No help available");
				if (command.equals("GET") && null == n.value)
					throw new Failure(IS_DIR);
				reply.add("1 " + escape(command.equals("GET") ? n.value : n.help));
			} else if (command.equals("ATTR") && a.length == 1) {
				need(session, "read");
				String[] p = parts(a[0]);
				Node n = node(candidate, p);
				reply.add("ops " + (null != n.value ? "gs" : "la") + (p.length > 0 ? "drm" : "") + (null != n.help ? "h" : ""));
				if (n.maxLength >= 0)
					reply.add("len " + n.maxLength);
				for (int i = 0; null != n.choices && i < n.choices.length; i++)
					reply.add("choices." + (i + 1) + " " + escape(n.choices[i]));
			} else if ((command.equals("LIST") || command.equals("LISTR")) && a.length == 1) {
				need(session, "read");
				list(container(candidate, parts(a[0])), "", command.equals("LISTR"), reply);
			} else if (command.equals("SUBMIT") && a.length == 0) {
				need(session, "write");
				Node copy = candidate.copy();
				String first = null;
				for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					for (Iterator j = ((List) e.getValue()).iterator(); j.hasNext();) {
						String[] sw = ((String) j.next()).split(" ", -1);
						String status = "OK";
						try {
							change(copy, sw[0], Arrays.copyOfRange(sw, 1, sw.length));
						} catch (Failure f) {
							status = f.getMessage();
							if (null == first)
								first = status;
						}
						reply.add(e.getKey() + " " + escape(status));
					}
				}
				if (null != first)
					throw new Failure(first);
				candidate = copy;
			} else if (command.equals("COMMIT") && a.length == 0) {
				need(session, "write");
				committed = candidate.copy();
			} else if (command.equals("REVERT") && a.length == 0) {
				need(session, "write");
				candidate = committed.copy();
			} else if (!command.matches("SET|ADD|DEL|RENAME|MOVE")) {
				throw new Failure(command.matches("NOOP|LOGIN|LOGINFORCE|RESUME|LOGOUT|GET|HELP|ATTR|LIST|LISTR|SUBMIT|COMMIT|REVERT") ? ARGS : "BAD Unknown command");
			} else {
				need(session, "write");
				change(candidate, command, a);
			}
		}
	}

	/** SET, ADD, DEL, RENAME and MOVE, on the given tree. */
	private void change(Node root, String command, String[] a) throws Failure {
		if (command.equals("SET") && a.length == 2) {
			String[] p = parts(a[0]);
			if (0 == p.length)
				throw new Failure(IS_DIR);
			Node parent = container(root, Arrays.copyOf(p, p.length - 1));
			Node n = (Node) parent.children.get(p[p.length - 1]);
			String value = unescape(a[1]);
			if (null == n) {
				n = new Node();
			} else if (null == n.value) {
				throw new Failure(IS_DIR);
			}
			if ((n.maxLength >= 0 && value.length() > n.maxLength) || (null != n.choices && !Arrays.asList(n.choices).contains(value)))
				throw new Failure(SANITY);
			n.value = value;
			parent.children.put(p[p.length - 1], n);
		} else if (command.equals("ADD") && a.length == 2) {
			Node parent = container(root, parts(a[0]));
			if (parent.children.containsKey(unescape(a[1])))
				throw new Failure(EXISTS);
			parent.children.put(unescape(a[1]), new Node());
		} else if (command.equals("DEL") && a.length == 2) {
			if (null == container(root, parts(a[0])).children.remove(unescape(a[1])))
				throw new Failure(NOT_FOUND);
		} else if (command.equals("RENAME") && a.length == 2) {
			String[] p = parts(a[0]);
			if (0 == p.length)
				throw new Failure("ERR Invalid argument");
			rename(container(root, Arrays.copyOf(p, p.length - 1)), p[p.length - 1], unescape(a[1]));
		} else if (command.equals("MOVE") && a.length == 3) {
			rename(container(root, parts(a[0])), unescape(a[1]), unescape(a[2]));
		} else if (command.matches("SET|ADD|DEL|RENAME|MOVE")) {
			throw new Failure(ARGS);
		} else {
			throw new Failure("BAD Unknown command");
		}
	}

	private static void rename(Node parent, String oldName, String newName) throws Failure {
		if (!parent.children.containsKey(oldName))
			throw new Failure(NOT_FOUND);
		if (parent.children.containsKey(newName))
			throw new Failure(EXISTS);
		parent.children.put(newName, parent.children.remove(oldName));
	}

	/** Adds "1 path" for each child (each descendant when recursive), relative to n. */
	private static void list(Node n, String prefix, boolean recursive, List reply) {
		for (Iterator it = n.children.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String path = prefix + escape((String) e.getKey());
			reply.add("1 " + path);
			if (recursive)
				list((Node) e.getValue(), path + ".", true, reply);
		}
	}

	/** Runs the program named by the arguments, feeding it stdin. */
	private static void exec(String[] argv, List stdin, List reply) throws Failure {
		if (0 == argv.length || argv[0].isEmpty())
			throw new Failure("BAD No program given");
		try {
			Process p = new ProcessBuilder(argv).start();
			CompletableFuture err = CompletableFuture.supplyAsync(() -> lines(p.getErrorStream()));
			Writer w = new OutputStreamWriter(p.getOutputStream());
			for (Iterator it = (null != stdin ? stdin : new ArrayList()).iterator(); it.hasNext();)
				w.write(it.next() + "\n");
			w.close();
			for (Iterator it = lines(p.getInputStream()).iterator(); it.hasNext();)
				reply.add("1 " + it.next());
			for (Iterator it = ((List) err.join()).iterator(); it.hasNext();)
				reply.add("2 " + it.next());
			reply.add("exit " + p.waitFor());
		} catch (IOException e) {
			throw new Failure(NOT_FOUND);
		} catch (InterruptedException e) {
			throw new Failure("ERR Interrupted");
		}
	}

	private static List lines(InputStream in) {
		List l = new ArrayList();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			for (String s; null != (s = r.readLine());)
				l.add(s);
		} catch (IOException e) {
			// the program ended
		}
		return l;
	}

	/** Fails unless the connection holds a session whose user has the permission. */
	private synchronized void need(String[] session, String perm) throws Failure {
		String[] s = (null == session[0]) ? null : (String[]) sessions.get(session[0]);
		if (null == s || !Arrays.asList(s[1].split(" ")).contains(perm))
			throw new Failure(DENIED);
	}

	private static Node find(Node root, String[] p) {
		Node n = root;
		for (int i = 0; null != n && i < p.length; i++)
			n = (Node) n.children.get(p[i]);
		return n;
	}

	private static Node node(Node root, String[] p) throws Failure {
		Node n = find(root, p);
		if (null == n)
			throw new Failure(NOT_FOUND);
		return n;
	}

	private static Node container(Node root, String[] p) throws Failure {
		Node n = node(root, p);
		if (null != n.value)
			throw new Failure(NOT_DIR);
		return n;
	}

	/** The unescaped components of an escaped dotted path; the empty path is the root. */
	private static String[] parts(String path) {
		if (path.isEmpty())
			return new String[0];
		String[] p = path.split("\\.", -1);
		for (int i = 0; i < p.length; i++)
			p[i] = unescape(p[i]);
		return p;
	}

	/**
	 * As the client escapes: space to '+'; '.', '+', '%', control and non-ASCII bytes to %xx (bytes
	 * of the platform charset, as the client uses).
	 */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if (c == ' ')
				sb.append('+');
			else if (c < 0x20 || c >= 0x80 || c == '.' || c == '+' || c == '%')
				sb.append(String.format("%%%02x", c));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	static String unescape(String s) {
		byte[] b = s.getBytes();
		byte[] out = new byte[b.length];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '+') {
				out[j++] = ' ';
			} else if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
				out[j++] = (byte) Integer.parseInt(new String(b, i + 1, 2), 16);
				i += 2;
			} else {
				out[j++] = b[i];
			}
		}
		return new String(out, 0, j);
	}
}
