/*
 * Resolves every external entity to an empty stream, so SAX parsing never loads outside DTD or
 * entity content.
 */
package com.torlelin.image.agent.wp;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class SilentEntityResolver implements EntityResolver {
    SilentEntityResolver(WindowsPhoneDevice device) {}

    @Override
    public final InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
