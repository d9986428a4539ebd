/*
 * Sends mail through an SMTP server, leaving the protocol to Jakarta Mail. The constructor turns
 * the transport URI into host, port, protocol (smtp or smtps), credentials and a Jakarta Mail
 * session that carries the timeouts, authentication and, for smtps, the TLS socket factory. Both
 * sendMessage variants build a Jakarta MimeMessage, one by reserializing an app MimeMessage and
 * one from an outbox row with its body file and attachments. Each hands the result to send, which
 * opens or reuses the single connection held in transport; close ends that connection, and the
 * next send reconnects.
 */
package com.melletix.k9.mail.transport;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.TrustManagerFactory;
import com.melletix.k9.mail.internet.MimeMessage;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.model.ComposeAttachment;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;


import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Sends through an SMTP server; the protocol is left to Jakarta Mail. The transport URI is
 * smtp[+ssl|+tls][+]://user:password@host[:port]; "+ssl" and "+tls" speak SMTP over TLS (port 465), plain SMTP uses
 * port 25, and a trailing "+" requires a trusted certificate.
 */
public class SmtpTransport extends Transport {
    /**
     * Connect and read timeout in milliseconds, put under the protocol's own property names.
     */
    private static final String TIMEOUT = "30000";

    private final String host;
    private final int port;
    private final String protocol;
    private final String username;
    private final String password;
    private final Session session;
    private jakarta.mail.Transport transport;

    public SmtpTransport(String transportUri) throws MessagingException {
        URI uri;
        try {
            uri = new URI(transportUri);
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid SmtpTransport URI", e);
        }
        String scheme = uri.getScheme();
        boolean secure = scheme.contains("+ssl") || scheme.contains("+tls");
        host = uri.getHost();
        port = uri.getPort() != -1 ? uri.getPort() : secure ? 465 : 25;
        // Also names the property keys below, for example "mail.smtps.timeout".
        protocol = secure ? "smtps" : "smtp";
        String[] credentials = Store.decodeCredentials(uri, "transport");
        username = credentials[0];
        password = credentials[1];
        Properties properties = new Properties();
        properties.put("mail." + protocol + ".connectiontimeout", TIMEOUT);
        properties.put("mail." + protocol + ".timeout", TIMEOUT);
        // Makes connect log in with the username and password passed to it.
        properties.put("mail." + protocol + ".auth", "true");
        if (secure) {
            try {
                // Set only for smtps; a trailing "+" makes TrustManagerFactory check the chain,
                // and without it any chain is accepted.
                properties.put("mail.smtps.ssl.socketFactory", TrustManagerFactory.socketFactory(host, scheme.endsWith("+")));
            } catch (GeneralSecurityException e) {
                throw new MessagingException("No TLS for " + host, e);
            }
        }
        // getInstance builds a new session from these properties rather than the shared default
        // one.
        session = Session.getInstance(properties);
    }

    @Override
    public void open() throws MessagingException {
        try {
            // Connects only when there is no transport or it has disconnected; since send calls
            // open before every message, a live connection is reused.
            if (transport == null || !transport.isConnected()) {
                transport = session.getTransport(protocol);
                transport.connect(host, port, username, password);
            }
        } catch (jakarta.mail.AuthenticationFailedException e) {
            // A rejected login maps to the app's AuthenticationFailedException; other Jakarta
            // errors become a MessagingException.
            throw new AuthenticationFailedException("Login failed: " + e.getMessage(), e);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Could not open SMTP connection to " + host, e);
        }
    }

