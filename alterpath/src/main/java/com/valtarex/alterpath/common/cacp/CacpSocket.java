package com.valtarex.alterpath.common.cacp;

import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.DateFormatter;

/**
 * A connection to a CACP server. Requests are written with a unique request
 * ID; responses are read on a separate thread and dispatched to the
 * transaction that issued the matching request.
 */
class CacpSocket {
	// /////////////////////////////////////////////////////////////////////////
	//
	// INNER CLASSES
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Reads responses from the server on a separate thread.
	 */
	private final class CacpReader implements Runnable {
		// ///////////////////////////////////////////////////////////////////
		//
		// INNER CLASS VARIABLES
		//
		// ///////////////////////////////////////////////////////////////////
		private TimeoutBufferedReader br;

		/**
		 * Daemon thread, so an open connection does not keep the JVM alive.
		 */
		private Thread reader;

		/**
		 * Set once the reader stops; write() reports it to later callers.
		 */
		private ConnectionFailedException cause;

		/**
		 * Set by write() before the logout request is sent, so the reader cannot miss its
		 * response.
		 */
		private String closingID;

		// ////////////////////////////////////////////////////////////////////////
		//
		// INNER CLASS METHODS
		//
		// ////////////////////////////////////////////////////////////////////////
		/**
		 * Create a new CacpReader.
		 */
		CacpReader(BufferedReader br) {
			this.br = new TimeoutBufferedReader(br);
			cause = null;
			startReaderThread();
		}

		/**
		 * Start the separate reader thread. This is called by the constructor.
		 */
		void startReaderThread() {
			reader = new Thread(null, this, "CacpReader reader thread for socket '" + socketIdentifier + "'");
			reader.setDaemon(true);
			reader.start();
		}

		/**
		 * Set the closing ID for this reader. If a response with this ID is
		 * received, the reader will shut down.
		 * 
		 * @param closingID
		 *            the ID
		 */
		synchronized void setClosingID(String closingID) {
			this.closingID = closingID;
		}

		/**
		 * Returns true if the closing ID has been set and the response given
		 * has the same ID as the closing ID.
		 */
		private synchronized boolean terminateOnResponse(CacpResponse r) {
			if (null == r) {
				return false;
			}
			if (null == closingID) {
				return false;
			}
			return closingID.equals(r.responseID());
		}

		/**
		 * Run the reader.
		 * 
		 */
		public void run() {
			try {
				CacpResponse response = null;

				do {
					// This blocks until a totally-compliant response is
					// received
					response = read();
					// Having received a totally-compliant response, dispatch it
					acceptResponse(response);

					// terminate reader on LOGOUT response
				} while (!terminateOnResponse(response));

			} catch (InterruptedException e) {
				// An InterruptedException out of the reader is reported as a read timeout.
				cause = new ConnectionFailedException("The CACP reader is shutting down due to a read timeout.", e);
				return;
			} catch (Exception e) {
				// Thread.interrupted() also clears the flag; an interrupted reader keeps cause
				// null and so falls through to the LOGOUT message below.
				if (!Thread.interrupted()) {
					cause = new ConnectionFailedException("The CACP reader is shutting down due to a lost connection.", e);
				}
				return;
			} finally {
				if (null == cause) {
					cause = new ConnectionFailedException("The connection is no longer available due to a LOGOUT.");
				}
				// Pending transactions are failed first so their callers wake; this also nulls the
				// map, making later writes fail fast.
				abortTransactions(cause);

				// Signal the dispatch queue to terminate when it processes
				// the previously-added transactions.
				dispatchQueue.signalClosing();
			}
		}

