// Stand-in for the GreedyGame ads SDK (not served): the media (by url) shown in a native ad's media
// view.
package com.greedygame.mystique2.mediaview;

import assets.AssetLoader;

public class MediaContent {

    private final String url;
    private final AssetLoader loader;

    private MediaContent(String url, AssetLoader loader) {
        this.url = url;
        this.loader = loader;
    }

    public static MediaContent fromUrl(String url, AssetLoader loader) {
        return new MediaContent(url, loader);
    }
}
