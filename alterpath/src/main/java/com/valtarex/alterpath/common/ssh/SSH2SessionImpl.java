package com.valtarex.alterpath.common.ssh;

import com.mindbright.ssh2.SSH2Signature;
import com.valtarex.alterpath.nmm.common.ConnectionEstablishmentException;
import com.valtarex.alterpath.nmm.common.LoggerUtil;
import com.valtarex.alterpath.nmm.common.MindtermUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * The SSH2 connection to an appliance, on the client of Apache MINA sshd. It logs in on port 22 as
 * admin by public key (the client key with the public key of the client certificate) and accepts the
 * appliance only when its host key is the public key of the appliance certificate. Every command runs
 * on its own exec channel of the one connection; closeSSHClient ends what a use left open and keeps
 * the connection for the pool, disconnect ends the connection.
 */
public class SSH2SessionImpl implements SSHSession {
	private static final String USER_NAME = "admin";
	
	private static final int PORT = 22;
	
	private static final long CONNECT_TIMEOUT = 30 * 1000;
	
	private static final long TEST_TIMEOUT = 30 * 1000;
	
	// sendFile(String...) and receiveFile have no timeout argument
	private static final long FILE_TIMEOUT = 15 * 60 * 1000;
	
	/**
	 * The ssh-rsa blob of the appliance certificate's key, handed to the host key check through the
	 * connection context.
	 */
	private static final AttributeRepository.AttributeKey<byte[]> HOST_KEY_BLOB = new AttributeRepository.AttributeKey<byte[]>();
	
	private static Logger log = LoggerUtil.getLogger();
	
	private static SshClient client;
	
	private ClientSession session;
	
	private String hostname;
	
	/**
	 * The channel of the command begun by start(), until waitFor or closeSSHClient.
	 */
	private ChannelExec started;
	
	private boolean dialupConnection;
	
	/**
	 * Opens and authenticates the connection. ConnectionEstablishmentException means the appliance
	 * could not be reached; a refused host key or login is a CommunicationException.
	 */
	public SSH2SessionImpl(String hostname, X509Certificate clientCert, PrivateKey clientKey, X509Certificate serverCert)
			throws CommunicationException, ConnectionEstablishmentException {
		this.hostname = hostname;
		
		KeyPair identity;
		byte[] hostKeyBlob;
		try {
			SSH2Signature signature = MindtermUtil.generateSignature(clientKey, clientCert);
			identity = new KeyPair(new ByteArrayBuffer(signature.getPublicKeyBlob()).getRawPublicKey(), clientKey);
			if(log.isLoggable(Level.FINEST)) {
				log.finest("client key for " + hostname + ": " + MindtermUtil.calculateBubbleBabble(signature));
			}
			
			SSH2Signature server = SSH2Signature.getInstance("ssh-rsa");
			server.setPublicKey(MindtermUtil.getPublicKey(serverCert));
			hostKeyBlob = server.getPublicKeyBlob();
		}
		catch(Exception ex) {
			throw new CommunicationException("invalid certificates or key for " + hostname, ex);
		}
		
		try {
			session = getClient().connect(USER_NAME, hostname, PORT, 
					AttributeRepository.ofKeyValuePair(HOST_KEY_BLOB, hostKeyBlob), null)
					.verify(CONNECT_TIMEOUT).getSession();
		}
		catch(IOException ex) {
			throw new ConnectionEstablishmentException("error connecting to " + hostname + ":" + PORT, ex);
		}
		
		try {
			session.addPublicKeyIdentity(identity);
			session.auth().verify(CONNECT_TIMEOUT);
		}
		catch(IOException ex) {
			session.close(true);
			throw new CommunicationException("error authenticating as " + USER_NAME + " to " + hostname, ex);
		}
	}
	
	/**
	 * One client serves all connections; each connection carries the host key it expects.
	 */
	private static synchronized SshClient getClient() {
		if(client == null) {
			client = SshClient.setUpDefaultClient();
			// only the keys given to each connection, nothing from the user's ~/.ssh
			client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
			client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
			client.setServerKeyVerifier(new ServerKeyVerifier() {
				public boolean verifyServerKey(ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
					byte[] expected = clientSession.getConnectionContext().getAttribute(HOST_KEY_BLOB);
					ByteArrayBuffer presented = new ByteArrayBuffer();
					presented.putRawPublicKey(serverKey);
					boolean ok = Arrays.equals(expected, presented.getCompactData());
					if(!ok) {
						log.severe("host key of " + remoteAddress + " does not match the appliance certificate");
					}
					return ok;
				}
			});
			client.start();
		}
		return client;
	}
	
	public void setDialupConnection(boolean dialupConnection) {
		this.dialupConnection = dialupConnection;
	}
	
	public boolean isDialupConnection() {
		return dialupConnection;
	}
	
	public String getUserName() {
		return USER_NAME;
	}
	
	public InetAddress getLocalAddress() {
		return ((InetSocketAddress) session.getIoSession().getLocalAddress()).getAddress();
	}
	
	public InetAddress getRemoteAddress() {
		return ((InetSocketAddress) session.getIoSession().getRemoteAddress()).getAddress();
	}
	
	public ExecResponse execute(String command, long timeout) throws TimeoutException, IOException {
		return execute(command, null, timeout);
	}
	
	/**
	 * Runs the command on its own channel; stdin, when given, is sent and then closed, so the command
	 * sees its end. On timeout the channel is closed and the output read so far travels in the
	 * TimeoutException.
	 */
	public ExecResponse execute(String command, InputStream in, long timeout) throws IOException, TimeoutException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		
		int code = run(command, in, out, err, timeout);
		
