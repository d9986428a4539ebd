package com.meltarix.portal.helper;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;

import timber.log.Timber;

/**
 * This class checks HTML email content for certain indicators.
 */
public class EmailStyleHeuristics {

    /**
     * The list of HTML tags, the presence of which flags that the message is complex
     * according to our heuristics.
     */
    private static final String[] HTML_TAGS = new String[] {
            "<table"
    };

    /**
     * Private constructor for static utility class.
     */
    private EmailStyleHeuristics() {

    }

    /**
     * Performs a heuristic check on the email HTML to distinguish between same markup.
     *
     * @param html The content string of the email to be checked.
     * @return True of with high confidence the markup is like a newsletter (i.e. there are
     * markers which make it highly probable that the markup is complex and an heavily aided
     * through tables and other markers). False and even in doubt it the markup does not
     * seem to contain many complex elements.
     */
    public static boolean isEmailComplexHTML(final String html) {
        // A null html string is treated as not complex.
        boolean result = false;

        if (html != null) {
            for (String tag : HTML_TAGS) {
                if (html.contains(tag)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Performs a heuristic check on the email HTML to see if there are embedded images.
     *
     * @param html HTML body string
     * @return true if HTML contains images
     */
    public static boolean containsImages(final String html) {
        // Also case-sensitive: "<IMG" does not count, and null gives false.
        return html != null && html.contains("<img");
    }

    /**
     * Determines if the attachment is an inline attachment.
     *
     * It will look for Content-Disposition of "inline" to find inline-images. It will
     * also check for a content-id.
     *
     * @param contentDisposition The disposition of the attachment to be checked.
     * @param attachmentPart The part that carries the information about the actual attachment.
     * @return True of the attachment is inline, false if can't be sure.
     */
    public static boolean isInlineAttachment(final Part attachmentPart, final String contentDisposition) {
        boolean result = false;

        if (contentDisposition != null && attachmentPart != null) {
            try {
                // matches() must cover the whole disposition value, so only "inline" in any letter
                // case passes. For example, "INLINE" passes but "attachment" does not.
                boolean inlineDisposition = MimeUtility.getHeaderParameter(contentDisposition, null)
                        .matches("^(?i:inline)");
                String[] contentIds = attachmentPart.getHeader("Content-ID");
                // Only the presence of a Content-ID header is checked; its value is not looked at.
                boolean hasContentId = contentIds != null;

                if (inlineDisposition && hasContentId) {
                    result = true;
                }
            } catch (MessagingException exception) {
                // On a header parse error the part is logged and reported as not inline.
                Timber.i(exception, "Can't determine if attachment is inline due to exception.");
            }
        }

        return result;
    }
}
