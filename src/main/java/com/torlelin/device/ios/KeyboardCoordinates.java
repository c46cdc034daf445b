/*
 * Looks up the on-screen x,y position of a keyboard key in an XML layout document that is parsed
 * once into a lazily created singleton. The document comes from keyboardCoordinate.xml in the
 * current project directory when that file exists, otherwise from the copy bundled on the
 * classpath. findKeyPoint turns the keyboard name, screen size, OS and key into an XPath query
 * over keyboard elements and their key children. It then reads the portrait or landscape attribute
 * of the first match as an "x,y" pair.
 */
package com.torlelin.device.ios;

import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.Project;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyboardCoordinates {
    private static Logger _log = Logger.getLogger(KeyboardCoordinates.class);
    private static KeyboardCoordinates instance = null;

    /**
     * Lazy initialization is synchronized, so concurrent first calls build and parse a single
     * instance.
     */
    public static synchronized KeyboardCoordinates getInstance() {
        if (instance == null) {
            // The instance is stored before the document is parsed, so if parsing throws, later
            // calls return the same instance with a null document and findKeyPoint answers null
            // instead of parsing again.
            instance = new KeyboardCoordinates();
            Project project = AppSettings.getInstance().getProject();
            // A project-level file takes precedence over the bundled resource.
            File customKeyboardFile = new File(project.getDirectory(), "keyboardCoordinate.xml");
            if (customKeyboardFile.exists()) {
                _log.info("Will use user keyboard file");
                InputStream is;
                try {
                    is = new FileInputStream(customKeyboardFile);
                    try {
                        instance.doc = FileUtils.parseXml(is, false);
                    } finally {
                        // The stream is closed even when parsing throws.
                        is.close();
                    }
                } catch (Exception e) {
                    // Checked exceptions from opening or parsing the file leave unwrapped, without
                    // getInstance having to declare them.
                    throw KeyboardCoordinates.<RuntimeException>sneakyThrow(e);
                }

            } else {
                instance.doc =
                    FileUtils.parseXml(KeyboardCoordinates.class.getClassLoader().getResourceAsStream("com/torlelin/device/ios/keyboardCoordinate.xml"), false);
            }
        }
        return instance;
    }

    private KeyboardCoordinates() {

    }

    private Document doc = null;

    /**
     * Given a keyboard name, screen size and get the x,y position of a
     * character in keyboard
     *
     * @param keyboardName - keyboard type. None if unknown
     * @param size         - target screen size
     * @param os           - device os. None if unknown
     * @param key          - the letter which we would like to find coordinate to
     * @param isPortrait   - the orientation
     * @return the xy coordinates of the key
     */
    public final Point findKeyPoint(String keyboardName, Dimension size,
                                    String os, char key, boolean isPortrait) {
        // Without a layout document no position can be found.
        if (doc == null) {
            return null;
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        // values are passed as XPath variables so quotes in them cannot change the expression
        final Map<String, String> variables = new HashMap<String, String>();
        // Name of the child element that holds one key's coordinates.
        String exp = "key";
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        // Each non-null filter adds one predicate, joined with and; with keyboardName, size and os
        // all null the query becomes //keyboard[]/key[@key=$key], which fails to compile and
        // surfaces as the RuntimeException below.
        sb.append("//keyboard[");
        if (keyboardName != null) {
            sb.append("@name=$name");
            variables.put("name", keyboardName);
            first = false;
        }
        if (size != null) {
            if (!first) {
                sb.append(" and ");
            }
            sb.append("@screenSize=$screenSize");
            // The size is written as width x height in portrait and swapped in landscape, so
            // Dimension(768, 1024) gives 768x1024 in portrait and 1024x768 in landscape.
            variables.put("screenSize", Integer.toString((isPortrait) ? size.width : size.height)
                + "x"
                + Integer.toString((isPortrait) ? size.height : size.width));
            first = false;
        }
        if (os != null) {
            if (!first) {
                sb.append(" and ");
            }
            sb.append("@os=$os");
            variables.put("os", os);
        }
        sb.append("]")
        .append("/")
        .append(exp)
        .append("[@key=$key]");
        variables.put("key", String.valueOf(key));

        // Resolves $name, $screenSize, $os and $key from the map; a name never put there resolves
        // to null.
        xpath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                return variables.get(variableName.getLocalPart());
            }
        });

        exp = sb.toString();
        NodeList nodes = null;
        try {
            nodes = (NodeList)xpath.compile(exp).evaluate(doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new RuntimeException(
                "Exception while compiling xpath '" + exp + "'", e);
        }

        if (nodes != null && nodes.getLength() > 0) {
            // When several keyboards match the filters, only the first matching key is used.
            Element el = (Element)nodes.item(0);
            if (isPortrait) {
                // The attribute holds "x,y"; a value without a comma or with non-numeric parts
                // throws instead of returning null.
                return new Point(
                    Integer.parseInt(el.getAttribute("portrait")
                                     .split(",")[0]),
                    Integer.parseInt(el.getAttribute("portrait")
                                     .split(",")[1]));
            } else {
                return new Point(
                    Integer.parseInt(el.getAttribute("landscape")
                                     .split(",")[0]),
                    Integer.parseInt(el.getAttribute("landscape")
                                     .split(",")[1]));
            }
        }

        // No matching key gives null.
        return null;
    }

    public static void main(String... args) {
        // Prints the portrait position of 'a' on the alpha keyboard at 768x1024, with no OS
        // filter.
        System.out.println(getInstance().findKeyPoint("alpha", new Dimension(768, 1024), null, 'a', true));
    }

    /**
     * Rethrows the given exception without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is thrown as is; the throw
        // written at the call site only ends the statement for flow analysis and is never reached.
        throw (T) thrown;
    }
}
