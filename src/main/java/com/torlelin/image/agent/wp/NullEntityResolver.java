/*
 * Answers every external entity request with an empty input stream, so a SAX parser using it reads
 * no external DTD or entity content.
 */
package com.torlelin.image.agent.wp;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class NullEntityResolver implements EntityResolver {
    NullEntityResolver(WindowsPhoneDevice device) {}

    @Override
    public final InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
