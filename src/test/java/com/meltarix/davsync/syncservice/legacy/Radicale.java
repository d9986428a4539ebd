package com.meltarix.davsync.syncservice.legacy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's radicale on a free localhost port, behind the Bearer token shim in stubs/radicale.
 */
final class Radicale implements AutoCloseable {

    final String baseUri;
    private final Process process;

    /**
     * @param tokens "token=user" pairs, comma separated
     */
    Radicale(String tokens) throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("radicale").toFile();
        File config = new File(dir, "config");
        Files.write(config.toPath(), ("[server]\nhosts = 127.0.0.1:" + port + "\n[auth]\ntype = bearer_auth\n[rights]\ntype = owner_only\n"
                + "[storage]\nfilesystem_folder = " + new File(dir, "collections") + "\n[logging]\nlevel = warning\n").getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = new ProcessBuilder("radicale", "--config", config.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log"));
        builder.environment().put("PYTHONPATH", new File("stubs/radicale").getAbsolutePath());
        builder.environment().put("RADICALE_BEARER_TOKENS", tokens);
        process = builder.start();
        baseUri = "http://127.0.0.1:" + port + "/";
        for (int i = 0; ; ++i) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) {
                    process.destroy();
                    throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
