/*
 * Gives a blocking form of the CACP commands by starting each one on the wrapped
 * AsynchronousCacpClient and then waiting on the transaction it returns. Each command follows the
 * same steps: start the transaction with null as its final argument, call waitForResponse, then
 * either call check() (commands with no result) or read the result from the transaction. The array
 * forms of get, help and attr send every request before waiting on any. They also turn per-node
 * failures into null entries. The only state is the asynchronous client, set once by a
 * constructor; close is left to subclasses.
 */
package com.valtarex.alterpath.common.cacp;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

public abstract class CacpClient {
	/** The asynchronous client that this synchronous client wraps */
	protected AsynchronousCacpClient asynchronousClient;

	/**
	 * Create a new CacpClient.
	 * 
	 * @param socket  the connection to the CACP server.
	 */
	public CacpClient(Socket socket)
	throws IOException {
		// The socket's streams are opened inside CacpSocket, so an IOException from getInputStream
		// or getOutputStream surfaces from this constructor.
		this(new CacpSocket(socket));
	}
	
	/**
	 * Create a new CacpClient
	 *
	 * @param socket  the CacpSocket through which all transactions flow.
	 */
	CacpClient(CacpSocket socket) {
		// Package-private step of the Socket constructor chain: wraps an existing CacpSocket in a
		// new asynchronous client.
		this(new AsynchronousCacpClient(socket));
	}
	
	/**
	 * Create a new CacpClient
	 *
	 * @param asynchronousClient  the asynchronous client through which all transactions flow.
	 */
	public CacpClient(AsynchronousCacpClient asynchronousClient) {
		// Every command goes through this one object, so clients built from the same asynchronous
		// client share its connection and session.
		this.asynchronousClient = asynchronousClient;
	}
	
	/**
	 * Close this Client and release its resources.
	 */
	public abstract void close();

	/**
	 * Return a reference to the session for this client.
	 */
	public Session getSession() {
		// Delegates to the asynchronous client, so this reflects that client's session state
		// rather than anything stored in this class.
		return asynchronousClient.getSession();
	}

	/**
	 * Return a reference to the asynchronous client used by this
	 * client.
	 */
	public AsynchronousCacpClient asynchronous() {
		return asynchronousClient;
	}

	/**
	 * Only this command is synchronized on the client, so two threads cannot log in through one
	 * instance at once; the other commands are not serialised at this level.
	 */
	public synchronized Session login(	String username, String password, boolean force) 
	throws ConnectionFailedException, RequestTooLongException, CommandFailedException, MalformedResponseException, IllegalStateException {
		
		// Null is passed as the last argument here and in every other command, because the result
		// is collected by blocking on the transaction instead.
		LoginTransaction t = asynchronousClient.login(username, password, force, null);
		t.waitForResponse();
		// The session is read from the finished transaction and returned to the caller.
		return t.getSession();
	}

