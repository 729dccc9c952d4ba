package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page, <scheme>://<host>:<port>/7.html,
 * whose body is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle", and reads it into an AudioResult. It answers on the main thread. A page it cannot
 * read goes to the failure path (the screens then remember the stream and do not ask again),
 * followed by the empty result so the progress dialog always closes.
 */
final class TrackInfoFetcher extends TrackInfoTask<String, AudioResult> {
    /** The page has a body, but not the status fields. */
    static final int BAD_HTML = -1;
    /** The server could not be reached, or the connection broke. */
    static final int NETWORK_ERROR = -2;
    /** The server answered without a status page. */
    static final int NOT_STATUS_PAGE = -3;

    interface AudioCallback {
        void onResult(AudioResult result);

        /** uri is the stream's URI; errorCode is BAD_HTML, NETWORK_ERROR or NOT_STATUS_PAGE. */
        void onError(String uri, int errorCode);
    }

    private static final int TIMEOUT_MS = 15000;
    /** A status page is a few hundred bytes; a server sending its stream instead is cut here. */
    private static final int MAX_PAGE_CHARS = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioListener listener;
    private final AudioCallback callback;
    private String uri;
    private String html;
    private int errorCode;

    TrackInfoFetcher(AudioListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoFetcher(AudioCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            html = readStatusPage(uri);
        } catch (IOException e) {
            errorCode = NETWORK_ERROR;
            return null;
        }
        Matcher body = html != null ? BODY.matcher(html) : null;
        if (body == null || !body.find()) {
            errorCode = NOT_STATUS_PAGE;
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = BAD_HTML;
            return null;
        }
        try {
            AudioResult result = new AudioResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            errorCode = BAD_HTML;
            return null;
        }
    }

    /** The status page of the stream's server; null when the server answers it with no page. */
    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast v1 servers send the stream itself, not the page, to a client that is no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; text.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (result != null) {
            if (callback != null) {
                callback.onResult(result);
            } else {
                listener.onTrackInfo(uri, result);
            }
        } else if (callback != null) {
            callback.onError(uri, errorCode);
            callback.onResult(AudioResult.empty());
        } else if (errorCode == NETWORK_ERROR) {
            // Not the page's fault: the stream is not marked, so a later request asks again.
            listener.onTrackInfo(uri, AudioResult.empty());
        } else {
            listener.onTrackInfoFailed(uri, AudioResult.empty(), html);
        }
    }
}
