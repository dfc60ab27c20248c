/*
 * Wraps a remote single sign-on server behind ISSOProxy, either by POSTing form requests to it or
 * by building redirect strings that send a browser there. fetchUserInfo and authenticate both go
 * through sendRequest, which sends suid and accessToken to a URL made from the configured scheme,
 * host, port, context path and action path; they then read the response body. The two sign-on
 * builders and the sign-off builder assemble the same base URL with URL-encoded query parameters.
 * Instances exist only through Builder, which takes defaults, setters or a properties file, and
 * then copies its values into a new proxy in build.
 */
package pw.norbenix.sharedutils.ssoclient;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

import pw.norbenix.sharedutils.Utils;

public class DefaultSSOProxy implements ISSOProxy
{
	/**
	 * 日志.
	 */
	private static final Logger logger = LogManager.getLogger(DefaultSSOProxy.class);

	private String connectionScheme;
	private String domainName;
	private String serverPort;
	private String contextPath;
	private String signOnPath;
	private String signOffPath;
	private String authenticatePath;
	private String fetchUserInfoPath;
	/**
	 * Holds the exact whole response body that authenticate must match; Builder fills it from
	 * userValidSignal, default valid.
	 */
	private String operationSuccessSignal;

	public static Builder builder()
	{
		return new Builder();
	}

	private DefaultSSOProxy()
	{
	}