		/**
		 * Read one complete response from the server, including any
		 * subresponse lines that precede its final line. Blocks until a
		 * response is available.
		 * 
		 * @return the response read.
		 */
		CacpResponse read() throws IOException, StreamCorruptedException, InterruptedException {
			// A response is zero or more "ID.sub text" lines followed by one "ID text" line.
			// Example: "A00007.info x", "A00007.info y", "A00007 OK" gives sub-id info -> [x, y]
			// and final text OK.
			Map result = null;
			String responseID = null;

			while (true) {
				String wholeLine = br.readLine();
				if (debug) {
					log("CacpReader: Received [" + wholeLine + "]");
				}

				// Null means end of stream; both cases end the reader through run()'s catch.
				if (null == wholeLine) {
					// We're probably in an idle state if responseID is null; otherwise
					// the connection was terminated in the middle of a response
					if (null != responseID) {
						throw new StreamCorruptedException("Connection has been unexpectedly " + "terminated while reading response \"" + responseID
								+ "\".");
					} else {
						throw new StreamCorruptedException("Connection has been unexpectedly " + "terminated while connection was idle.");
					}
				}

				// split the responseID and the rest of the block
				int spaceIndex = wholeLine.indexOf(' ');

				String thisResponseID = (spaceIndex < 0) ? wholeLine : wholeLine.substring(0, spaceIndex);

				String content = (spaceIndex < 0) ? "" : wholeLine.substring(spaceIndex + 1);

				// An empty line fails here, as the first character of an ID must be this socket's
				// identifier.
				if (thisResponseID.length() < 1) {
					throw new StreamCorruptedException("Response ID missing from response line [" + wholeLine + "]");
				}
				if (thisResponseID.charAt(0) != socketIdentifier) {
					throw new StreamCorruptedException("The Response ID in the line [" + wholeLine + "] did not match our socketIdentifier ["
							+ socketIdentifier + "]");
				}

				// pull the sub-id from the response ID, if it is given
				String subId = null;
				int dotIndex = thisResponseID.indexOf('.');
				boolean isSubResponse = (dotIndex >= 0);
				if (isSubResponse) {
					subId = thisResponseID.substring(dotIndex + 1);
					thisResponseID = thisResponseID.substring(0, dotIndex);
				}

				// If this is the first response we've received,
				// responseID will be null, so accept its ID as the
				// rightful one. Otherwise, be sure we didn't actually
				// receive a response intended for someone else.
				if (null == responseID) {
					// Every line of one response must share the ID of its first line; interleaved
					// responses are treated as corruption.
					responseID = thisResponseID;
				} else if (!responseID.equals(thisResponseID)) {
					throw new StreamCorruptedException("Received response ID \"" + thisResponseID + "\"" + " when looking for response \"" + responseID
							+ "\"");
				}

				// At this point, the responseID is established, the subordinate
				// id is
				// established, and the content is established.

				// If we are at the end of the data for this response, return
				// immediately.
				if (!isSubResponse) {
					return new CacpResponse(responseID, content, result);
				}

				// If we haven't yet created a Map, do so.
				if (null == result) {
					// TreeMap keeps sub-ids sorted, which fixes the order toStringWithId prints
					// them in.
					result = new TreeMap();
				}
				// If this subID hasn't been seen before, create a new list
				if (!result.containsKey(subId)) {
					result.put(subId, new ArrayList());
				}

				// Get the target for this content
				List targetForThisContent = (List) result.get(subId);

				targetForThisContent.add(content);
			} // while(true)
		} // read()

	} // class CacpReader

	/**
	 * Responsible for writing data to the CACP socket.
	 */
	private final class CacpWriter {
		// ///////////////////////////////////////////////////////////////////
		//
		// INNER CLASS VARIABLES
		//
		// ///////////////////////////////////////////////////////////////////
		private BufferedWriter bw;

		/**
		 * Checked against the String length of the request, before any encoding.
		 */
		private final int MAXIMUM_REQUEST_LENGTH = 8191;

		// ///////////////////////////////////////////////////////////////////
		//
		// INNER CLASS METHODS
		//
		// ///////////////////////////////////////////////////////////////////
		/** Constructor */
		CacpWriter(BufferedWriter bw) {
			this.bw = bw;
		}

