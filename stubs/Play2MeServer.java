/*
 * Stand-in for the Play2Me server, which can't be had here: it takes the game's statistics post.
 * It prints each request's path and form fields and answers 200 to all of them.
 * Run with the port of the JAD's Play2Me-URL: java stubs/Play2MeServer.java 8765
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Play2MeServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            System.out.println("Play2Me " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            for (String field : form.split("&"))
                System.out.println("  " + field);
            byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Play2Me stand-in listening on port " + args[0]);
    }
}
