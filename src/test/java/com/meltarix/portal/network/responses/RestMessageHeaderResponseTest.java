/*
 * Checks how Jackson reads RestMessageHeaderResponse from JSON: flags the JSON leaves out come
 * back false, and the mail header's replyTo is read both from an array and from a single string.
 */
package com.meltarix.portal.network.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class RestMessageHeaderResponseTest {

    /** Read the way MailCommunicator reads the header list. */
    private static RestMessageHeaderResponse read(String json) throws IOException {
        // Unknown properties are ignored, so JSON with fields the response class lacks still reads
        // instead of throwing.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, RestMessageHeaderResponse.class);
    }

    @Test
    public void omittedFlagsReadAsFalse() throws Exception {
        RestMessageHeaderResponse header = read("{\"attribute\":{\"spam\":false}}");
        assertFalse(header.isSeen() || header.isForwarded() || header.isReplied() || header.isFlagged());
    }

    @Test
    public void replyToReadsAsArrayOrSingleAddress() throws Exception {
        assertEquals(Arrays.asList("a@example.com", "b@example.com"),
                read("{\"mailHeader\":{\"replyTo\":[\"a@example.com\",\"b@example.com\"]}}").getMailHeader().getReplyTo());
        // A bare string is read as a one-element list.
        assertEquals(Collections.singletonList("a@example.com"),
                read("{\"mailHeader\":{\"replyTo\":\"a@example.com\"}}").getMailHeader().getReplyTo());
    }
}
