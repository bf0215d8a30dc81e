/*
 * Stand-in for the quote provider and the news feeds: a local HTTP server on 127.0.0.1. It answers
 * /v7/finance/quote?symbols=A,B in the provider's JSON quote format, built from a data file whose
 * first row names the quote fields (symbol first) and whose other rows hold one symbol each; a
 * symbol missing from the file is missing from the answer. Any other path serves the file of that
 * name from a folder (RSS or Atom feeds, pages). Both are read at each request. Run with
 * arguments: port, quote file, folder; the "quoteProviderUrl" preference points the app at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class LocalQuoteServer {

    private final HttpServer server;
    private final File quotes;
    private final File folder;

    public LocalQuoteServer(int port, File quotes, File folder) throws IOException {
        this.quotes = quotes;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL, such as http://127.0.0.1:8080.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        String type;
        if (path.equals("/v7/finance/quote") && query != null && query.startsWith("symbols=")) {
            body = quoteJson(URLDecoder.decode(query.substring(8), "UTF-8").split(",")).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else {
            File file = new File(folder, path.substring(1));
            if (path.length() < 2 || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            type = path.endsWith(".xml") ? "application/xml" : "text/html";
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String quoteJson(String[] symbols) throws IOException {
        List<String> rows = Files.readAllLines(quotes.toPath(), StandardCharsets.UTF_8);
        String[] fields = rows.get(0).split(",");
        StringBuilder result = new StringBuilder();
        for (String symbol : symbols) {
            for (String row : rows.subList(1, rows.size())) {
                String[] values = row.split(",");
                if (!values[0].trim().equalsIgnoreCase(symbol.trim()))
                    continue;
                result.append(result.length() > 0 ? "," : "").append("{\"symbol\":\"").append(values[0].trim()).append('"');
                for (int i = 1; i < fields.length && i < values.length; i++) {
                    if (!values[i].trim().isEmpty())
                        result.append(",\"").append(fields[i].trim()).append("\":").append(Double.parseDouble(values[i].trim()));
                }
                result.append('}');
            }
        }
        return "{\"quoteResponse\":{\"result\":[" + result + "],\"error\":null}}";
    }

    public static void main(String[] args) throws IOException {
        LocalQuoteServer server = new LocalQuoteServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println(server.url());
    }
}
