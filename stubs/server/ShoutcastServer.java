/*
 * STAND-IN, not part of the app: a small SHOUTcast-style stream server, so the app's live stream
 * ("Local stream", http://localhost:8000/) plays and its track info has a status page to read.
 * It streams one mp3 file in a loop to every listener on "/" (or "/;") at the file's bitrate, and
 * serves "/7.html", the SHOUTcast status line computed from its own state: listeners connected now,
 * stream status, peak listeners, max listeners, unique listeners (addresses), bitrate, song title
 * (the file's ID3v1 title, else its name).
 *
 * Run: java stubs/server/ShoutcastServer.java <port> <audio file>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ShoutcastServer {
    static final int MAX_LISTENERS = 32;
    static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** The address of each listener connected now. */
    static final List<String> listeners = new ArrayList<>();
    static int peak;
    static byte[] audio;
    static int bitrate = 128;
    static String title;

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        byte[] bytes = Files.readAllBytes(file);
        int end = bytes.length;
        title = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        if (end >= 128 && new String(bytes, end - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            end -= 128;
            String tag = new String(bytes, end + 3, 30, StandardCharsets.ISO_8859_1).trim();
            title = tag.isEmpty() ? title : tag;
        }
        // The stream carries the mp3 frames only: from the first frame header after an ID3v2 tag.
        int start = bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3'
                ? 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f)) : 0;
        for (; start + 2 < end; start++) {
            int b1 = bytes[start + 1] & 0xff, index = (bytes[start + 2] & 0xff) >> 4;
            if ((bytes[start] & 0xff) == 0xff && (b1 & 0xe6) == 0xe2 && index > 0 && index < 15) {
                bitrate = ((b1 >> 3) & 3) == 3 ? MPEG1_KBPS[index] : MPEG2_KBPS[index];
                break;
            }
        }
        audio = Arrays.copyOfRange(bytes, start < end ? start : 0, end);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Streaming \"" + title + "\" (" + bitrate + " kbps) on http://localhost:" + args[0]
                    + "/, status at /7.html");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        String address = socket.getInetAddress().getHostAddress();
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // The request headers are not used.
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                String body;
                synchronized (listeners) {
                    body = "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                            + new HashSet<>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
                }
                byte[] page = body.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (path.equals("/") || path.equals("/;")) {
                stream(out, address);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    static void stream(OutputStream out, String address) throws IOException, InterruptedException {
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                out.write("HTTP/1.0 503 Server Full\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        try {
            // A real SHOUTcast v1 server answers a stream request with an "ICY 200 OK" status
            // line. This one answers with plain HTTP/1.0.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A tenth of a second of audio every 100 ms, from the start again at the end of the file.
            int chunk = bitrate * 1000 / 8 / 10;
            for (int at = 0; ; ) {
                int n = Math.min(chunk, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                at = (at + n) % audio.length;
                Thread.sleep(100);
            }
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }
}
