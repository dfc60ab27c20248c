package pw.norbenix.sharedutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Each instance holds one MessageDigest that every call resets, so an instance must not be used by
 * two threads at once.
 */
public class MD5Util {
	
	
	private static final Logger l = LogManager.getLogger(MD5Util.class);
	private MessageDigest digest;
	
	/**
	 * <p><code>getResult.</code></p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	private String getResult() {
		// Signum 1 keeps the value positive, and %032x restores the leading zeros BigInteger
		// drops, always giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
	
	public MD5Util() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			l.error("Exception!", e);
			throw new IllegalStateException("Can't initialize MessageDigest", e);
		}
	}
	
	/**
	 * The helper fills buf and returns the byte count, or -1 at the end; only that many bytes are
	 * hashed.
	 */
	public String md5Digest(byte[] buf, ByteInputHelper helper) throws IOException {
		digest.reset();
		int length = 0;
		while ((length = helper.read()) != -1) {
			digest.update(buf, 0, length);
		}
		return getResult();
	}
	
	/**
	 * <p>md5Digest.</p>
	 *
	 * @param source a {@link java.io.InputStream} object.
	 * @return a {@link java.lang.String} object.
	 * @throws java.io.IOException if any.
	 */
	public String md5Digest(InputStream source) throws IOException {
		digest.reset();
		byte[] buf = new byte[1024];
		int length;
		try {
			while ((length = source.read(buf)) != -1) {
				digest.update(buf, 0, length);
			}
		} finally {
			// Closes the stream it was given, even on failure.
			source.close();
		}
		return getResult();
	}
	
	/**
	 * <p>md5Digest.</p>
	 *
	 * @param file a {@link java.io.File} object.
	 * @return a {@link java.lang.String} object.
	 * @throws java.io.IOException if any.
	 */
	public String md5Digest(File file) throws IOException {
		return md5Digest(new FileInputStream(file));
	}
	
	/**
	 * <p>md5Digest.</p>
	 *
	 * @param source a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String md5Digest(String source) {
		digest.reset();
		// getBytes() uses the platform charset, so non-ASCII text can hash differently between
		// systems.
		return String.format("%032x", new BigInteger(1, digest.digest(source.getBytes())));
	}
	
	/**
	 * <p>md5Compare.</p>
	 *
	 * @param file a {@link java.io.File} object.
	 * @param md5  a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	public boolean md5Compare(File file, String md5) {
		try {
			// A missing file returns false, the same as a mismatch.
			return md5Compare(new FileInputStream(file), md5);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			l.error("Exception!", e);
			return false;
		}
	}
	
	/**
	 * <p>md5Compare.</p>
	 *
	 * @param is  a {@link java.io.InputStream} object.
	 * @param md5 a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	public boolean md5Compare(InputStream is, String md5) {
		String computed;
		try {
			computed = md5Digest(is);
		} catch (IOException e) {
			e.printStackTrace();
			l.error("Exception!", e);
			return false;
		}
		// Case-sensitive, and computed is lowercase hex, so an uppercase md5 never matches.
		return computed.equals(md5);
	}
	
	@FunctionalInterface
	public static interface ByteInputHelper {
		
		public int read() throws IOException;
		
	}
	
}
