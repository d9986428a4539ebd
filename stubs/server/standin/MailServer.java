// Stand-in for the mail servers of a provider the app sets up by hand: POP3, IMAP and SMTP over TLS (GreenMail).
package standin;

import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

/**
 * The mail domain {@link #DOMAIN}: pop.&lt;domain&gt; (POP3 over TLS, 995), imap.&lt;domain&gt; (IMAP over TLS, 993) and
 * smtp.&lt;domain&gt; (SMTP over TLS, 465), one mailbox per user; SMTP delivers into the recipient's mailbox. GreenMail
 * serves the protocols on free ports of localhost; TLS is added in front of them with the stand-in's certificate, which
 * this JVM trusts (GreenMail's own TLS offers anonymous cipher suites, which the test sandbox's TLS provider refuses).
 * The names reach this machine through the run's hosts file (jdk.net.hosts.file), and the domain's MX record is put in
 * the DNS cache of this JVM, as a resolver would answer it. POST /mail/users (username, password) adds a user; the
 * login is the full address.
 */
final class MailServer implements StandInServer.Service {

    static final String DOMAIN = "standin.test";

    private GreenMail mail;

    MailServer() {
        Xmpp.trust(Messenger.XMPP_PORT);
        try {
            Lookup.getDefaultCache(DClass.IN).addRecord(new MXRecord(Name.fromString(DOMAIN + "."), DClass.IN, 86400, 10,
                    Name.fromString("mx." + DOMAIN + ".")), Credibility.AUTH_ANSWER, null);
        } catch (TextParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(StandInServer server) {
        server.handle("/mail/users", this::users);
        try {
            InetAddress localhost = InetAddress.getLoopbackAddress();
            mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{new ServerSetup(0, localhost.getHostAddress(), ServerSetup.PROTOCOL_POP3),
                    new ServerSetup(0, localhost.getHostAddress(), ServerSetup.PROTOCOL_IMAP),
                    new ServerSetup(0, localhost.getHostAddress(), ServerSetup.PROTOCOL_SMTP)}));
            mail.start();
            SSLContext ssl = Xmpp.serverTls();
            tls(ssl, 995, mail.getPop3());
            tls(ssl, 993, mail.getImap());
            tls(ssl, 465, mail.getSmtp());
        } catch (IOException | InterruptedException | GeneralSecurityException | RuntimeException e) {
            System.err.println("stand-in mail server not started: " + e);
        }
    }

    /** Accepts TLS connections on the port and joins each to a new connection to the GreenMail server. */
    private static void tls(SSLContext ssl, int port, AbstractServer plain) throws IOException {
        ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tls.accept();
                Socket server = new Socket(InetAddress.getLoopbackAddress(), plain.getPort());
                daemon(() -> pump(client, server));
                daemon(() -> pump(server, client));
            }
        });
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection has ended
            }
        }, "standin-mail");
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies from one socket to the other until the first ends, then closes both. */
    private static void pump(Socket from, Socket to) throws IOException {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } finally {
            from.close();
            to.close();
        }
    }

    private void users(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        String user = form.get("username");
        if (!"POST".equals(ex.getRequestMethod()) || user == null || form.get("password") == null || mail == null) {
            StandInServer.send(ex, 400);
            return;
        }
        mail.setUser(user, user, form.get("password"));
        StandInServer.send(ex, 201);
    }
}
