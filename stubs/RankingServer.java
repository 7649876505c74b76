import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the carrier gateway and the ranking service that RankingUploader talks to, which
 * cannot be had here. It keeps, in memory, what it is sent: a new player id, the mobile number of
 * an id, and the best score of an id, and answers with the world top ten and the id's rank.
 * Pages are matched by the last segment of the path. Start: java stubs/RankingServer.java [port]
 */
public class RankingServer {
    static final Map<String, String> mobiles = new HashMap<>();
    static final Map<String, Integer> scores = new HashMap<>();
    static int ids;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RankingServer::handle);
        server.start();
        System.out.println("ranking server on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        String id = form.get("id");
        String payload;
        if (path.endsWith("/getid.jsp")) {
            payload = "id=" + ++ids;
        } else if (path.endsWith("/changemobile.jsp") && id != null) {
            mobiles.put(id, form.getOrDefault("mobile", "").trim());
            payload = "ok";
        } else if (path.endsWith("/updateranking.jsp") && id != null) {
            int score = Integer.parseInt(form.getOrDefault("score", "0").trim());
            scores.merge(id, score, Math::max);
            payload = ranking(id);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println(path + " " + form + " -> " + payload);
        byte[] reply = ("<html><head><title>ranking</title></head>" + payload + "</html>").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The top ten as score|mobile: (n for none), then the id's rank. */
    static String ranking(String id) {
        List<String> order = new ArrayList<>(scores.keySet());
        order.sort((a, b) -> scores.get(b) - scores.get(a));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i < order.size()) {
                String mobile = mobiles.get(order.get(i));
                text.append(scores.get(order.get(i))).append('|').append(mobile == null || mobile.isEmpty() ? "n" : mobile);
            } else {
                text.append("0|n");
            }
            text.append(':');
        }
        return text.append(order.indexOf(id) + 1).toString();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString("UTF-8");
    }

    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }
}
