/*
 * Stands in for the app's own backend (the server behind the URL constants of
 * constants/AppConstants), which can't be had: a small HTTP server on 127.0.0.1, started once per
 * JVM, that answers from the small data set in data/ and from what earlier requests stored.
 * Handlers are registered per area by the *Handlers classes of this package (see README.md).
 */
package com.garmetro.map.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

public final class StandinServer {

    /** System property that constants/AppConstants reads for its base URL. */
    public static final String URL_PROPERTY = "ckmap.server.url";
    /** Key under which the running server is kept in System.getProperties(), so that every class
     * loader of the JVM (Robolectric makes one per sandbox) finds the same server. */
    private static final String INSTANCE_KEY = "ckmap.server.instance";

    /** Answers one request. Return a {@link Reply} (or any object: it becomes data of an OK reply). */
    public interface Route {
        Object handle(ServerRequest request) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Route> exact = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixes = new ConcurrentHashMap<>();
    /** Key of the request log in System.getProperties() (shared by every class loader). */
    private static final String LOG_KEY = "ckmap.server.log";
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private StandinServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * Starts the server on an ephemeral port (once per JVM), sets System property
     * {@value #URL_PROPERTY} to its base URL and returns it. Call it before constants/AppConstants
     * is loaded (the launcher and the tests do).
     */
    public static synchronized String ensureStarted() {
        Object running = System.getProperties().get(INSTANCE_KEY);
        if (running != null) {
            return System.getProperty(URL_PROPERTY);
        }
        try {
            StandinServer server = new StandinServer();
            // Set before the handlers are registered: they read AppConstants, which reads it once.
            String url = "http://127.0.0.1:" + server.http.getAddress().getPort();
            System.setProperty(URL_PROPERTY, url);
            System.getProperties().put(INSTANCE_KEY, server);
            System.getProperties().put(LOG_KEY, server.log);
            server.registerAll();
            server.http.start();
            System.out.println("[server] stand-in server at " + url + " (" + server.exact.size()
                    + " endpoints, " + server.prefixes.size() + " path prefixes)");
            return url;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** The base URL of the running server (starting it if needed). */
    public static String url() {
        return ensureStarted();
    }

    /** Every request the server has seen so far, as "METHOD /path?query". */
    @SuppressWarnings("unchecked")
    public static List<String> requestLog() {
        ensureStarted();
        List<String> log = (List<String>) System.getProperties().get(LOG_KEY);
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * Registers a route for a URL (or a path): only its path counts, so the URL constants of
     * AppConstants can be passed as they are. GET and POST both reach it.
     */
    public void route(String urlOrPath, Route route) {
        String path = pathOf(urlOrPath);
        if (exact.put(path, route) != null) {
            System.out.println("[server] route " + path + " registered twice; the last one wins");
        }
    }

    /** Registers a route for every path that starts with the given URL's (or path's) path. */
    public void routePrefix(String urlOrPath, Route route) {
        prefixes.put(pathOf(urlOrPath), route);
    }

    static String pathOf(String urlOrPath) {
        String path = urlOrPath.contains("://") ? URI.create(urlOrPath).getRawPath() : urlOrPath;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (path.isEmpty()) path = "/";
        return path;
    }

    /** Finds the *Handlers classes of this package and calls their static register(StandinServer). */
    private void registerAll() {
        String pkg = StandinServer.class.getPackage().getName();
        String dir = pkg.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            ClassLoader loader = StandinServer.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).list();
                    if (files == null) continue;
                    for (String f : files) {
                        if (f.endsWith("Handlers.class") && !f.contains("$")) {
                            names.add(pkg + "." + f.substring(0, f.length() - ".class".length()));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith("Handlers.class") && !n.contains("$")
                                && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            }
            for (String name : names) {
                try {
                    Method register = Class.forName(name, true, loader).getMethod("register", StandinServer.class);
                    register.invoke(null, this);
                } catch (Exception | LinkageError e) {
                    // One area's broken handler file leaves the other areas served.
                    System.out.println("[server] " + name + " not registered: " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: registering handlers failed", e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        ServerRequest request = null;
        try {
            request = new ServerRequest(exchange);
            log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Route route = exact.get(request.path());
            if (route == null) {
                String best = null;
                for (String prefix : prefixes.keySet()) {
                    if (request.path().startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best != null) route = prefixes.get(best);
            }
            if (route == null) {
                reply = Reply.status(404, "no such endpoint: " + request.path());
            } else {
                Object answer = route.handle(request);
                reply = answer instanceof Reply ? (Reply) answer : Reply.ok(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "stand-in server error: " + e);
        }
        byte[] body = reply.body();
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
