/*
 * Stand-in for a Shoutcast server, for trying the app's live stream track and its track info.
 * Run: java stubs/ShoutcastServer.java <port> <audio file>
 * It streams the audio file in a loop, at its bitrate, to each listener at / and serves /7.html
 * (CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE) with the listeners actually connected.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    static final int MAX_LISTENERS = 32;
    static final List<InetAddress> listeners = new ArrayList<>();
    static int peak;

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[1]);
        byte[] audio = Files.readAllBytes(file);
        String title = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        // A WAV file gives its byte rate in its header; anything else is taken as 128 kbps.
        boolean wav = audio.length > 44
                && new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
        int byteRate = wav ? (audio[28] & 255) | (audio[29] & 255) << 8 | (audio[30] & 255) << 16
                | (audio[31] & 255) << 24 : 16000;
        int bitrate = byteRate * 8 / 1000;
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/7.html", exchange -> {
            String body;
            synchronized (listeners) {
                body = "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                        + new HashSet<>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/", exchange -> stream(exchange, audio, wav, byteRate, bitrate, title));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Shoutcast stand-in on http://localhost:" + port + " playing " + title);
    }

    /**
     * Sends the file again and again, a tenth of a second of audio at a time, until the listener
     * goes away.
     */
    static void stream(HttpExchange exchange, byte[] audio, boolean wav, int byteRate, int bitrate,
                       String title) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", wav ? "audio/wav" : "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(byteRate / 10, 1);
            // A WAV file loops over its samples, after the header.
            for (int pos = 0; ; pos = pos + chunk < audio.length ? pos + chunk : wav ? 44 : 0) {
                out.write(audio, pos, Math.min(chunk, audio.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }
}
