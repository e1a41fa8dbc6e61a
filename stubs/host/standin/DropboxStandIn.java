/*
 * Each request goes through atender, which takes the path from the JSON body or, for download,
 * from the Dropbox-API-Arg header, resolves it with buscar and answers with metadata built by
 * metadatos and json. Any IOException on the way becomes a single 409 not-found reply.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Dropbox's servers, which can't be reached here: it serves a local folder as the
 * Dropbox account, on a free port of this machine, for the calls the app makes with the real SDK
 * (files/list_folder, files/get_temporary_link, files/download and the temporary link itself).
 * Paths are taken case-insensitively, as Dropbox does. The SDK's https requests to Dropbox's two
 * API hosts are sent to it as plain http by a JVM-wide URL handler; every other host goes to the
 * JDK's own handler.
 */
public class DropboxStandIn {

    private static final String PUERTO = "dropbox.standin.port";
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File raiz;
    private final HttpServer servidor;

    public DropboxStandIn(File raiz) throws IOException {
        this.raiz = raiz;
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        System.setProperty(PUERTO, String.valueOf(servidor.getAddress().getPort()));
        redirigirDropbox();
    }

    public void parar() {
        servidor.stop(0);
    }

    /**
     * The Authorization header is never read, so any token is accepted, unlike Dropbox, which
     * answers a missing or invalid token with 401.
     */
    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        try {
            if (ruta.startsWith("/temporal/")) {
                File f = buscar(ruta.substring("/temporal".length()));
                responder(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
            String arg = ruta.equals("/2/files/download") ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = PATH.matcher(arg == null ? "" : arg);
            File f = buscar(m.find() ? desescapar(m.group(1)) : "");
            switch (ruta) {
                case "/2/files/list_folder":
                    StringBuilder entradas = new StringBuilder();
                    File[] hijos = f.listFiles();
                    if (hijos == null) {
                        throw new IOException("not a folder");
                    }
                    for (File hijo : hijos) {
                        entradas.append(entradas.length() == 0 ? "" : ",").append(metadatos(hijo));
                    }
                    // Every entry comes back in one reply with has_more false and a fixed cursor,
                    // unlike Dropbox, which may split a large folder across list_folder/continue
                    // calls.
                    responderJson(ex, 200, "{\"entries\":[" + entradas + "],\"cursor\":\"fin\",\"has_more\":false}");
                    break;
                case "/2/files/get_temporary_link":
                    String enlace = "http://localhost:" + servidor.getAddress().getPort() + "/temporal" + visible(f);
                    responderJson(ex, 200, "{\"metadata\":" + metadatos(f) + ",\"link\":" + json(enlace) + "}");
                    break;
                case "/2/files/download":
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadatos(f));
                    responder(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                    break;
                default:
                    responderJson(ex, 404, "{}");
            }
        } catch (IOException e) {
            // Every failure gives path/not_found here, including list_folder on a file, which
            // Dropbox reports as path/not_folder.
            responderJson(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        }
    }

    /**
     * Finds a path under the folder, matching each name without regard to case.
     */
    private File buscar(String ruta) throws IOException {
        File actual = raiz;
        for (String parte : ruta.split("/")) {
            if (parte.isEmpty()) {
                continue;
            }
            File encontrado = null;
            File[] hijos = actual.listFiles();
            for (int i = 0; hijos != null && i < hijos.length; i++) {
                if (hijos[i].getName().equalsIgnoreCase(parte)) {
                    encontrado = hijos[i];
                }
            }
            if (encontrado == null) {
                throw new IOException("not found: " + ruta);
            }
            actual = encontrado;
        }
        return actual;
    }

    private String visible(File f) {
        return f.getAbsolutePath().substring(raiz.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String metadatos(File f) {
        String ruta = visible(f);
        String comun = ",\"name\":" + json(f.getName()) + ",\"id\":\"id:" + Integer.toHexString(ruta.toLowerCase().hashCode())
                + "\",\"path_lower\":" + json(ruta.toLowerCase()) + ",\"path_display\":" + json(ruta);
        if (f.isDirectory()) {
            return "{\".tag\":\"folder\"" + comun + "}";
        }
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fecha = json(formato.format(new Date(f.lastModified())));
        return "{\".tag\":\"file\"" + comun + ",\"client_modified\":" + fecha + ",\"server_modified\":" + fecha
                + ",\"rev\":\"" + String.format("%016x", f.lastModified()) + "\",\"size\":" + f.length() + "}";
    }

    /**
     * A JSON string in ASCII alone, as a header needs.
     */
    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String desescapar(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static void responderJson(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        responder(ex, codigo, "application/json", cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /**
     * Set once in the JVM: https URLs to Dropbox's API hosts open plain http to this machine's
     * stand-in, on the port of the latest one started.
     */
    private static synchronized void redirigirDropbox() throws MalformedURLException {
        if (System.getProperty(PUERTO + ".redirige") != null) {
            return;
        }
        final URL jdk = new URL("https://localhost/");
        final URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                if (u.getHost().equals("api.dropboxapi.com") || u.getHost().equals("content.dropboxapi.com")) {
                    return new URL("http", "localhost", Integer.getInteger(PUERTO), u.getFile()).openConnection(Proxy.NO_PROXY);
                }
                URL real = new URL(jdk, u.toExternalForm());
                return p == null ? real.openConnection() : real.openConnection(p);
            }
        };
        URL.setURLStreamHandlerFactory(protocolo -> protocolo.equals("https") ? https : null);
        System.setProperty(PUERTO + ".redirige", "si");
    }
}
