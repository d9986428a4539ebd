/*
 * Turns a RestMessageHeaderResponse into display values for a message's sender, recipients,
 * subject, date, security ids and attributes. Each extract method reads the header, security or
 * attribute part on every call and returns a default when that part is null: the no-sender string
 * for sender and from, "" for reply-to, recipients and subject, null for security and PGP values,
 * 0 for the date and false for the HTML flag. Sender and from share getSenderAddress, and the
 * three recipient fields share getStringifiedRecipients.
 */
package com.meltarix.portal.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.melletix.k9.R;
import com.melletix.k9.mail.Address;
import com.meltarix.portal.network.responses.RestMessageHeaderResponse;

import java.util.List;

public class MessageDataExtractor {

    private final Context context;
    private final RestMessageHeaderResponse message;


    public MessageDataExtractor(Context context, RestMessageHeaderResponse message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Starts from the no-sender text and replaces it only when the header has a non-empty from
     * value; this uses the friendly form, while extractFrom uses the full toString.
     */
    public String extractSender() {
        String sender = context.getString(R.string.general_no_sender);
        Address addr = getSenderAddress();
        if (addr != null) {
            sender = addr.toFriendly().toString();
        }
        return sender;
    }

    public String extractFrom() {
        String from = context.getString(R.string.general_no_sender);
        Address addr = getSenderAddress();
        if (addr != null) {
            from = addr.toString();
        }
        return from;
    }

    public String extractReplyTo() {
        String rv = "";
        // Only the first reply-to entry is used; a missing or empty list gives "".
        if (message.getMailHeader() != null && message.getMailHeader().getReplyTo() != null && message.getMailHeader().getReplyTo().size() > 0) {
            rv = new Address(message.getMailHeader().getReplyTo().get(0)).toString();
        }
        return rv;
    }

    public String extractTo() {
        return message.getMailHeader() != null ? getStringifiedRecipients(message.getMailHeader().getTo()) : "";
    }

    public String extractCc() {
        return message.getMailHeader() != null ? getStringifiedRecipients(message.getMailHeader().getCc()) : "";
    }

    public String extractBcc() {
        return message.getMailHeader() != null ? getStringifiedRecipients(message.getMailHeader().getBcc()) : "";
    }

    public String extractSubject() {
        String rv = "";
        if (message.getMailHeader() != null && message.getMailHeader().getSubject() != null) {
            rv = message.getMailHeader().getSubject();
        }
        return rv;
    }

    public String extractTrustedLogoId() {
        return message.getSecurity() != null ? message.getSecurity().getLogoId() : null;
    }

    public String extractTrustedCheckId() {
        return message.getSecurity() != null ? message.getSecurity().getCheckId() : null;
    }

    public String extractTrustedSenderInboxMailSealURI() {
        return message.getSecurity() != null ? message.getSecurity().getTrustedSenderInboxMailSealURI() : null;
    }

    public long extractSentDate() {
        // getDate is boxed, so the null check keeps unboxing from throwing; a missing header or
        // date gives 0.
        return message.getMailHeader() != null && message.getMailHeader().getDate() != null ? message.getMailHeader().getDate() : 0L;
    }

    public String extractPgpType() {
        String rv = null;
        if (message.getAttribute() != null && message.getAttribute().getPgpType() != null) {
            rv = message.getAttribute().getPgpType().getValue();
        }
        return rv;
    }

    public boolean extractHasHtmlPart() {
        // getHasHtmlDisplayPart is boxed; a null value counts as false instead of throwing on
        // unboxing.
        return message.getAttribute() != null && message.getAttribute().getHasHtmlDisplayPart() != null && message.getAttribute().getHasHtmlDisplayPart();
    }

    /**
     * Each entry is parsed into its own Address and the array is joined by Address.toString; a
     * null or empty list gives "".
     */
    private String getStringifiedRecipients(List<String> recipients) {
        String rv = "";
        if (recipients != null) {
            final Address[] addresses = new Address[recipients.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = new Address(recipients.get(i));
            }
            if (addresses.length > 0) {
                rv = Address.toString(addresses);
            }
        }
        return rv;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both make the sender address null.
     */
    private Address getSenderAddress() {
        Address addr = null;
        if (message.getMailHeader() != null && !TextUtils.isEmpty(message.getMailHeader().getFrom())) {
            addr = new Address(message.getMailHeader().getFrom());
        }
        return addr;
    }
}
