package com.valtarex.alterpath.nmm.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class delegates most of its operations to a FileInputStream;
 * however, on closure the temporary file stream is backed by is deleted.
 * 
 */
public class TmpFileInputStream extends InputStream {
	
	private static Logger logger = LoggerUtil.getLogger();

	private File file;
	private FileInputStream fileInput;
	
	public TmpFileInputStream(File tmpFile) throws FileNotFoundException {
		this.file = tmpFile;
		this.fileInput = new FileInputStream(this.file);
	}

	public int read() throws IOException {
		return this.fileInput.read();
	}
	
	/**
	 * The finally deletes the file even when closing the stream throws. Both fields are nulled, so
	 * a second close does nothing.
	 */
	public void close() throws IOException {
		try {
			if ( this.fileInput != null ) {
				this.fileInput.close();
				this.fileInput = null;
			}
		} finally {
			if ( this.file != null ) {
				logger.info("removing file " + this.file.getAbsolutePath());
				// A failed delete is only logged, never thrown.
				if ( !this.file.delete() ) {
					logger.warning("failed to remove file " + this.file.getAbsolutePath());
				}				
			}
			this.file = null;
		}
	}

	/*
	 * Closes the stream, and so removes the temporary file, when the object
	 * is no longer referred to.
	 */
	protected void finalize() {
		try {
			this.close();
		} catch (Throwable ex) {
			logger.log(Level.WARNING, "finalize error", ex);
		}
	}

	// delegate methods
	
	public int available() throws IOException {
		// After close, fileInput is null, so this and the other delegates throw
		// NullPointerException.
		return this.fileInput.available();
	}

	/**
	 * Equality and hash are those of this object, not of the wrapped stream.
	 */
	public boolean equals(Object object) {
		return this == object;
	}

	public boolean markSupported() {
		return this.fileInput.markSupported();
	}

	public int hashCode() {
		return super.hashCode();
	}

	public int read(byte[] b) throws IOException {
		return this.fileInput.read(b);
	}

	public int read(byte[] b, int i, int i0) throws IOException {
		return this.fileInput.read(b, i, i0);
	}

	public long skip(long l) throws IOException {
		return this.fileInput.skip(l);
	}

	public void mark(int i) {
		this.fileInput.mark(i);
	}

	public void reset() throws IOException {
		this.fileInput.reset();
	}

	public String toString() {
		if ( file != null ) {
			return "[temporary " + this.file.getAbsolutePath() + " - " + this.fileInput + "]";
		} else {
			return super.toString();
		}
	}

}
