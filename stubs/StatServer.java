// A stand-in for the stat server that a game's staturl points at, for trying the library on this
// machine: it prints each request's stat parameters (its query) and answers 200.
// Run: java stubs/StatServer.java <port>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class StatServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getRawQuery());
            byte[] body = "ok".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("stat server stand-in listening on 127.0.0.1:" + port);
    }
}
