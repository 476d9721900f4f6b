/*
 * Sends CACP commands over one CacpSocket. Each request method builds the matching transaction,
 * attaches the caller's listener if one is given, sends it, and returns the transaction at once so
 * the caller can wait on it or be notified. Besides the socket, the only state is the current
 * Session. Listeners installed by login and resume set it when their response arrives, and logout
 * clears it before sending. login refuses to run while a session is recorded, so a logout must
 * come before a second login.
 */
package com.valtarex.alterpath.common.cacp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class AsynchronousCacpClient {

    /**
     * Every transaction from this client is sent on this one socket.
     */
    private CacpSocket socket;

    /**
     * Null until a login or resume response supplies a session, and null again after logout.
     */
    private Session session;

    /**
     * The public constructors wrap a Socket or a stream pair into a CacpSocket and delegate here.
     */
    AsynchronousCacpClient(CacpSocket socket) {
        this.socket = socket;
        session = null;
    }

    /**
     * @param comSocket
     * @throws IOException
     */
    public AsynchronousCacpClient(Socket comSocket) throws IOException {
        this(new CacpSocket(comSocket));
    }

    /**
     * @param inStream
     * @param outStream
     */
    public AsynchronousCacpClient(InputStream inStream, OutputStream outStream) {
        this(new CacpSocket(inStream, outStream));
    }

    /**
     * Sends a LOGIN command; fails if this client already holds a session.
     * 
     * @param username
     * @param password
     * @param force
     * @param listener
     * @return
     */
    public synchronized LoginTransaction login(String username, String password, boolean force, CacpTransactionListener listener) throws ConnectionFailedException,
    RequestTooLongException, IllegalStateException {
        // Only a session already recorded counts here. Until the login response arrives the field
        // stays null.
        if (null != session) {
            throw new IllegalStateException("Attempt to login on an already logged-in session");
        }
        LoginTransaction request = new LoginTransaction(username, password, force);
        // Records the session when the response arrives. If getSession throws, the exception is
        // printed to stderr, the session stays null, and nothing is thrown back to the caller of
        // login.
        request.addTransactionListener(new CacpTransactionListener() {

            public void responseReceived(CacpTransaction request) {
                LoginTransaction t = (LoginTransaction) request;
                try {
                    session = t.getSession();
                } catch (Exception e) {
                    System.err.println("Login attempt failed due to an exception:");
                    e.printStackTrace();
                }
            }
        });

        // A null listener is allowed; only the internal session listener is attached then. Every
        // request method follows the same pattern.
        if (null != listener) {
            request.addTransactionListener(listener);
        }

        // If send throws ConnectionFailedException or RequestTooLongException, no transaction is
        // returned. Any internal listener is already attached but never fires.
        request.send(socket);
        return request;
    }// end login

    public Session getSession() {
        return session;
    }

    /**
     * @param listener
     * @return
     */
    public LogoutTransaction logout(CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        // The session is cleared before sending, so the client counts as logged out, and login is
        // allowed again, even if send then throws.
        session = null;

        LogoutTransaction request = new LogoutTransaction();
        if (null != listener) {
            request.addTransactionListener(listener);
        }

        request.send(socket);
        return request;
    }

    /**
     * Resume a cacpd session
     * 
     * @param session
     *            the session to resume
     * @param listener
     *            A listener for the session
     */
    public ResumeTransaction resume(Session session, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        ResumeTransaction request = new ResumeTransaction(session);

        request.addTransactionListener(new CacpTransactionListener() {

            public void responseReceived(CacpTransaction t) {
                try {
                    // The outer-class qualifier is needed because the parameter named session
                    // hides the field.
                    AsynchronousCacpClient.this.session = ((ResumeTransaction) t).getSession();
                } catch (Exception e) {
                    // do nothing, the session is left unchanged if the
                    // resume failed
                }
            }
        });

        if (null != listener) {
            request.addTransactionListener(listener);
        }

        request.send(socket);
        return request;
    }

    /**
     * Send a NOOP command
     * 
     * @return
     */
    public NoopTransaction noop(CacpTransactionListener listener) throws ConnectionFailedException {
        NoopTransaction request = new NoopTransaction();
        if (null != listener) {
            request.addTransactionListener(listener);
        }

        // RequestTooLongException is converted to an unchecked exception, so noop declares only
        // ConnectionFailedException.
        try {
            request.send(socket);
        } catch (RequestTooLongException rtle) {
            // This should never happen!
            throw new RuntimeException("A \"NOOP\" command caused RequestTooLongException!");
        }
        return request;
    }

    // --- Begin regular service requests ---

    /**
     * @param nodePath
     * @return
     */
    public GetTransaction get(Path nodePath, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        GetTransaction request = new GetTransaction(nodePath);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end get

    /**
     * @param nodePath
     * @param newValue
     * @param listener
     * @return
     */
    public SetTransaction set(Path nodePath, String newValue, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        SetTransaction request = new SetTransaction(nodePath, newValue);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end set

    /**
     * @param containerPath
     * @param newName
     * @param listener
     * @return
     */
    public AddTransaction add(Path containerPath, String newName, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        AddTransaction request = new AddTransaction(containerPath, newName);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end add

    /**
     * @param containerPath
     * @param nodeName
     * @param listener
     * @return
     */
    public DelTransaction del(Path containerPath, String nodeName, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        DelTransaction request = new DelTransaction(containerPath, nodeName);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end del

    /**
     * @param targetNode
     * @param newName
     * @param listener
     * @return
     */
    public RenameTransaction rename(Path targetNode, String newName, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        RenameTransaction request = new RenameTransaction(targetNode, newName);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end rename

    /**
     * @param containerPath
     * @param oldName
     * @param newName
     * @param listener
     * @return
     */
    public MoveTransaction move(Path containerPath, String oldName, String newName, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        MoveTransaction request = new MoveTransaction(containerPath, oldName, newName);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end move

    /**
     * @param submitQueue
     * @param listener
     * @return
     */
    public SubmitTransaction submit(SubmitQueue submitQueue, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        SubmitTransaction request = new SubmitTransaction(submitQueue);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end submit

    /**
     * @param path
     * @param recursive
     * @param listener
     * @return
     */
    private ListTransaction list(Path path, boolean recursive, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        // Shared by list and listr, which differ only in the recursive flag passed to
        // ListTransaction.
        ListTransaction request = new ListTransaction(path, recursive);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    }

    /**
     * @param path
     * @param listener
     * @return
     */
    public ListTransaction list(Path path, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        // Non-recursive listing of the node at path.
        return list(path, false, listener);
    } // end list

    /**
     * @param path
     * @param listener
     * @return
     */
    public ListTransaction listr(Path path, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        // Recursive listing of everything below path.
        return list(path, true, listener);
    } // end listr

    /**
     * @param path
     * @param listener
     * @return
     */
    public HelpTransaction help(Path path, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        HelpTransaction request = new HelpTransaction(path);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    } // end help

    /**
     * @param path
     * @param listener
     * @return
     */
    public AttrTransaction attr(Path path, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        AttrTransaction request = new AttrTransaction(path);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    }

    /**
     * Takes no path or value; the command is sent with whatever its transaction builds by default.
     */
    public CommitTransaction commit(CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        CommitTransaction request = new CommitTransaction();
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    }

    public RevertTransaction revert(CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        RevertTransaction request = new RevertTransaction();
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    }

    /**
     * stdin may be null, as the two-argument exec passes; ExecTransaction receives it unchanged.
     */
    public ExecTransaction exec(String command, List stdin, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        ExecTransaction request = new ExecTransaction(command, stdin);
        if (null != listener) {
            request.addTransactionListener(listener);
        }
        request.send(socket);
        return request;
    }

    public ExecTransaction exec(String command, CacpTransactionListener listener) throws ConnectionFailedException, RequestTooLongException {
        return exec(command, null, listener);
    }
}