	@Override
	public Map<String, String> fetchUserInfo(String suid, String token)
	{
		// Any I/O failure, whether on sending or on reading, yields null rather than an empty map,
		// so callers must check for null.
		HttpResponse response;
		try
		{
			response = sendRequest(fetchUserInfoPath, suid, token);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		JSONObject json = null;
		try
		{
			json = Utils.getJSONParser(response.getEntity().getContent()).parseObject();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		Map<String, String> map = new HashMap<>();
		// Every top-level value is flattened to its string form with getString, so numbers or
		// nested objects arrive as text; e.g. {"age":3} gives age -> "3".
		for (String s : json.keySet())
		{
			map.put(s, json.getString(s));
		}
		return map;
	}

	@Override
	public boolean authenticate(String suid, String token)
	{
		HttpResponse response;
		try
		{
			response = sendRequest(authenticatePath, suid, token);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error("Exception!", e);
			return false;
		}

		BufferedReader br;
		try
		{
			br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error("Exception!", e);
			return false;
		}
		StringBuilder sb = new StringBuilder();
		String s;
		try
		{
			// Lines are joined with no separator, so a body of "valid\n" becomes "valid" and
			// matches. A read failure keeps what was read so far and still falls through to the
			// comparison.
			while ((s = br.readLine()) != null)
			{
				sb.append(s);
			}
			br.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error("Exception!", e);
		}
		return sb.toString().equals(operationSuccessSignal);
	}

	/**
	 * 共用的HTTP客户端，连接得以复用.
	 */
	private static final HttpClient client = HttpClientBuilder.create().build();

	private HttpResponse sendRequest(String actionPath, String suid, String token) throws IOException
	{
		HttpPost post = new HttpPost(connectionScheme + "://" + domainName + ':' + serverPort + contextPath + actionPath);

		List<NameValuePair> params = new ArrayList<>();
		// A null suid or token is left out of the form body instead of being sent empty; the
		// entity carries the pairs as URL-encoded form parameters.
		if (suid != null)
		{
			params.add(new BasicNameValuePair("suid", suid));
		}
		if (token != null)
		{
			params.add(new BasicNameValuePair("accessToken", token));
		}
		HttpEntity entity = EntityBuilder.create().setParameters(params).build();
		post.setEntity(entity);

		return client.execute(post);
	}

	@Override
	public String buildSignOffReturnString(String formalPath, String suid, String token)
	{
		// Whitespace-only values count as blank under isBlank, so sign-off fails fast with
		// IllegalArgumentException before any string is built.
		if (isBlank(suid) || isBlank(token))
		{
			throw new IllegalArgumentException("argument 'suid' and 'token' must not be blank");
		}
		StringBuilder sb = new StringBuilder("redirect:");
		sb.append(connectionScheme).append("://");
		sb.append(domainName).append(':').append(serverPort);
		sb.append(contextPath).append(signOffPath);
		// Each query value passes through encode, so characters such as & or = inside formalPath
		// cannot split the query string.
		sb.append("?redirectAddress=").append(encode(formalPath));
		sb.append("&suid=").append(encode(suid));
		sb.append("&accessToken=").append(encode(token));
		return sb.toString();
	}

	@Override
	public String buildSignOnReturnString(String formalPath, String suid, String token, boolean isLeadingToSign)
	{
		StringBuilder sb = new StringBuilder("redirect:");
		sb.append(connectionScheme).append("://");
		sb.append(domainName).append(':').append(serverPort);
		sb.append(contextPath).append(signOnPath);
		sb.append("?redirectAddress=").append(encode(formalPath));
		sb.append("&leadToSignOn=").append(isLeadingToSign);
		// Credentials are appended only as a pair: if either one is null, neither is sent. The
		// boolean above is written as the literal true or false.
		if (suid != null && token != null)
		{
			sb.append("&suid=").append(encode(suid));
			sb.append("&accessToken=").append(encode(token));
		}
		return sb.toString();
	}

	@Override
	public String buildSignOnReturnString(String formalPath)
	{
		// Shorthand for a sign-on redirect with no credentials that asks the server to lead to
		// sign-on.
		return buildSignOnReturnString(formalPath, null, null, true);
	}

	private boolean isBlank(String str)
	{
		return str == null || str.trim().equals("");
	}

	private static String encode(String value)
	{
		try
		{
			// Every Java platform must support UTF-8, so the checked exception is rethrown
			// unchecked instead of being declared.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static class Builder
	{
		/**
		 * These defaults apply when neither a setter nor fromProperties overrides a value.
		 */
		private String connectionScheme = "http";
		private String domainName = "localhost";
		private String serverPort = "80";
		private String signOnPath = "/sso/signon";
		private String signOffPath = "/sso/signoff";
		private String contextPath = "/ssocenter";
		private String authenticatePath = "/sso/authenticate";
		private String fetchUserInfoPath = "/sso/fetch";
		private String userValidSignal = "valid";

		Builder()
		{
		}

		/**
		 * Not chainable. A missing or unreadable file prints the stack trace and leaves every
		 * field at its current value.
		 */
		public void fromProperties(File file)
		{
			Properties prop;
			try
			{
				if (!file.exists())
				{
					throw new FileNotFoundException(file.getAbsolutePath());
				}
				prop = new Properties();
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
				{
					prop.load(reader);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}

			// 属性名与本类字段名相同的配置项直接通过反射写入字段
			Field[] fields = getClass().getDeclaredFields();
			try
			{
				// Property keys are matched to declared field names, e.g. domainName=sso.local
				// sets domainName; keys with no such field are ignored. Every field here must stay
				// a String, because the value set is always a String and a type mismatch throws an
				// unchecked exception that is not caught below.
				for (Field f : fields)
				{
					if (prop.containsKey(f.getName()))
					{
						f.set(this, prop.getProperty(f.getName()));
					}
				}
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		public ISSOProxy build()
		{
			DefaultSSOProxy ssoProxy = new DefaultSSOProxy();
			ssoProxy.connectionScheme = connectionScheme;
			ssoProxy.domainName = domainName;
			ssoProxy.serverPort = serverPort;
			ssoProxy.signOnPath = signOnPath;
			ssoProxy.authenticatePath = authenticatePath;
			// userValidSignal becomes operationSuccessSignal, the body that authenticate compares
			// against.
			ssoProxy.operationSuccessSignal = userValidSignal;
			ssoProxy.signOffPath = signOffPath;
			ssoProxy.fetchUserInfoPath = fetchUserInfoPath;
			ssoProxy.contextPath = contextPath;
			return ssoProxy;
		}

		public Builder setConnectionScheme(String connectionScheme)
		{
			this.connectionScheme = connectionScheme;
			return this;
		}

		public Builder setDomainName(String domainName)
		{
			this.domainName = domainName;
			return this;
		}

		public Builder setServerPort(String serverPort)
		{
			this.serverPort = serverPort;
			return this;
		}

		public Builder setSignOnPath(String signOnPath)
		{
			this.signOnPath = signOnPath;
			return this;
		}

		public Builder setAuthenticatePath(String authenticatePath)
		{
			this.authenticatePath = authenticatePath;
			return this;
		}

		public Builder setContextPath(String contextPath)
		{
			this.contextPath = contextPath;
			return this;
		}

		public Builder setSignOffPath(String signOffPath)
		{
			this.signOffPath = signOffPath;
			return this;
		}

		public Builder setUserValidSignal(String userValidSignal)
		{
			this.userValidSignal = userValidSignal;
			return this;
		}

		public Builder setFetchUserInfoPath(String fetchUserInfoPath)
		{
			this.fetchUserInfoPath = fetchUserInfoPath;
			return this;
		}


	}


	/**
	 * Loads test.properties from the working directory and builds a proxy, which is then
	 * discarded.
	 */
	public static void main(String[] args)
	{
		Builder builder = builder();
		builder.fromProperties(new File("test.properties"));
		builder.build();
	}
}
