package com.melletix.k9.mail.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melletix.k9.mail.Part;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MimeMessageTest {

    private static final String NESTED = "From: =?UTF-8?Q?J=C3=BCrgen?= <j@example.org>\r\n"
            + "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n"
            + "Content-Type: multipart/mixed;\r\n boundary=\"outer\"\r\n"
            + "\r\n"
            + "preamble\r\n"
            + "--outer\r\n"
            + "Content-Type: multipart/alternative; boundary=inner\r\n"
            + "\r\n"
            + "--inner\r\n"
            + "Content-Type: text/plain; charset=\"utf-8\"\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "Gr=C3=BC=C3=9Fe aus einer sehr langen Zeile, die umbrochen=\r\n"
            + " wird\r\n"
            + "--inner\r\n"
            + "Content-Type: text/html; charset=utf-8\r\n"
            + "\r\n"
            + "<p>Hi</p>\r\n"
            + "--inner--\r\n"
            + "--outer\r\n"
            + "Content-Type: text/plain\r\n"
            + "Content-Disposition: attachment;\r\n filename*=utf-8''b%C3%A4r.txt\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "AAEC/w==\r\n"
            + "--outer--\r\n"
            + "epilogue\r\n";

    /** As the PGP decryptor reads a decrypted message: viewable texts, the body to show, attachments with names. */
    @Test
    public void nestedMultipartSplitsIntoViewablesAndAttachments() throws Exception {
        MimeMessage message = parse(NESTED);
        assertEquals("Jürgen", message.getFrom()[0].getPersonal());
        assertEquals("Grüße", message.getSubject());

        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(message, viewables, attachments);
        assertEquals(2, viewables.size());
        assertEquals("Grüße aus einer sehr langen Zeile, die umbrochen wird", MimeUtility.getTextFromPart(viewables.get(0)));
        assertEquals("text/html; charset=utf-8", message.getContentTypeOfBodyForDisplaying());
        assertEquals("<p>Hi</p>", message.getBodyAsHtmlForDisplaying());

        assertEquals(1, attachments.size());
        Part attachment = attachments.get(0);
        assertEquals("bär.txt", MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(attachment.getDisposition()), "filename"));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff}, IOUtils.toByteArray(attachment.getBody().getInputStream()));
    }

    @Test
    public void writtenMessageParsesBackToTheSameContent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parse(NESTED).writeTo(out);
        MimeMessage again = new MimeMessage(new ByteArrayInputStream(out.toByteArray()));
        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(again, viewables, attachments);
        assertEquals("Grüße aus einer sehr langen Zeile, die umbrochen wird", MimeUtility.getTextFromPart(viewables.get(0)));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff}, IOUtils.toByteArray(attachments.get(0).getBody().getInputStream()));
    }

    /** A message cut off before its closing boundary keeps its last part; plain text is shown as plain text. */
    @Test
    public void truncatedMultipartKeepsItsLastPart() throws Exception {
        MimeMessage message = parse("Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nfirst\r\n--b\r\n"
                + "Content-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nM=FCll");
        assertEquals(2, ((MimeMultipart) message.getBody()).getCount());
        assertEquals("text/plain", message.getContentTypeOfBodyForDisplaying());
        assertEquals("first", message.getBodyAsHtmlForDisplaying());
        assertEquals("Müll", MimeUtility.getTextFromPart(((MimeMultipart) message.getBody()).getBodyPart(1)));
    }

    private static MimeMessage parse(String message) throws Exception {
        return new MimeMessage(new ByteArrayInputStream(message.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
