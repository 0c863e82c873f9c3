// Stand-in for the game's download server: a small HTTP server on loopback that serves the list
// "/download.txt" and the files it names. It stops by itself after the given seconds.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list names every file as "type=0,http://127.0.0.1:PORT/NAME%N"; a file given with null bytes
 * is named in the list but answered 404. Any other path is answered 404. Requested paths are kept
 * in {@link #requests}.
 *
 * Run by hand: java stubs/standin/DownloadServer.java PORT SECONDS FILE... (serves the files given),
 * then start the game with -Ddownload.server=http://127.0.0.1:PORT.
 */
public final class DownloadServer implements AutoCloseable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files;
    private final ServerSocket socket;
    private final long end;

    public DownloadServer(int port, int seconds, Map<String, byte[]> files) throws IOException {
        this.files = files;
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        end = System.currentTimeMillis() + seconds * 1000L;
        Thread thread = new Thread(this::serve, "download-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address to give the game as -Ddownload.server. */
    public String address() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private String list() {
        StringBuilder list = new StringBuilder();
        for (String name : files.keySet()) {
            list.append("type=0,").append(address()).append('/').append(name).append("%N\n");
        }
        return list.toString();
    }

    private void serve() {
        try {
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try (Socket client = socket.accept()) {
                    client.setSoTimeout(5000);
                    String path = readRequestPath(client.getInputStream());
                    requests.add(path);
                    byte[] body = path.equals("/download.txt") ? list().getBytes(StandardCharsets.UTF_8)
                            : files.get(path.substring(1));
                    OutputStream out = client.getOutputStream();
                    String head = body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            : "HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.US_ASCII));
                    if (body != null) {
                        out.write(body);
                    }
                    out.flush();
                } catch (IOException timeout) {
                    // an accept that timed out or a client that went away
                }
            }
        } catch (IOException closed) {
            // closed by close()
        } finally {
            close();
        }
    }

    /** The path of the request line; the headers up to the blank line are read and dropped. */
    private static String readRequestPath(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && head.size() < 8192) {
            head.write(c);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        String[] requestLine = head.toString(StandardCharsets.US_ASCII).split(" ");
        return requestLine.length > 1 ? requestLine[1] : "/";
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            Path file = Path.of(args[i]);
            files.put(file.getFileName().toString(), Files.readAllBytes(file));
        }
        DownloadServer server = new DownloadServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), files);
        System.out.println("serving " + files.keySet() + " at " + server.address() + " for " + args[1] + " s");
        Thread.sleep(Integer.parseInt(args[1]) * 1000L);
        server.close();
    }
}
