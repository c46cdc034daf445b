/*
 * Turns the query text into an XPath for the chosen query type and evaluates it against the
 * snapshot root. The outcome, either the matched nodes or the exception, is cached per XPath in
 * dialog.propertyValues. Matched nodes are then marked in the tree, the XPath field is recolored,
 * and a navigation refresh is scheduled. A user-input error shows red text and the first message
 * found in its cause chain. Other errors are logged, and the screen panel is repainted in every
 * case.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import imagestudio.ImageStudioApp;

import java.awt.Color;
import java.util.Objects;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

final class ElementSearchTask implements Runnable {

    private String queryText;
    /**
     * Number of leading characters of the XPath field that setTextColor recolors.
     */
    private int length;
    private PropertiesDialog dialog;

    ElementSearchTask(PropertiesDialog dialog, final String queryText, final int length) {
        this.dialog = dialog;
        this.queryText = queryText;
        this.length = length;
    }

    @Override
    public final void run() {
        String xpath = queryText;
        try {
            switch ((QueryType) dialog.typeComboBox.getSelectedItem()) {
                case Text:
                    xpath = new StringBuilder("//*[@*[contains(.,").append(ImageStudioHelpers.generateConcatForXPath(xpath)).append(")]]").toString();
                    break;
                case Regex:
                    xpath = new StringBuilder("//*[@*[cmd:matches(.,").append(ImageStudioHelpers.generateConcatForXPath(xpath)).append(")]]").toString();
                    break;
            }

            // An empty query falls back to matching every element.
            if (xpath == null || xpath.isEmpty()) {
                xpath = "//*[true()]";
            }

            if (!dialog.showHiddenCheckBox.isSelected()) {
                xpath = new StringBuilder("//*[(").append(
                        xpath.substring(4, xpath.length() - 1)).append(") and @top='true']").toString();
            }

            // The cache holds either the UiNode[] result or the exception from that XPath. A
            // repeated query reuses the result or rethrows the stored exception without evaluating
            // again.
            Object obj;
            if ((obj = dialog.propertyValues.get(xpath)) == null) {
                dialog.cachedElements = XPathUtils.selectElements(xpath, dialog.snapshot.getRoot(), false, !ImageStudioApp.debugMode);
                dialog.propertyValues.put(xpath, dialog.cachedElements);
            } else if (obj instanceof UiNode[]) {
                dialog.cachedElements = (UiNode[]) obj;
            } else if (obj instanceof Exception) {
                dialog.cachedElements = null;
                throw (Exception) obj;
            }

            DeviceUiNode.setHiddenRecursive(dialog.snapshot.getRoot(), false);

            // A result is used when it is non-null and either empty or starts with a non-null
            // node. An empty array also takes this branch: the loop does nothing and the text
            // turns black. A null result or a null first entry turns the text red.
            if (dialog.cachedElements != null && (dialog.cachedElements.length <= 0 || dialog.cachedElements[0] != null)) {
                DeviceUiNode.setHiddenRecursive(dialog.snapshot.getRoot(), true);
                for (final UiNode node : dialog.cachedElements) {
                    node.setExpanded(false);
                    if (!dialog.showHiddenCheckBox.isSelected()) {
                        DeviceUiNode.hideSubtree(node, false);
                    }
                }
                setTextColor(Color.BLACK);
                dialog.statusLabel.setText(" ");
            } else {
                setTextColor(Color.RED);
                dialog.statusLabel.setText(" ");
            }
            dialog.refreshLater(null);
        } catch (final InternalException ex) {
            dialog.propertyValues.put(xpath, ex);
            if (Objects.equals(ex.getCauseId(), InternalException.USER_INPUT_ERROR)) {
                setTextColor(Color.RED);
                if (ex.getCause().getClass().getSimpleName().toLowerCase().contains("xpath")) {
                    String message = null;
                    Throwable cause = ex.getCause();
                    // Walks at most 10 levels of the cause chain, starting at the direct cause,
                    // and keeps the first non-null message. The transformer exception prefix is
                    // removed once from the front.
                    for (int i = 0; i < 10 && cause != null; i++, cause = cause.getCause()) {
                        if ((message = cause.getMessage()) != null) {
                            break;
                        }
                    }
                    dialog.statusLabel.setText(message == null ? " " : message.replaceFirst("javax.xml.transform.TransformerException: ", ""));
                }
            } else {
                dialog._log.error(ex);
            }
        } catch (final Exception ex) {
            dialog.propertyValues.put(xpath, ex);
            dialog._log.error(ex);
        }
        // Reached after success and after both catches, so the screen always reflects the latest
        // marking.
        ScreenImagePanel panel;
        if ((panel = dialog.device.getAndroidScreen()) != null) {
            panel.repaint();
        }
    }

    /**
     * Replaces, rather than merges, the character attributes of the first length characters with
     * only the given foreground color.
     */
    private void setTextColor(final Color color) {
        final StyleContext sc = StyleContext.getDefaultStyleContext();
        final AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        dialog.xpathField.getStyledDocument().setCharacterAttributes(0, length, aset, true);
    }
}
