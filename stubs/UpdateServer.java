/*
 * Stand-in for the app's update server (README: Start). Run: java stubs/UpdateServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        File root = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/upgrade", exchange -> {
            Matcher m = Pattern.compile("(^|&)packageName=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            String packageName = m.find() ? URLDecoder.decode(m.group(2), "UTF-8") : "";
            File dir = new File(root, packageName);
            String apk = find(dir, ".apk"), banner = find(dir, ".png");
            String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + packageName + "/";
            send(exchange, 200, String.format("{\"data\":{\"update\":%b,\"force\":%b,\"downloadUrl\":\"%s\",\"bannerUrl\":\"%s\"}}",
                    apk != null, apk != null && new File(dir, "force").exists(),
                    apk == null ? "" : files + apk, banner == null ? "" : files + banner).getBytes("UTF-8"));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring(7)).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getPath());
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
    }

    private static String find(File dir, String ending) {
        String[] names = dir.list((d, name) -> name.endsWith(ending));
        if (names == null || names.length == 0) {
            return null;
        }
        return names[0];
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
