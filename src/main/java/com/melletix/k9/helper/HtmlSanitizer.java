package com.melletix.k9.helper;

import com.melletix.k9.mail.internet.MimeUtility;
import com.meltarix.portal.helper.EmailStyleHeuristics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import timber.log.Timber;

/**
 * Makes mail HTML safe to show: scripts, frames, forms, event handlers and script URLs are
 * removed; text, formatting, tables, images and links stay.
 */
public final class HtmlSanitizer {
    private static final Safelist SAFELIST = Safelist.relaxed()
            .addTags("font", "center", "hr", "small", "big", "s", "strike")
            .addAttributes(":all", "style", "class", "align", "valign", "dir", "bgcolor", "width", "height")
            .addAttributes("font", "color", "face", "size")
            .addAttributes("table", "border", "cellpadding", "cellspacing")
            .addProtocols("img", "src", "cid", "data")
            .addProtocols("a", "href", "tel");

    private HtmlSanitizer() {
    }

    /**
     * The safe part of the HTML as a complete document in UTF-8.
     */
    public static String sanitize(String html) {
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        return wrapToHtml(Jsoup.clean(html == null ? "" : html, "", SAFELIST, settings));
    }

    /**
     * An HTML body fragment as a complete document in UTF-8.
     */
    public static String wrapToHtml(String bodyFragment) {
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + bodyFragment + "</body></html>";
    }

    /**
     * Reads a body in the charset of its content type (UTF-8 when none is named), turns plain
     * text into HTML, sanitizes it and writes it to the file in UTF-8.
     *
     * @return whether the saved HTML shows images
     */
    public static boolean sanitizeStreamAndSaveHTMLToFile(InputStream in, File file, String contentType) {
        OutputStream out = null;
        try {
            String charsetName = MimeUtility.getHeaderParameter(contentType, "charset");
            Charset charset = StandardCharsets.UTF_8;
            try {
                if (charsetName != null && Charset.isSupported(charsetName)) {
                    charset = Charset.forName(charsetName);
                }
            } catch (IllegalCharsetNameException e) {
                Timber.w(e, "Illegal charset name, using UTF-8");
            }
            String body = IOUtils.toString(in, charset);
            String mimeType = MimeUtility.getHeaderParameter(contentType, null);
            if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                body = HtmlConverter.textToHtmlFragment(body);
            }
            String html = sanitize(body);
            out = new FileOutputStream(file);
            out.write(html.getBytes(StandardCharsets.UTF_8));
            return EmailStyleHeuristics.containsImages(html);
        } catch (IOException e) {
            Timber.e(e, "Could not save body to %s", file);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
