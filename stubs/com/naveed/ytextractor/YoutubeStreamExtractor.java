/*
 * Stand-in for the YouTube stream extractor library (not served by any registry reached here):
 * fetches the watch page of a video id, reads the stream URLs from the player response in it and
 * hands the muxed (audio and video) and adaptive streams to the listener on the main looper.
 * Any failure, including a page without plain stream URLs, goes to onExtractionGoesWrong.
 */
package com.naveed.ytextractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.naveed.ytextractor.model.YTMedia;
import com.naveed.ytextractor.model.YoutubeMeta;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class YoutubeStreamExtractor {
    private static final String WATCH_PAGE = "https://www.youtube.com/watch?v=";
    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse";

    private final ExtractorListner listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface ExtractorListner {
        void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, YoutubeMeta meta);

        void onExtractionGoesWrong(ExtractorException e);
    }

    public YoutubeStreamExtractor(ExtractorListner listener) {
        this.listener = listener;
    }

    /** Pages are fetched as a visitor who is not signed in. */
    public YoutubeStreamExtractor useDefaultLogin() {
        return this;
    }

    public void Extract(String videoId, Context context) {
        new Thread(() -> {
            try {
                JSONObject response = playerResponse(fetch(WATCH_PAGE + videoId));
                JSONObject streams = response.getJSONObject("streamingData");
                List<YTMedia> muxed = media(streams.optJSONArray("formats"));
                List<YTMedia> adaptive = media(streams.optJSONArray("adaptiveFormats"));
                if (muxed.isEmpty()) throw new ExtractorException("No muxed stream for " + videoId);
                YoutubeMeta meta = new YoutubeMeta();
                main.post(() -> listener.onExtractionDone(adaptive, muxed, meta));
            } catch (Exception e) {
                ExtractorException failure = e instanceof ExtractorException ? (ExtractorException) e : new ExtractorException(e.toString());
                main.post(() -> listener.onExtractionGoesWrong(failure));
            }
        }).start();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) throw new ExtractorException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject playerResponse(String page) throws Exception {
        int at = page.indexOf(PLAYER_RESPONSE);
        int start = at < 0 ? -1 : page.indexOf('{', at);
        if (start < 0) throw new ExtractorException("No player response in the page");
        return (JSONObject) new JSONTokener(page.substring(start)).nextValue();
    }

    private static List<YTMedia> media(JSONArray formats) {
        List<YTMedia> media = new ArrayList<>();
        for (int i = 0; formats != null && i < formats.length(); i++) {
            String url = formats.optJSONObject(i) == null ? "" : formats.optJSONObject(i).optString("url");
            if (!url.isEmpty()) media.add(new YTMedia(url));
        }
        return media;
    }
}
