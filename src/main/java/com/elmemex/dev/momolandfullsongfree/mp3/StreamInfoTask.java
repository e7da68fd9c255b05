package com.elmemex.dev.momolandfullsongfree.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast stream from the 7.html page of its server. The page's body is
 * one line: current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
final class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Called on the main thread when the task ends.
     */
    interface Listener {
        /**
         * Called once at the end, with DownloadResult.empty() when the status could not be read.
         */
        void onStreamInfo(DownloadResult result);

        /**
         * Called before onStreamInfo when the status could not be read, with the requested uri.
         * Code -3: the server answered with an HTTP error; -1: the page is not a status page;
         * -2: the server could not be reached.
         */
        default void onError(String uri, int code) {}
    }

    private final Listener listener;
    private String uri;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes those writes visible on the
     * main thread. 0 means success.
     */
    private int error;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first uri is used.
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A SHOUTcast server gives the page to a browser and the stream to any other client.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -3;
                    return DownloadResult.empty();
                }
                String[] fields = readPage(connection.getInputStream())
                        .replaceAll("(?is).*<body[^>]*>|<[^>]*>", "").trim().split(",", 7);
                // Fewer than seven fields fall through to -1 after disconnect runs.
                if (fields.length == 7) {
                    return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
                }
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            // Falls through to -1: the line is not a status line.
        } catch (IOException e) {
            error = -2;
            return DownloadResult.empty();
        }
        error = -1;
        return DownloadResult.empty();
    }

    /**
     * Reads at most 8 KB, so a server that answers with a stream does not keep the task running.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Each read asks only for the room left, so the page never passes 8192 bytes.
        while (page.size() < buffer.length && (n = in.read(buffer, 0, buffer.length - page.size())) > 0) {
            page.write(buffer, 0, n);
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            // onError always comes before onStreamInfo.
            listener.onError(uri, error);
        }
        listener.onStreamInfo(result);
    }
}
