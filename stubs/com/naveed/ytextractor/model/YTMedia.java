/*
 * Part of the YouTube stream extractor stand-in: one stream of a video.
 */
package com.naveed.ytextractor.model;

public class YTMedia {
    private final String url;

    public YTMedia(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
