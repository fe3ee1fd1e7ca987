// Stand-in for the game's score server: not the real service. A small HTTP server on 127.0.0.1
// that serves GET /match/gap.jsp?m=<phone>&p=<score>, prints and keeps each upload's phone
// number and score, and answers with a short body. Run: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    /** Each upload as {phone, score}, in the order received. */
    static final List<String[]> uploads = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/match/gap.jsp", exchange -> {
            String phone = null;
            String score = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("m")) {
                    phone = kv[1];
                } else if (kv.length == 2 && kv[0].equals("p")) {
                    score = kv[1];
                }
            }
            byte[] body;
            int status;
            if (!exchange.getRequestMethod().equals("GET") || phone == null || score == null) {
                status = 400;
                body = "bad request".getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (uploads) {
                    uploads.add(new String[] {phone, score});
                    System.out.println("upload " + uploads.size() + ": phone " + phone + " score " + score
                            + " (X-Online-Host " + exchange.getRequestHeaders().getFirst("X-Online-Host") + ")");
                }
                status = 200;
                body = "ok".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + port);
    }
}
