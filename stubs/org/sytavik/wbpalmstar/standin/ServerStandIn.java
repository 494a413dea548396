/*
 * Stand-in for the outside servers the plug-ins talk to (the EMM management server and the
 * analytics collection server): an HTTP server on 127.0.0.1 that answers each path with the
 * replies a policy file chooses, serves download files from the policy file's folder, and keeps
 * every request it gets so a run can print them.
 *
 * Policy file: one reply a line, tab-separated: METHOD (or *), path, status, body. Several lines
 * for one path answer in turn, the last one repeating. Status 0 drops the connection unanswered.
 * A body "@file:NAME" sends that file. GET /files/NAME sends NAME too; both honour a Range header
 * (416 for a Range past the end).
 */
package org.sytavik.wbpalmstar.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {

    public static final int PORT = 18080;

    private static HttpServer server;
    private static File folder;
    private static final Map<String, List<String[]>> replies = new HashMap<String, List<String[]>>();
    private static final List<String> requests = new ArrayList<String>();

    /** Starts the server, or gives the running one a new policy; earlier requests are forgotten. */
    public static synchronized void start(File policy) throws IOException {
        folder = policy.getAbsoluteFile().getParentFile();
        replies.clear();
        requests.clear();
        for (String line : Files.readAllLines(policy.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", 4);
            if (f.length == 4 && !line.startsWith("#")) {
                String key = f[0] + " " + f[1];
                if (!replies.containsKey(key)) {
                    replies.put(key, new ArrayList<String[]>());
                }
                replies.get(key).add(new String[]{f[2], f[3]});
            }
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", ServerStandIn::handle);
            server.start();
        }
    }

    /** The requests kept so far, each as "METHOD uri body". */
    public static synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] in = readAll(ex.getRequestBody());
        String body = new String(in, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            body = URLDecoder.decode(body, "UTF-8");
        }
        String[] reply;
        synchronized (ServerStandIn.class) {
            requests.add(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            reply = next(method + " " + path);
            if (reply == null) {
                reply = next("* " + path);
            }
        }
        if (reply == null && path.startsWith("/files/")) {
            reply = new String[]{"200", "@file:" + path.substring(7)};
        }
        if (reply == null) {
            reply = new String[]{"404", ""};
        }
        if ("0".equals(reply[0])) {
            ex.close();
            return;
        }
        byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
        int status = Integer.parseInt(reply[0]);
        if (reply[1].startsWith("@file:")) {
            File file = new File(folder, reply[1].substring(6));
            out = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                int from = Integer.parseInt(range.substring(6).split("-")[0]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
                status = from < out.length ? 206 : 416;
                out = java.util.Arrays.copyOfRange(out, Math.min(from, out.length), out.length);
            }
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String[] next(String key) {
        List<String[]> list = replies.get(key);
        if (list == null) {
            return null;
        }
        return list.size() > 1 ? list.remove(0) : list.get(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