	public void logout() throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		LogoutTransaction t = asynchronousClient.logout(null);
		t.waitForResponse();
		// Commands with no result value rely on check() after waiting to raise the declared
		// exception for a failed response.
		t.check();
	}
	
	public void resume(Session session)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException{
		ResumeTransaction t = asynchronousClient.resume(session, null);
		t.waitForResponse();
		t.getSession();
	}
	
	public void noop() throws ConnectionFailedException, CommandFailedException {
		NoopTransaction t = asynchronousClient.noop(null);
		t.waitForResponse();
		t.check();
	}
	
	public String get(Path nodePath)
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		GetTransaction t = asynchronousClient.get(nodePath, null);
		t.waitForResponse();
		return t.stringValue();
	}
	
	public String [] get(Path [] nodePaths)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException {
		// The first loop issues every request before any reply is awaited; the second collects
		// replies in the same order, so retval[i] always belongs to nodePaths[i]. An empty array
		// sends nothing and returns an empty array.
		GetTransaction [] t = new GetTransaction[nodePaths.length];
		int i;
		
		for (i = 0; i < nodePaths.length; i++) {
			t[i] = asynchronousClient.get(nodePaths[i], null);
		}
		String [] retval = new String[nodePaths.length];
		// Example: for paths {a, b, c} where b does not exist, the result is {valueOfA, null,
		// valueOfC}.
		for (i = 0; i < nodePaths.length; i++) {
			try {
				t[i].waitForResponse();
				retval[i] = t[i].stringValue();
			} catch (NodeNotFoundException e) {
				// Missing nodes and failed commands both become null, so callers cannot tell them
				// apart. ConnectionFailedException and MalformedResponseException are not caught;
				// they end the method and leave later transactions unread.
				retval[i] = null;
			} catch (CommandFailedException e) {
				retval[i] = null;
			}
		}
		return retval;
	}
	
	public void set(Path nodePath, String newValue)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException,
	CommandFailedException, NodeNotFoundException, SanityCheckFailedException {
		SetTransaction t = asynchronousClient.set(nodePath, newValue, null);
		t.waitForResponse();
		t.check();
	}

	public void add(Path containerPath, String newName)
	throws ConnectionFailedException, RequestTooLongException, SanityCheckFailedException,
	NodeNotFoundException, NodeExistsException, MalformedResponseException, CommandFailedException {
		AddTransaction t = asynchronousClient.add(containerPath, newName, null);
		t.waitForResponse();
		t.check();
	}

	public void del(Path containerPath, String nodeName)
	throws ConnectionFailedException, RequestTooLongException,
	NodeNotFoundException, SanityCheckFailedException, MalformedResponseException,
	CommandFailedException {
		DelTransaction t = asynchronousClient.del(containerPath, nodeName, null);
		t.waitForResponse();
		t.check();
	}

	public void rename(Path targetNode, String newName)
	throws ConnectionFailedException, RequestTooLongException, NodeExistsException, NodeNotFoundException,
	SanityCheckFailedException, MalformedResponseException, CommandFailedException {
		RenameTransaction t = asynchronousClient.rename(targetNode, newName, null);
		t.waitForResponse();
		t.check();
	}

	public void move(Path containerPath, String oldName, String newName)
	throws ConnectionFailedException, RequestTooLongException, NodeExistsException, NodeNotFoundException,
	SanityCheckFailedException, MalformedResponseException, CommandFailedException {
		MoveTransaction t = asynchronousClient.move(containerPath, oldName, newName, null);
		t.waitForResponse();
		t.check();
	}

	public void submit(SubmitQueue submitQueue)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		SubmitTransaction t = asynchronousClient.submit(submitQueue, null);
		t.waitForResponse();
		t.check();
	}

	private Path [] list(Path path, boolean recursive)
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		// A recursive listing uses listr, otherwise list; either way the paths come from
		// listValues on the finished transaction.
		ListTransaction t = 
			recursive ? 
					asynchronousClient.listr(path, null) :
						asynchronousClient.list(path, null);
			t.waitForResponse();
			return t.listValues();
	}

	public Path [] list(Path path)
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		return list(path, false);
	}


	public Path [] listr(Path path)
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		return list(path, true);
	}

	public String help(Path path) 
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		HelpTransaction t = asynchronousClient.help(path, null);
		t.waitForResponse();
		return t.stringValue();
	}

	/**
	 * Same send-all-then-wait pattern as the batch get: results line up with nodePaths, and a
	 * missing node or failed command gives a null entry.
	 */
	public String [] help(Path [] nodePaths)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException {
		HelpTransaction [] t = new HelpTransaction[nodePaths.length];
		int i;
		
		for (i = 0; i < nodePaths.length; i++) {
			t[i] = asynchronousClient.help(nodePaths[i], null);
		}
		String [] retval = new String[nodePaths.length];
		for (i = 0; i < nodePaths.length; i++) {
			try {
				t[i].waitForResponse();
				retval[i] = t[i].stringValue();
			} catch (NodeNotFoundException e) {
				retval[i] = null;
			} catch (CommandFailedException e) {
				retval[i] = null;
			}
		}
		return retval;
	}

	public NodeAttributes attr(Path path) 
	throws ConnectionFailedException, RequestTooLongException, NodeNotFoundException,
	MalformedResponseException, CommandFailedException {
		AttrTransaction t = asynchronousClient.attr(path, null);
		t.waitForResponse();
		return t.getAttributes();
	}

	/**
	 * Same send-all-then-wait pattern as the batch get, with null attributes for missing nodes or
	 * failed commands.
	 */
	public NodeAttributes [] attr(Path [] nodePaths)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException {
		AttrTransaction [] t = new AttrTransaction[nodePaths.length];
		int i;
		
		for (i = 0; i < nodePaths.length; i++) {
			t[i] = asynchronousClient.attr(nodePaths[i], null);
		}
		NodeAttributes [] retval = new NodeAttributes[nodePaths.length];
		for (i = 0; i < nodePaths.length; i++) {
			try {
				t[i].waitForResponse();
				retval[i] = t[i].getAttributes();
			} catch (NodeNotFoundException e) {
				retval[i] = null;
			} catch (CommandFailedException e) {
				retval[i] = null;
			}
		}
		return retval;
	}

	public void commit()
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		CommitTransaction t = asynchronousClient.commit(null);
		t.waitForResponse();
		t.check();
	}

	public void revert()
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		RevertTransaction t = asynchronousClient.revert(null);
		t.waitForResponse();
		t.check();
	}

	/**
	 * The stdin list is passed through unchanged to the asynchronous client.
	 */
	public ExecResponse exec(String command, List stdin)
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		ExecTransaction t = asynchronousClient.exec(command, stdin, null);
		t.waitForResponse();
		return t.getExecResponse();
	}

	public ExecResponse exec(String command) 
	throws ConnectionFailedException, RequestTooLongException, MalformedResponseException, CommandFailedException {
		// Delegates to the two-argument form with null as stdin.
		return exec(command, null);
	}
}
