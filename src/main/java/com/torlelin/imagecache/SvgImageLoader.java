/*
 * Rasterises SVG. The text is loaded into the shared SVGCache universe under a name, and the URI
 * this returns is painted through an SVGIcon onto an ARGB image sized to the icon.
 */
package com.torlelin.imagecache;

import com.torlelin.imagestudio.model.FileUtils;
import com.kitfox.svg.SVGCache;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class SvgImageLoader {

    public static BufferedImage loadSvgFile(File file) throws IOException {
        // Decoded with the platform default charset, and the file name becomes the document name.
        String svgStr = FileUtils.readFile(file, Charset.defaultCharset());
        return parseSvg(svgStr, file.getName());
    }

    public static BufferedImage parseSvg(String inputSvg, @Nullable String name) {
        StringReader reader = new StringReader(inputSvg);
        // A null name is replaced by "svgImage" followed by the current time in milliseconds.
        return renderSvg(SVGCache.getSVGUniverse().loadSVG(reader, name == null ? "svgImage" + System.currentTimeMillis() : name, true));
    }

    public static BufferedImage renderSvg(URI svgUri) {
        SVGIcon icon = new SVGIcon();
        icon.setSvgURI(svgUri);
        // BufferedImage needs both sizes above zero, so an icon reporting zero width or height
        // makes this throw.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.createGraphics(), 0, 0);
        return image;
    }
}
