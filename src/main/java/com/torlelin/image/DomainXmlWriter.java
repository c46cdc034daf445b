/*
 * Saves a Domain as XML. It can first copy the existing file to a .bkp sibling, then builds a DOM
 * whose domain root holds the window settings, name and fixed flag. Inline entries write
 * themselves through writeXml, and other entries become include elements with workspace-relative
 * paths. The result is written as indented UTF-8 over the domain's file. For a renamed domain the
 * new name is applied before writing; afterwards the old file is deleted and the zone editor gets
 * the new name. The method is synchronized, so saves run one at a time.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.editor.ZoneEditor;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomainXmlWriter {

    /**
     * Serializes the specified domain to its xml file.
     *
     * @param d the domain
     */
    public static synchronized void write(Domain d) {
        // A failed backup is only printed, so the save goes ahead without a copy; for example
        // "login.xml" is copied to "login.xml.bkp" in the same folder.
        if (d.isBackupEnabled()) {

            if (d.getFile() != null && d.getFile().exists()) {
                try {
                    FileUtils.copyFile(d.getFile(),
                            new File(d.getFile().getParentFile(), d.getFile().getName() + ".bkp"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Captured first because the rename step clears the old name, and both values are needed
        // after the write to delete the old file and update the zone editor.
        File oldXml = d.getFile();
        String oldName = d.getOldName();
        if (d.isRenamed()) {
            d.setOldName(null);
            d.setDomainName(d.getDomainName(), true, true);
        }
        try {
            DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
            DocumentBuilder build = dFact.newDocumentBuilder();
            Document doc = build.newDocument();
            Element root = doc.createElement("domain");
            doc.appendChild(root);
            root.setAttribute("fullWindow", Boolean.toString(d.isFullWindow()));
            // Bounds are written as synchOffsetX, synchOffsetY, width and height only when
            // fullWindow is false.
            if (!d.isFullWindow()) {
                root.setAttribute("synchOffsetX", Integer.toString(d.getBounds().x));
                root.setAttribute("synchOffsetY", Integer.toString(d.getBounds().y));
                root.setAttribute("width", Integer.toString(d.getBounds().width));
                root.setAttribute("height", Integer.toString(d.getBounds().height));
            }
            if (d.getDomainName() != null) {
                root.setAttribute("name", d.getDomainName());
            }
            root.setAttribute("fixed", Boolean.toString(d.isFixed()));
            for (DomainEntry dEntry : d.getEntries()) {
                if (dEntry instanceof InlineDomain) {
                    InlineDomain inline = (InlineDomain) dEntry;

                    inline.writeXml(root, doc, d.getFile().getParentFile());
                } else {
                    // Non-inline entries are cast to Domain and stored only as a reference by
                    // relative path, not serialized here.
                    Element include = doc.createElement("include");
                    include.setAttribute("file", DeviceSelection.getInstance().getWorkspace().toRelativePath(((Domain) dEntry).getFile()));
                    root.appendChild(include);
                }
            }

            DOMSource domsrc = new DOMSource(doc);
            try (OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(d.getFile()), "UTF-8")) {
                StreamResult result = new StreamResult(fos);
                TransformerFactory transFact = TransformerFactory.newInstance();
                Transformer trans = transFact.newTransformer();
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                trans.transform(domsrc, result);
            }
            // Marked clean only after the transform succeeds; any failure becomes a
            // RuntimeException, and the rename clean-up below is then skipped.
            d.setDirty(false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (d.isRenamed()) {
            // The old file is deleted only after the write has finished without an exception.
            oldXml.delete();
            d.setRenamed(false);
            ZoneEditor.getInstance().updateZoneName(oldName,d.getDomainName());
        }
    }
}
