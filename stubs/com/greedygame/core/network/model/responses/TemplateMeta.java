// Stand-in for the GreedyGame ads SDK (not served): an ad's template details (version, url, local
// file).
package com.greedygame.core.network.model.responses;

public class TemplateMeta {

    private String version;
    private String url;
    private String localPath;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