		return new ExecResponse(code, out.toByteArray(), err.toByteArray());
	}
	
	private int run(String command, InputStream in, OutputStream out, ByteArrayOutputStream err, long timeout) 
			throws IOException, TimeoutException {
		if(log.isLoggable(Level.FINEST)) {
			log.finest("exec on " + hostname + ": " + command);
		}
		
		ChannelExec channel = session.createExecChannel(command);
		try {
			channel.setOut(out);
			channel.setErr(err);
			// an empty stdin still sends the end of input
			channel.setIn(in != null ? in : new ByteArrayInputStream(new byte[0]));
			channel.open().verify(timeout);
			
			Set events = channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeout);
			
			if(events.contains(ClientChannelEvent.TIMEOUT)) {
				channel.close(true);
				String stdout = out instanceof ByteArrayOutputStream ? 
						((ByteArrayOutputStream) out).toString("ISO-8859-1") : null;
				throw new TimeoutException("timeout (" + timeout + " ms) executing " + command + " on " + hostname,
						stdout, err.toString("ISO-8859-1"), null);
			}
			
			Integer status = channel.getExitStatus();
			// no exit status: the command ended by a signal
			return status == null ? -1 : status.intValue();
		}
		finally {
			channel.close(false);
		}
	}
	
	/**
	 * Begins an interactive command: the streams read its stdout and stderr and write its stdin.
	 */
	public ExecStreams start(String command) throws IOException {
		closeStarted();
		
		ChannelExec channel = session.createExecChannel(command);
		channel.open().verify(CONNECT_TIMEOUT);
		started = channel;
		
		return new ExecStreams(channel.getInvertedOut(), channel.getInvertedErr(), channel.getInvertedIn());
	}
	
	/**
	 * The exit code of the command begun by start().
	 */
	public int waitFor(long timeout) throws TimeoutException {
		if(started == null) {
			throw new IllegalStateException("no command was started");
		}
		
		Set events = started.waitFor(EnumSet.of(ClientChannelEvent.CLOSED, ClientChannelEvent.EXIT_STATUS), timeout);
		
		if(events.contains(ClientChannelEvent.TIMEOUT)) {
			throw new TimeoutException("timeout (" + timeout + " ms) waiting for the command on " + hostname, null);
		}
		
		Integer status = started.getExitStatus();
		return status == null ? -1 : status.intValue();
	}
	
	/**
	 * Sends the data to the file with cat, as admin.
	 */
	public boolean sendFile(InputStream fileData, String remoteFileName, long timeout) throws IOException, TimeoutException {
		ExecResponse r = execute("cat > " + quote(remoteFileName), fileData, timeout);
		
		if(r.getCode() != 0) {
			log.severe("error sending " + remoteFileName + " to " + hostname + ": " + r.getISO8859_1ErrString());
		}
		return r.getCode() == 0;
	}
	
	/**
	 * Copies a local file to the appliance; as with scp, a directory as target receives the file
	 * under its own name.
	 */
	public void sendFile(String localFile, String remoteFile, boolean recursive) throws IOException {
		if(recursive) {
			throw new IOException("recursive copy is not supported");
		}
		
		File file = new File(localFile);
		String command = "f=" + quote(remoteFile) + "; if [ -d \"$f\" ]; then f=\"$f\"/" + quote(file.getName()) + 
				"; fi; cat > \"$f\"";
		
		InputStream in = new FileInputStream(file);
		try {
			ExecResponse r = execute(command, in, FILE_TIMEOUT);
			if(r.getCode() != 0) {
				throw new IOException("error sending " + localFile + " to " + hostname + ":" + remoteFile + ": " + 
						r.getISO8859_1ErrString());
			}
		}
		catch(TimeoutException ex) {
			throw new IOException("timeout sending " + localFile + " to " + hostname, ex);
		}
		finally {
			in.close();
		}
	}
	
	/**
	 * Copies a file of the appliance to a local file; a local directory receives it under its own name.
	 */
	public void receiveFile(String localFile, String remoteFile, boolean recursive) throws IOException {
		if(recursive) {
			throw new IOException("recursive copy is not supported");
		}
		
		File file = new File(localFile);
		if(file.isDirectory()) {
			file = new File(file, new File(remoteFile).getName());
		}
		
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int code;
		OutputStream out = new FileOutputStream(file);
		try {
			code = run("cat " + quote(remoteFile), null, out, err, FILE_TIMEOUT);
		}
		catch(TimeoutException ex) {
			throw new IOException("timeout receiving " + remoteFile + " from " + hostname, ex);
		}
		finally {
			out.close();
		}
		
		if(code != 0) {
			throw new IOException("error receiving " + hostname + ":" + remoteFile + ": " + err.toString("ISO-8859-1"));
		}
	}
	
	/**
	 * Whether the connection still runs a command.
	 */
	public boolean testConnection() {
		if(!session.isOpen()) {
			return false;
		}
		
		try {
			return execute("echo", TEST_TIMEOUT).getCode() == 0;
		}
		catch(Exception ex) {
			log.log(Level.FINE, "connection to " + hostname + " failed the test", ex);
			return false;
		}
	}
	
	/**
	 * Ends what one use left open (the command begun by start); the connection stays for the next use.
	 */
	public void closeSSHClient() {
		closeStarted();
	}
	
	private void closeStarted() {
		if(started != null) {
			started.close(true);
			started = null;
		}
	}
	
	/**
	 * Ends the connection.
	 */
	public void disconnect() {
		closeStarted();
		session.close(false);
	}
	
	private static String quote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
}
