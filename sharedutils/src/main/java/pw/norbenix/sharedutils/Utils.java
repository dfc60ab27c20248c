/*
 * Static helpers shared by the other classes: closing and copying streams, synchronized forwarding
 * to one shared MD5Util, blank and null checks, and size formatting. It also makes HTTP POST calls
 * whose response is either saved to a file or parsed as fastjson JSON. saveFile and getJSON both
 * go through sendRequest and the one static HttpClient. getJSONParser, saveFile and getJSON log
 * IOExceptions instead of throwing them, while close, copyStream and writeJSON pass them on.
 */
package pw.norbenix.sharedutils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Utils {
	
	private static final Logger l = LogManager.getLogger(Utils.class);
	
	/**
	 * Null entries are skipped. An IOException from one close leaves the loop and reaches the
	 * caller.
	 */
	public static void close(Closeable... closeables) throws IOException {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				closeable.close();
			}
		}
	}
	
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buf = new byte[4096];
			int length;
			while ((length = is.read(buf)) != -1) {
				os.write(buf, 0, length);
			}
		} finally {
			// Both streams are closed here even on success, so callers must not reuse them
			// afterwards.
			close(is, os);
		}
	}
	
	/**
	 * One MD5Util is shared by all callers. It reuses and resets a single MessageDigest, which is
	 * why every wrapper below is synchronized.
	 */
	private static MD5Util md5Util = new MD5Util();
	
	@Deprecated
	public static synchronized String md5Digest(InputStream source) throws IOException {
		return md5Util.md5Digest(source);
	}
	
	@Deprecated
	public static synchronized String md5Digest(File file) throws IOException {
		return md5Util.md5Digest(file);
	}
	
	@Deprecated
	public static synchronized String md5Digest(String source) {
		return md5Util.md5Digest(source);
	}
	
	@Deprecated
	public static synchronized boolean md5Compare(File file, String md5) {
		return md5Util.md5Compare(file, md5);
	}
	
	@Deprecated
	public static synchronized boolean md5Compare(InputStream is, String md5) {
		return md5Util.md5Compare(is, md5);
	}
	
	private static final int KILO = 1024;
	private static final int MEGA = KILO * KILO;
	/**
	 * 1024 cubed is 1073741824, which still fits in an int.
	 */
	private static final int GIGA = MEGA * KILO;
	
	/**
	 * Returns true as soon as one argument is null, empty or only whitespace; no arguments gives
	 * false.
	 */
	public static boolean hasBlank(String... strs) {
		for(String s : strs) {
			if(isBlank(s))
				return true;
		}
		return false;
	}
	
	public static boolean isBlank(String str){
		return str == null || str.trim().length() == 0;
	}
	
	public static boolean hasNull(Object... objects) {
		if(objects == null) return true;
		for(Object o : objects)
			if(o == null)
				return true;
		return false;
	}
	
	public static DefaultJSONParser getJSONParser(InputStream is) {
		if(is == null) {
			throw new NullPointerException("Null argument: InputStream");
		}
		StringBuilder sb = new StringBuilder();
		String s;
		// Lines are joined with no separator between them. An IOException is logged, and the
		// parser gets whatever was read before it.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
			l.error("Exception!",e);
		}
		return new DefaultJSONParser(sb.toString());
	}
	
	/**
	 * Posts params to url and writes the response body to file. Failures are logged, not thrown,
	 * so a partly written file may remain.
	 */
	public static void saveFile(String url, File file, NameValuePair... params) {
		byte[] buf = new byte[4096];
		InputStream is = null;
		OutputStream os = null;
		if(!file.getParentFile().isDirectory()) {
			file.getParentFile().mkdirs();
		}
		try {
			HttpResponse response = sendRequest(url, params);
			l.debug("Fetch data from URL[" + url + "] to File[" + file.getName() + "]");
			is = response.getEntity().getContent();
			os = new FileOutputStream(file);
			int length;
			while ((length = is.read(buf)) != -1) {
				os.write(buf, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			l.error("Exception!",e);
		}finally {
			try {
				Utils.close(is, os);
			} catch (IOException e) {
				e.printStackTrace();
				l.error("Exception!",e);
			}
		}
	}
	
	public static String humanReadableSize(long size) {
		// Picks the largest unit the size reaches. For 1536, 1536/1024 is 1 and 1536/MEGA is 0, so
		// it prints 1.50KiB; 500 prints 500B.
		if(size/KILO > 0) {
			if(size/MEGA > 0) {
				if(size/GIGA > 0) {
					return String.format("%.2fGiB", ((float)size/GIGA));
				}
				return String.format("%.2fMiB", ((float)size/MEGA));
			}
			return String.format("%.2fKiB", ((float)size/KILO));
		}
		return size + "B";
	}
	
	public static JSON getJSON(String url, NameValuePair... params) {
		l.info("Fetching data from URL[" + url + "]");
		HttpResponse response;
		try {
			response = sendRequest(url, params);
			return (JSON) Utils.getJSONParser(response.getEntity().getContent()).parse();
		} catch (IOException e) {
			e.printStackTrace();
			l.error("Exception!",e);
		}
		// Reached only after an IOException, so callers get null.
		return null;
	}
	
	public static <T> T getJSON(String url, Class<T> klass, NameValuePair... params) {
		// Class.cast passes null through, so a failed fetch also returns null here.
		return klass.cast(getJSON(url, params));
	}
	
	// one client for every request, so its connections are reused and not left open
	private static final HttpClient client = HttpClientBuilder.create().build();
	
	private static HttpResponse sendRequest(String url, NameValuePair... params)
		throws IOException {
		// The params go into the POST body as form parameters built by EntityBuilder.
		HttpPost post = new HttpPost(url);
		HttpEntity entity = EntityBuilder.create().setParameters(params).build();
		post.setEntity(entity);
		return client.execute(post);
	}
	
	public static void writeJSON(JSON json, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		writeJSON(json, response.getWriter());
	}
	
	public static void writeJSON(JSON json, Writer writer) throws IOException {
		String jsonString = json.toJSONString();
		int written = 0;
		// Writes in slices of at most 4096 chars and flushes after each, so 10000 chars go out as
		// 4096, 4096 and 1808. An empty string makes one zero-length write, and the writer is
		// closed at the end.
		int length = 4096;
		do {
			if ((jsonString.length() - written) < length)
				length = jsonString.length() - written;
			writer.write(jsonString, written, length);
			writer.flush();
			written += length;
		} while (jsonString.length() > written);
		writer.close();
	}
	
	public static void main(String[] args) throws Exception {
		// Sends one POST with a single parameter to a local address and drops the response.
		sendRequest("http://localhost:8080/test/dd", new BasicNameValuePair("lala","23232"));
	}
	
}
