/*
 * Sends requests to the resource server described by a ResourceConfig. It downloads by passing the
 * resource path as a query parameter, builds plain links, and uploads streams as multipart forms
 * whose JSON reply carries the stored file's URL. Each method reads its URL from the config at
 * call time, so later setter calls on a shared config change where requests go. Network and parse
 * failures are printed and returned as null instead of being thrown.
 */
package pw.norbenix.sharedutils.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {

    private ResourceConfig config;

    public static ResourceManager getResourceManager(ResourceConfig config) {
        return new ResourceManager(config);
    }

    public static ResourceManager getDefaultResourceManager() {
        return getResourceManager(ResourceConfig.getDefaultConfig());
    }

    private ResourceManager(ResourceConfig config) {
        // Rejecting null here means no later config access needs its own null check.
        if (config == null) throw new IllegalArgumentException("config must not be null");
        this.config = config;
    }

    /**
     * get resource as stream
     *
     * @param resourcePath path to be get
     * @return stream
     */
    public InputStream getResourceInputStream( String resourcePath) {
        //build resource url for downloading
        HttpClient client = HttpClientBuilder.create().build();

        try {
            // The path is URL-encoded, so slashes and spaces reach the server as a single
            // parameter value. The body stream is returned whatever the status code. The caller
            // reads it and closes it.
            HttpGet get = new HttpGet(config.getFullDownloadPath() + "?resourcePath=" + URLEncoder.encode(resourcePath, "UTF-8"));
            HttpResponse response = client.execute(get);
            return response.getEntity().getContent();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * get resource's url.
     *
     * @param resourcePath path to be get url
     * @return url of resource
     */
    public String getResourceURL(String resourcePath) {
        // Each backslash becomes a forward slash, so "img\\a.png" gives
        // "...get?resourcePath=img/a.png". The regex "\\\\" matches one literal backslash.
        return config.getFullDownloadPath() + "?resourcePath=" + resourcePath.replaceAll("\\\\", "/");
    }


    /**
     * 推送一个资源到统一的文件服务器
     *
     * @param is        资源输入流。
     * @param fileName  文件全名，包含后缀
     * @param namespace 业务模块命名空间
     * @return 服务器返回的资源URL；空-上传失败、或未获取到文件位置
     */
    public String upload(InputStream is, String fileName, String namespace) {
        HttpPost postRequest = new HttpPost(config.getFullUploadPath());

        // File is used only to split the path. Namespace "resources" with fileName "img/a.png"
        // sends storagePath "resources/img", using the platform separator, and the file name
        // "a.png".
        File file = new File(namespace, fileName);
        HttpEntity multipartEntity = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addTextBody("storagePath", file.getParent())
                .addBinaryBody("file", is, ContentType.create("application/octet-stream"), file.getName())
                .setCharset(Charset.forName("UTF-8")).build();

        //通过setEntity方法把参数添加到httpPost中
        postRequest.setEntity(multipartEntity);
        StringBuilder sb = new StringBuilder();

        JSONObject json;

        //初始化HttpClient
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            //执行httpPost方法
            HttpResponse response = client.execute(postRequest);
            // The \A delimiter matches only at the start of input, so the first next() returns the
            // whole body as one token.
            Scanner s = new Scanner(response.getEntity().getContent(), "UTF-8").useDelimiter("\\A");

            while (s.hasNext()) {
                sb.append(s.next());
            }
            json = new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        // opt returns the raw value, so only a String "result" equal to the signal counts as
        // success. A missing "resourceURL" also yields null.
        if (config.successSignal.equals(json.opt("result")))
            return json.optString("resourceURL", null);
        return null;
    }

    /**
     * 推送一个资源到统一的文件服务器
     *
     * @param is       资源输入流。
     * @param fileName 文件全名，包含后缀
     * @return 服务器返回的资源URL；空-上传失败、或未获取到文件位置
     */
    public String upload(InputStream is, String fileName) {
        // Uploads that give no namespace are stored under "resources".
        return upload(is, fileName, "resources");
    }
}
