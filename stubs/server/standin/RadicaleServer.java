// Stand-in for the CardDAV server: Debian's radicale behind the Bearer token shim in stubs/radicale.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs radicale on localhost:{@link #PORT} (the CardDAV URI in res/raw/authority_config.json) with the shim
 * stubs/radicale/bearer_auth.py, which asks this server's OAuth introspection which user a request's Bearer token
 * belongs to. Each user of the UAS has an address book "contacts" in radicale's file storage. Radicale stops with this JVM.
 */
final class RadicaleServer {

    static final int PORT = 5233;

    private static Path storage;
    private static Process process;

    private RadicaleServer() {
    }

    /** Gives the user the address book /&lt;user&gt;/contacts/. */
    static synchronized void addressBook(String user) {
        try {
            Path book = Files.createDirectories(storage().resolve("collections/collection-root").resolve(user).resolve("contacts"));
            Files.writeString(book.resolve(".Radicale.props"), "{\"tag\": \"VADDRESSBOOK\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts radicale (once per JVM) and waits until it takes connections; a failure is only reported. */
    static synchronized void start() {
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            run();
        } catch (IOException e) {
            System.err.println("stand-in CardDAV server (radicale) not started on port " + PORT + ": " + e);
        }
    }

    private static Path storage() throws IOException {
        if (storage == null) {
            storage = Files.createTempDirectory("radicale");
        }
        return storage;
    }

    private static void run() throws IOException {
        File config = storage().resolve("config").toFile();
        Files.writeString(config.toPath(), "[server]\nhosts = 127.0.0.1:" + PORT + "\n[auth]\ntype = bearer_auth\n[rights]\ntype = owner_only\n"
                + "[storage]\nfilesystem_folder = " + storage.resolve("collections") + "\n[logging]\nlevel = warning\n");
        File log = storage.resolve("log").toFile();
        ProcessBuilder builder = new ProcessBuilder("radicale", "--config", config.getPath()).redirectErrorStream(true).redirectOutput(log);
        builder.environment().put("PYTHONPATH", new File("stubs/radicale").getAbsolutePath());
        builder.environment().put("RADICALE_INTROSPECTION_URI", StandInServer.BASE + "/oauth/introspect");
        Process started = builder.start();
        process = started;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; ; ++i) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
                return;
            } catch (IOException e) {
                if (i > 100 || !started.isAlive()) {
                    started.destroy();
                    throw new IOException("radicale did not start on port " + PORT + ": " + Files.readString(log.toPath()));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }
}
