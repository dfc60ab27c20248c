/*
 * Client for a remote sign-on center. It builds "redirect:" strings that point to the center's
 * sign-on and sign-off pages, and it posts form requests to check a token or fetch a user's
 * attributes. A Builder collects the address and paths, optionally from a properties file, and
 * copies them into a new proxy in build(). The proxy has no setters, so its settings are fixed
 * from then on. Every network call goes through buildSignInCenterResponse and one static
 * HttpClient shared by all instances.
 */
package pw.norbenix.sharedutils.ssoclient;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DefaultSSOProxy implements ISSOProxy {

    /**
     * 部署SSO中心的服务器信息
     */
    private String connectionScheme;
    private String domainName;
    private String serverPort;
    private String contextPath;
    private String signOnPath;
    private String signOffPath;

    //用于验证用户身份的路径
    private String authenticatePath;

    private String fetchUserInfoPath;

    //验证用户时，此方法将会返回的状态信号
    private String operationSuccessSignal;

    public static DefaultSSOProxy.Builder builder() {
        return new DefaultSSOProxy.Builder();
    }

    /**
     * private SSOProxy
     */
    private DefaultSSOProxy() { }

    //所有请求共用的HTTP客户端，连接得以复用
    private static final HttpClient client = HttpClientBuilder.create().build();

    private String buildSignInCenterResponse(String path, String suid, String token) throws IOException {
        HttpPost post = new HttpPost(connectionScheme + "://" + domainName + ':' + serverPort
                + contextPath + path);

        List<NameValuePair> pairList = new ArrayList<>();
        if (suid != null) {
            pairList.add(new BasicNameValuePair("suid", suid));
        }
        if (token != null) {
            pairList.add(new BasicNameValuePair("accessToken", token));
        }
        HttpEntity entity = EntityBuilder.create().setParameters(pairList).build();

        post.setEntity(entity);

        HttpResponse response = client.execute(post);

        Scanner s = new Scanner(response.getEntity().getContent());
        StringBuilder sb = new StringBuilder();
        while (s.hasNext()) {
            sb.append(s.nextLine());
        }
        s.close();

        return sb.toString();
    }

    /**
     * Each top-level key of the reply is read with getString into the map, so a flat object such
     * as {"name":"a"} gives {name=a}. A request failure returns null. A body that is not JSON
     * makes the JSONObject constructor throw.
     */
    @Override
    public Map<String, String> fetchUserInfo(String suid, String token) {
        String response;
        try {
            response = buildSignInCenterResponse(fetchUserInfoPath, suid, token);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject json = new JSONObject(response);
        Map<String, String> result = new HashMap<>();

        Iterator<String> itr = json.keys();

        while (itr.hasNext()) {
            String s = itr.next();
            result.put(s, json.getString(s));
        }

        return result;
    }


    /**
     * Returns true only when the joined body exactly equals the signal, which is "valid" by
     * default. A request failure returns false, the same as a rejected token.
     */
    @Override
    public boolean authenticate(String suid, String token) {
        String response;
        try {
            response = buildSignInCenterResponse(authenticatePath, suid, token);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return response.equals(operationSuccessSignal);
    }


    @Override
    public String buildSignOffReturnString(String formalPath, String suid, String token) {
        if (isBlank(suid) || isBlank(token)) {
            throw new IllegalArgumentException("argument 'suid' and 'token' must not be blank");
        }
        StringBuilder sb = new StringBuilder("redirect:");

        sb.append(connectionScheme).append("://");
        sb.append(domainName).append(':').append(serverPort);
        sb.append(contextPath).append(signOffPath);
        sb.append("?redirectAddress=").append(encode(formalPath));
        sb.append("&suid=").append(encode(suid));
        sb.append("&accessToken=").append(encode(token));

        return sb.toString();
    }

    @Override
    public String buildSignOnReturnString(String formalPath, String suid, String token,
                                          boolean isLeadingToSign) {
        StringBuilder sb = new StringBuilder("redirect:");

        sb.append(connectionScheme).append("://");
        sb.append(domainName).append(':').append(serverPort);
        sb.append(contextPath).append(signOnPath);
        sb.append("?redirectAddress=").append(encode(formalPath));
        sb.append("&leadToSignOn=").append(isLeadingToSign);

        if (suid != null && token != null) {
            sb.append("&suid=").append(encode(suid));
            sb.append("&accessToken=").append(encode(token));
        }

        return sb.toString();
    }

    @Override
    public String buildSignOnReturnString(String formalPath) {
        return buildSignOnReturnString(formalPath, null, null, true);
    }

    /**
     * A string made only of whitespace counts as blank.
     */
    private boolean isBlank(String str) {
        return str == null || str.trim().equals("");
    }

    /**
     * URLEncoder writes a space as "+" and "/" as "%2F". Every Java platform must support UTF-8,
     * so the catch only wraps a checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mutable holder of the settings, each with a working default. Every field is a String, so
     * fromProperties can fill them by name.
     */
    public static class Builder {

        /**
         * 部署SSO中心的服务器信息
         */
        private String connectionScheme = "http";
        private String domainName = "localhost";
        private String serverPort = "80";
        private String signOnPath = "/sso/signon";
        private String signOffPath = "/sso/signoff";
        private String contextPath = "/ssocenter";

        private String authenticatePath = "/sso/authenticate";
        /**
         * build() copies this into the proxy's operationSuccessSignal. It is the only value copied
         * under a different name.
         */
        private String userValidSignal = "valid";

        private String fetchUserInfoPath = "/sso/fetch";

        /**
         * The constructor is package-private, so outside code gets a Builder through
         * DefaultSSOProxy.builder().
         */
        Builder() { }

        /**
         * Overrides defaults from a UTF-8 properties file whose keys are this class's field names,
         * for example "serverPort=8443". Keys that match no field are ignored. A missing or
         * unreadable file prints the error and keeps every default.
         */
        public void fromProperties(File file) {

            Properties prop;

            try {
                if (!file.exists()) throw new FileNotFoundException(file.getAbsolutePath());
                prop = new Properties();
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                    prop.load(reader);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // getDeclaredFields lists only this class's own String fields, so each property value
            // is set without conversion. Access to the private fields is allowed because the
            // calling class is this one.
            Field[] fields = getClass().getDeclaredFields();
            try {
                for (Field f : fields) {
                    if (prop.containsKey(f.getName()))
                        f.set(this, prop.getProperty(f.getName()));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the current values into a new proxy. Later setter or fromProperties calls on this
         * Builder leave proxies already built unchanged.
         */
        public ISSOProxy build() {
            DefaultSSOProxy ssoProxy = new DefaultSSOProxy();

            ssoProxy.connectionScheme = connectionScheme;
            ssoProxy.domainName = domainName;
            ssoProxy.serverPort = serverPort;
            ssoProxy.signOnPath = signOnPath;
            ssoProxy.authenticatePath = authenticatePath;
            ssoProxy.operationSuccessSignal = userValidSignal;
            ssoProxy.signOffPath = signOffPath;
            ssoProxy.fetchUserInfoPath = fetchUserInfoPath;
            ssoProxy.contextPath = contextPath;
            return ssoProxy;
        }

        public DefaultSSOProxy.Builder setConnectionScheme(String connectionScheme) {
            this.connectionScheme = connectionScheme;
            return this;
        }

        public DefaultSSOProxy.Builder setDomainName(String domainName) {
            this.domainName = domainName;
            return this;
        }

        public DefaultSSOProxy.Builder setServerPort(String serverPort) {
            this.serverPort = serverPort;
            return this;
        }

        public DefaultSSOProxy.Builder setSignOnPath(String signOnPath) {
            this.signOnPath = signOnPath;
            return this;
        }


        public DefaultSSOProxy.Builder setAuthenticatePath(String authenticatePath) {
            this.authenticatePath = authenticatePath;
            return this;
        }

        public DefaultSSOProxy.Builder setContextPath(String contextPath) {
            this.contextPath = contextPath;
            return this;
        }

        public DefaultSSOProxy.Builder setSignOffPath(String signOffPath) {
            this.signOffPath = signOffPath;
            return this;
        }

        public DefaultSSOProxy.Builder setUserValidSignal(String userValidSignal) {
            this.userValidSignal = userValidSignal;
            return this;
        }

        public DefaultSSOProxy.Builder setFetchUserInfoPath(String fetchUserInfoPath) {
            this.fetchUserInfoPath = fetchUserInfoPath;
            return this;
        }
    }

    /**
     * Loads test.properties from the working directory and builds a proxy that is then discarded.
     */
    public static void main(String[] args) {

        DefaultSSOProxy.Builder builder = builder();

        builder.fromProperties(new File("test.properties"));
        builder.build();
    }
}
