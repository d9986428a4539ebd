package com.meltarix.portal.android.lib.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class JacksonUtils {

	private JacksonUtils() {
	}

	/**
	 * Returns null instead of failing when the stream holds no JSON token at all, for example an
	 * empty body. Any other input is read by the mapper with jType.
	 */
	public static <T> T readValueOrNull(final ObjectMapper objectMapper, final InputStream in, final JavaType jType)
	        throws IOException {
		JsonParser parser = null;
		try {
			// Read a little bit into the stream to see if it's empty.
			final JsonFactory factory = objectMapper.reader(jType).getFactory();
			parser = factory.createParser(in);
			// A new parser has no current token until nextToken is called.
			if (!parser.hasCurrentToken()) {
				parser.nextToken();
			}
			// check first token for null
			if (!parser.hasCurrentToken()) {
				return null;
			} else {
				// Parser has tokens, so we actually delegate to the real object mapper here.
				return objectMapper.readValue(parser, jType);
			}
		} finally {
			// With Jackson's default settings, closing the parser also closes the input stream.
			Io.closeQuietly(parser);
		}
	}

}
