// Stand-in for the remote client service, for running the app on a machine without it.
// Serves the three calls of ClientServiceClient from files on 127.0.0.1:
//   java stubs/ClientService.java PORT API_KEY GROUP_FILE SERVERS_FILE UPLOADS_FILE
// GROUP_FILE and SERVERS_FILE hold the JSON answers; the servers list is last modified when its file is.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class ClientService {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        Path groupFile = Path.of(args[2]);
        Path serversFile = Path.of(args[3]);
        Path uploadsFile = Path.of(args[4]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                System.out.println(exchange.getRequestMethod() + " " + path);
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else if (path.endsWith("/group/basic-info")) {
                    sendJson(exchange, Files.readAllBytes(groupFile));
                } else if (path.endsWith("/group/servers")) {
                    sendServers(exchange, serversFile);
                } else if (path.endsWith("/peerstats") && exchange.getRequestMethod().equals("POST")) {
                    String body = new String(exchange.getRequestBody().readAllBytes());
                    System.out.println(body);
                    Files.writeString(uploadsFile, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        System.out.println("Client service stand-in listens on 127.0.0.1:" + port);
    }

    private static void sendServers(HttpExchange exchange, Path serversFile) throws IOException {
        ZonedDateTime lastModified = Files.getLastModifiedTime(serversFile).toInstant()
                .truncatedTo(ChronoUnit.SECONDS).atZone(ZoneOffset.UTC);
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null
                && !ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(lastModified)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified));
        sendJson(exchange, Files.readAllBytes(serversFile));
    }

    private static void sendJson(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

}