    @Override
    public void sendMessage(Message message) throws MessagingException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ((MimeMessage) message).writeTo(data);
            // The app message is written out and reparsed as a Jakarta message in this session;
            // anything other than a MimeMessage throws ClassCastException.
            send(new jakarta.mail.internet.MimeMessage(session, new ByteArrayInputStream(data.toByteArray())));
        } catch (IOException | jakarta.mail.MessagingException e) {
            throw new MessagingException("Could not send " + message.getSubject(), e);
        }
    }

    /**
     * Sends a mail of the mail database (a row of the outbox): its HTML body (plain text for PGP) and its files.
     */
    public void sendMessage(Cursor mail) throws MessagingException {
        Cursor attachments = null;
        try {
            jakarta.mail.internet.MimeMessage message = new jakarta.mail.internet.MimeMessage(session);
            // Only the first address parsed from the from column becomes the sender.
            message.setFrom(internet(mail.getString(mail.getColumnIndex("from_column")))[0]);
            message.setRecipients(jakarta.mail.Message.RecipientType.TO, internet(mail.getString(mail.getColumnIndex("to_column"))));
            message.setRecipients(jakarta.mail.Message.RecipientType.CC, internet(mail.getString(mail.getColumnIndex("cc"))));
            message.setRecipients(jakarta.mail.Message.RecipientType.BCC, internet(mail.getString(mail.getColumnIndex("bcc"))));
            message.setSubject(mail.getString(mail.getColumnIndex("subject")), "UTF-8");
            message.setSentDate(new Date(mail.getLong(mail.getColumnIndex("date"))));
            String pgpType = mail.getString(mail.getColumnIndex("pgpType"));
            String body = BodyFileHelper.getDataFromFileUri(MailApplication.app,
                    BodyFileHelper.getUriFromString(mail.getString(mail.getColumnIndex("body"))));
            MimeBodyPart text = new MimeBodyPart();
            // A pgpType containing "pgp/" sends the body as text/plain, anything else, null
            // included, as text/html; a missing body file gives an empty text.
            text.setText(body == null ? "" : body, "UTF-8", pgpType != null && pgpType.contains("pgp/") ? "plain" : "html");
            MimeMultipart parts = new MimeMultipart();
            parts.addBodyPart(text);
            // The attachment table is queried only when has_attachments is 1; a null cursor adds
            // no files.
            if (mail.getInt(mail.getColumnIndex("has_attachments")) == 1) {
                attachments = MailProviderClient.getAllAttachments(mail.getLong(mail.getColumnIndex("_id")));
                while (attachments != null && attachments.moveToNext()) {
                    ComposeAttachment attachment = ComposeAttachment.getAttachment(attachments);
                    // Rows for which getAttachment returns null are skipped.
                    if (attachment != null) {
                        InputStream in = MailApplication.app.getContentResolver().openInputStream(attachment.getUri());
                        try {
                            MimeBodyPart file = new MimeBodyPart();
                            // The whole file is read into memory; a missing content type falls
                            // back to application/octet-stream.
                            file.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(IOUtils.toByteArray(in),
                                    attachment.getContentType() == null ? "application/octet-stream" : attachment.getContentType())));
                            file.setFileName(attachment.getName());
                            parts.addBodyPart(file);
                        } finally {
                            // Each attachment stream is closed even when reading or building its
                            // part fails.
                            Io.closeQuietly(in);
                        }
                    }
                }
            }
            message.setContent(parts);
            send(message);
        } catch (IOException | jakarta.mail.MessagingException e) {
            throw new MessagingException("Could not send " + mail.getString(mail.getColumnIndex("subject")), e);
        } finally {
            // The attachment cursor is closed on every path; the mail cursor is left to the
            // caller.
            Io.closeQuietly(attachments);
        }
    }

    private void send(jakarta.mail.internet.MimeMessage message) throws MessagingException, jakarta.mail.MessagingException {
        open();
        // saveChanges updates the derived headers, such as Message-ID, before the message is sent.
        message.saveChanges();
        // The envelope recipients are all To, Cc and Bcc addresses set on the message.
        transport.sendMessage(message, message.getAllRecipients());
    }

    private static InternetAddress[] internet(String addresses) throws UnsupportedEncodingException {
        Address[] parsed = Address.parseUnencoded(addresses);
        InternetAddress[] result = new InternetAddress[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            // Each parsed address keeps its personal name, encoded as UTF-8; an input that parses
            // to nothing gives an empty array.
            result[i] = new InternetAddress(parsed[i].getAddress(), parsed[i].getPersonal(), "UTF-8");
        }
        return result;
    }

    @Override
    public void close() {
        try {
            if (transport != null) {
                // Close errors are ignored, and transport is cleared so the next open builds a new
                // connection.
                transport.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            // the connection ends anyway
        }
        transport = null;
    }
}
