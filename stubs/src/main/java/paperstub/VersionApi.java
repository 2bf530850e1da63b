// Stand-in for the plug-in host's version API, the HTTPS server the update checker asks for its versions and downloads.
package paperstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.yaml.snakeyaml.Yaml;

/**
 * Lists the jars of a folder as versions, newest first, at /v2/project/{name}/version, and serves each at
 * /download/{jar}. It listens on port 443 of this machine. The JVM flags -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore name the hosts file that points the API's host name here and the key store that
 * holds its certificate; it writes them, the key store with the JDK's keytool, where they are missing.
 */
public final class VersionApi {
    static final String HOST = "api.modrinth.com";
    private static final String PASSWORD = "changeit";

    private VersionApi() {
    }

    /** Serves the jars in the folder named first, then runs the server (Runner) beside it. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "versions"));
        Runner.main(new String[0]);
    }

    public static HttpsServer start(File folder) throws Exception {
        File keyStoreFile = prepare();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static File prepare() throws IOException, InterruptedException {
        File hosts = new File(Objects.requireNonNull(System.getProperty("jdk.net.hosts.file"), "-Djdk.net.hosts.file is not set"));
        File keyStore = new File(Objects.requireNonNull(System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStore is not set"));
        hosts.getAbsoluteFile().getParentFile().mkdirs();
        keyStore.getAbsoluteFile().getParentFile().mkdirs();
        if (!hosts.exists()) {
            Files.writeString(hosts.toPath(), "127.0.0.1 " + HOST + " localhost\n");
        }
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:localhost")
                    .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        return keyStore;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String jarName = path.startsWith("/download/") ? path.substring("/download/".length()) : "";
        File jar = new File(folder, jarName);
        byte[] body;
        // Any project name gets the same list, and query parameters such as loaders and
        // game_versions are ignored, unlike Modrinth, which answers 404 for an unknown project and
        // filters versions by those parameters.
        if (path.startsWith("/v2/project/") && path.endsWith("/version")) {
            body = versions(folder, exchange.getRequestHeaders().getFirst("Host")).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (jarName.endsWith(".jar") && jarName.indexOf('/') < 0 && jar.isFile()) {
            body = Files.readAllBytes(jar.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One entry per jar: its plugin.yml version, the kind of release that version names, the jar's time and its download. */
    private static JsonArray versions(File folder, String host) throws IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        jars = jars == null ? new File[0] : jars;
        Arrays.sort(jars, Comparator.comparingLong(File::lastModified).reversed());
        JsonArray versions = new JsonArray();
        for (File jar : jars) {
            String version;
            try (JarFile file = new JarFile(jar);
                 InputStreamReader pluginYml = new InputStreamReader(file.getInputStream(file.getJarEntry("plugin.yml")), StandardCharsets.UTF_8)) {
                version = String.valueOf(new Yaml().<Map<String, Object>>load(pluginYml).get("version"));
            }
            String name = version.toLowerCase(Locale.ROOT);
            JsonObject download = new JsonObject();
            download.addProperty("url", "https://" + host + "/download/" + jar.getName());
            JsonArray files = new JsonArray();
            files.add(download);
            // Each entry has only these four fields, and each file only a url, unlike Modrinth,
            // whose versions also carry id, project_id, name, game_versions and loaders, and whose
            // files also give filename, hashes, size and primary.
            JsonObject entry = new JsonObject();
            entry.addProperty("version_number", version);
            // The release kind is guessed from the version text here, unlike Modrinth, where the
            // uploader sets version_type whatever the version number says.
            entry.addProperty("version_type", name.contains("alpha") ? "alpha" : name.contains("beta") ? "beta" : "release");
            entry.addProperty("date_published", Instant.ofEpochMilli(jar.lastModified()).toString());
            entry.add("files", files);
            versions.add(entry);
        }
        return versions;
    }
}
