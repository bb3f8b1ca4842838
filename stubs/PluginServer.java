// Stand-in for the plugin distribution server. Run: java stubs/PluginServer.java PORT FOLDER [force]
package io.weldaria.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PluginServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 && args[2].equals("force"));
    }

    public static HttpServer start(int port, File folder, boolean force) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            long version = -1;
            for (String name : folder.list()) {
                if (name.matches("\\d+\\.apk")) version = Math.max(version, Long.parseLong(name.split("\\.")[0]));
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + version + ".apk";
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath())
                    : ("{\"version\":" + version + ",\"url\":\"" + url + "\",\"is_force_update\":" + force + "}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
