// A stand-in for a Shoutcast v1 server, not the real one: for trying the app's live stream on
// this machine. It serves an endless MP3 stream at / (an MP3 file given with --file, repeated,
// or generated silence) and the v1 statistics line at /7.html, whose listener figures it counts
// from its own stream connections. Start it with (JDK 17, no build):
//   java stubs/shoutcast/ShoutcastStub.java [--port 8000] [--title "Song"] [--bitrate 128] [--max 32] [--file a.mp3]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class ShoutcastStub {
    static int current, peak;
    static final Set<InetAddress> unique = new HashSet<>();

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>(Map.of("--port", "8000", "--title", "Stand-in song",
                "--bitrate", "128", "--max", "32"));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        int kbps = Integer.parseInt(opt.get("--bitrate"));
        byte[] audio = opt.containsKey("--file") ? Files.readAllBytes(Path.of(opt.get("--file"))) : silence(kbps);
        int port = Integer.parseInt(opt.get("--port"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", x -> {
            String stats;
            synchronized (unique) {
                stats = current + ",1," + peak + "," + opt.get("--max") + "," + unique.size() + "," + kbps + "," + opt.get("--title");
            }
            byte[] page = ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.createContext("/", x -> stream(x, audio, kbps));
        server.start();
        System.out.println("Shoutcast stand-in: stream http://127.0.0.1:" + port + "/ stats /7.html");
    }

    /** Sends the audio bytes round and round at the bitrate until the listener goes away. */
    static void stream(HttpExchange x, byte[] audio, int kbps) throws IOException {
        synchronized (unique) {
            peak = Math.max(peak, ++current);
            unique.add(x.getRemoteAddress().getAddress());
        }
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.getResponseHeaders().set("icy-br", String.valueOf(kbps));
        byte[] chunk = new byte[kbps * 125 / 10];
        try (OutputStream out = x.getResponseBody()) {
            x.sendResponseHeaders(200, 0);
            for (int pos = 0; ; Thread.sleep(100)) {
                for (int i = 0; i < chunk.length; i++, pos = (pos + 1) % audio.length) chunk[i] = audio[pos];
                out.write(chunk);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (unique) {
                current--;
            }
        }
    }

    /** One silent MPEG-1 Layer III frame (44.1 kHz, mono): a header followed by zeros. */
    static byte[] silence(int kbps) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int index = Math.max(1, java.util.Arrays.binarySearch(rates, kbps));
        byte[] frame = new byte[144000 * rates[index] / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
