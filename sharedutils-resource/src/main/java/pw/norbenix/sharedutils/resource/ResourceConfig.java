package pw.norbenix.sharedutils.resource;

/**
 * 除配置站点的基本信息外，还有用来拼接出完整URL的默认属性值
 *
 */
public class ResourceConfig {

    String domainName = "localhost";
    String scheme;
    String serverPort;
    String contextName = "resources";

    String uploadPath;
    String downloadPath;
    /**
     * ResourceManager.upload compares this with the "result" value in the server's JSON reply. It
     * is package-private so that class can read it directly.
     */
    String successSignal;

    public static ResourceConfig getDefaultConfig() {
        return new ResourceConfig();
    }

    private ResourceConfig() {
        scheme = "http";
        serverPort = "18080";
        uploadPath = "upload";
        downloadPath = "get";
        successSignal = "success";
    }

    public String getFullDownloadPath() {
        // The parts are joined with fixed "://", ":" and "/" separators, so each part should carry
        // no slash of its own. For example, contextName "files" with downloadPath "get" gives
        // ".../files/get".
        return scheme + "://" + domainName + ":" + serverPort + "/"
                + contextName + "/" + downloadPath;
    }

    public String getFullUploadPath() {
        return scheme + "://" + domainName + ":" + serverPort + "/"
                + contextName + "/" + uploadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public ResourceConfig setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
        return this;
    }

    public ResourceConfig setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public ResourceConfig setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public ResourceConfig setServerPort(String serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    public ResourceConfig setContextName(String contextName) {
        this.contextName = contextName;
        return this;
    }

    public ResourceConfig setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public ResourceConfig setSuccessSignal(String successSignal) {
        this.successSignal = successSignal;
        return this;
    }
}