		/** Write a request */
		final void write(CacpTransaction request) throws IOException, RequestTooLongException {
			String data = request.toString();

			if (debug) {
				if (request instanceof LoginTransaction) {
					// login requests carry the password, so their content is not logged
					log("CacpWriter: Writing [login request]");
				} else {
					String[] dataLines = data.split("\n");
					for (int i = 0; i < dataLines.length; i++) {
						log("CacpWriter: Writing [" + dataLines[i] + "]");
					}
				}
			}
			bw.write(data);
			// Flushed per request so the server is not left waiting on buffered data.
			bw.flush();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// INSTANCE VARIABLES
	//
	// /////////////////////////////////////////////////////////////////////////

	/** The next single character socketIdentifier to hand out (shared within the class). */
	private static char nextSocketIdentifier = 'A';

	/** The single character socketIdentifier provided to this particular object */
	private char socketIdentifier;

	/** The current sequence number */
	private int sequenceNumber = 1;

	/** The outstanding transactions, keyed by request ID */
	private Map outstandingTransactions;

	/** The reader from the socket */
	private CacpReader reader;

	/** The writer to the socket */
	private CacpWriter writer;

	/** Whether or not to write debugging information */
	static boolean debug = true;

	/** The dispatchQueue for this socket */
	private TransactionListenerDispatchQueue dispatchQueue;

	// /////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTORS
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor taking a connected socket.
	 */
	CacpSocket(Socket socket)
	throws IOException {
		this();
		setIOStreams(socket.getInputStream(), socket.getOutputStream());
	}

	/**
	 * Constructor takes arbitrary streams instead of a socket.
	 */
	CacpSocket(InputStream inStream, OutputStream outStream) {
		this();
		setIOStreams(inStream, outStream);
	}

	/**
	 * Sets up the I/O streams for both this module and the reader.
	 */
	private void setIOStreams(InputStream inStream, OutputStream outStream) {
		reader = new CacpReader(new BufferedReader(new InputStreamReader(inStream)));
		writer = new CacpWriter(new BufferedWriter(new OutputStreamWriter(outStream)));
	}

	/**
	 * Private constructor ensures the socketIdentifier is shared across
	 * constructors.
	 */
	private CacpSocket() {
		// The identifier is taken under the class lock so concurrent constructors never get the
		// same character.
		outstandingTransactions = new HashMap();
		synchronized (CacpSocket.class) {
			socketIdentifier = nextSocketIdentifier;
			if ('z' == nextSocketIdentifier) {
				nextSocketIdentifier = 'A';
			} else if ('Z' == nextSocketIdentifier) {
				nextSocketIdentifier = 'a';
			} else {
				nextSocketIdentifier++;
			}
		}
		dispatchQueue = new TransactionListenerDispatchQueue(socketIdentifier);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// PACKAGE METHODS
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Return a newly created (and unique from the perspective of this method's
	 * client) request ID.
	 */
	private String newRequestID() {
		// The counter is bumped under this object's lock; formatting happens outside it.
		int mySequenceNumber = 0;
		synchronized (this) {
			mySequenceNumber = sequenceNumber++;
		}
		// Zero-padded to at least five digits: identifier B with sequence 42 gives "B00042"; above
		// 99999 the ID simply grows longer.
		String retval = Integer.toString(mySequenceNumber);
		while (retval.length() < 5)
			retval = "0" + retval;

		return socketIdentifier + retval;
	}

	/** Write a request */
	void write(CacpTransaction request) throws RequestTooLongException, ConnectionFailedException {
		// Holding the writer lock across ID assignment, registration and sending keeps wire order
		// equal to ID order.
		synchronized (writer) {
			// Create a new request ID and store this transaction in the map
			String id = newRequestID();
			request.setID(id);
			// An oversized request is rejected before it is registered or reaches the socket.
			if (request.toString().length() > writer.MAXIMUM_REQUEST_LENGTH)
				throw new RequestTooLongException(request);
			// Registered before sending, so a fast reply always finds its transaction.
			addTransaction(id, request);
			if (request instanceof LogoutTransaction) {
				reader.setClosingID(id);
			}
			try {
				// Write the request to the socket
				writer.write(request);
			} catch (IOException e) {
				throw new ConnectionFailedException("The connection has been lost: " + "An I/O error occurred sending to CACP server.", e);
			}
		}
		// The reader may have died before or during this write; that failure is surfaced here
		// rather than only through the transaction.
		synchronized (reader) {
			if (null != reader.cause)
				throw new ConnectionFailedException("The connection has been lost: Unable to read from CACP server.", reader.cause);
		}
	}

	/**
	 * Add an outstandingTransaction to the Map.
	 * 
	 * @exception ConnectionFailedException
	 *                when the connection is closed or has failed.
	 */
	private synchronized void addTransaction(String id, CacpTransaction transaction) throws ConnectionFailedException {
		// A null map means the reader has already stopped and aborted everything.
		if (null == outstandingTransactions) {
			if (null != reader.cause) {
				throw new ConnectionFailedException("An attempt was made to write to a failed or closed connection.", reader.cause);
			} else {
				throw new ConnectionFailedException("An attempt was made to write to a failed or closed connection.");
			}
		}

		outstandingTransactions.put(id, transaction);
	}

	/**
	 * Find a CacpTransaction for the given ID, and remove it before returning it.
	 * 
	 * @param id
	 *            the response ID
	 * @return the transaction with the given ID
	 */
	private synchronized CacpTransaction findAndRemoveTransaction(String id) {
		CacpTransaction transaction = (CacpTransaction) outstandingTransactions.get(id);
		if (null == transaction) {
			return null;
		}

		outstandingTransactions.remove(id);
		return transaction;
	}

	/**
	 * Set debugging on or off.
	 */
	public void setDebug(boolean debug) {
		// Changes the static flag, not a per-socket setting.
		CacpSocket.debug = debug;
	}

	static String dateTime() {
		try {
			return (new DateFormatter(DateFormat.getDateTimeInstance())).valueToString(new Date());
		} catch (ParseException e) {
			return "Unknown date";
		}
	}

	/** The Logger used for logging info */
	private static Logger logger = LoggerUtil.getLogger();
	
	/**
	 * Log the given information at INFO level.
	 * 
	 * @param logInfo
	 *            the String to log.
	 */
	static void log(String logInfo) {
		logger.log(Level.INFO, logInfo);
	}

	/**
	 * Escape the string.
	 */
	public static String escape(String sourceString) {
		// Space becomes '+'; '.', '+', '%', control bytes and non-ASCII bytes become %xx in
		// lowercase hex. Example: "a.b c" becomes "a%2eb+c".
		byte[] _hex_digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		// Uses the platform default charset, as unescape does, so both ends must agree on it.
		byte[] bytes = sourceString.getBytes();
		// Worst case every byte expands to three.
		byte[] newbytes = new byte[bytes.length * 3];

		int i;
		int j = 0;
		for (i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x20) {	//SP
                                newbytes[j++] = (byte) '+';
			} else if ((bytes[i] == 0x2E) 
			 		|| (bytes[i] <= 0x20) || (bytes[i]== 0x2B) 
	 		       	|| (bytes[i]== 0x25) || (bytes[i] >= 0x80)) {
				newbytes[j++] = (byte) '%';
                                newbytes[j++] = _hex_digit[((bytes[i] >> 4) & 0xF)];
                                newbytes[j++] = _hex_digit[(bytes[i] & 0xF)];
			} else {
				newbytes[j++] = bytes[i];
			}
        }
		return new String(newbytes, 0, j);
	}

	private static final boolean isxdigit(byte b) {
		return (b >= '0' && b <= '9') ||
		       (b >= 'a' && b <= 'f') || 
		       (b >= 'A' && b <= 'F');
	}
	
	/**
	 * Unescape a string
	 */
	public static String unescape(String sourceString) {
		// Inverse of escape: '+' becomes a space, and %xx with two hex digits becomes one byte.
		// Example: "a%2eb+c" becomes "a.b c".
		byte[] bytes = sourceString.getBytes();
		byte[] newbytes = new byte[bytes.length];

		int i;
		int j = 0;
		for (i = 0; i < bytes.length; i++) {
			if (bytes[i] == '+') {
				newbytes[j++] = ' ';

			} else if ((bytes[i] == '%') 
					&& (i < bytes.length - 2)
					&& isxdigit(bytes[i + 1])
					&& isxdigit(bytes[i + 2])) {
				
				newbytes[j++] = (byte) Integer.parseInt(new String(bytes, i + 1, 2), 16);
				i += 2;
			} else {
				newbytes[j++] = bytes[i];
			}
		}
		return new String(newbytes, 0, j);
	}

	/**
	 * Dispatch a response to the transaction waiting for it.
	 * @throws MalformedResponseException if no request with the response's ID is outstanding
	 */
	void acceptResponse(CacpResponse response) throws MalformedResponseException {
		// Removal makes each response deliverable once.
		CacpTransaction transaction = findAndRemoveTransaction(response.responseID());
		// Thrown on the reader thread, this ends the reader and aborts every other outstanding
		// transaction.
		if (null == transaction) {
			throw new MalformedResponseException("A response was received with identifier " +
					"\"" + response.responseID() + "\", but no request with that identifier has been sent.",
					null
				);
		} else {
			transaction.setResponse(response);
			dispatchQueue.add(transaction);
		}
	}

	/**
	 * Attempt to abort all outstanding transactions.
	 */
	private synchronized void abortTransactions(ConnectionFailedException cfe) {
		// Keys are copied first because findAndRemoveTransaction removes from the map being
		// walked.
		String [] transactionID = (String []) outstandingTransactions.keySet().toArray(
				new String[outstandingTransactions.keySet().size()]);
		for (int i = 0; i < transactionID.length; i++) {
			CacpTransaction transaction = findAndRemoveTransaction(transactionID[i]);
			if (null != transaction) {
				// Each transaction gets the failure as its response and goes through the dispatch
				// queue like a normal reply.
				transaction.setResponse(cfe);
				dispatchQueue.add(transaction);
			}
		}
		
		// ensure we can't write to this socket, by destroying our
		// reference to the map
		outstandingTransactions = null;
	}
}
