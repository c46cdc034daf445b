/*
 * Evaluates the filter typed in the dialog and marks the matching view nodes in the dump tree. The
 * text is turned into an XPath by query type, then narrowed by attributes unless hidden elements
 * are shown. The matches, or the exception they raised, are cached in dialog.propertyValues under
 * that XPath. The matches are stored in dialog.filteredElements, the editor text is colored black
 * on a usable result or red otherwise, and the screen panel is repainted at the end in every case.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.image.xpath.XPathBuilder;
import com.torlelin.License.ImageStudioHelpers;

import java.awt.Color;
import java.util.Objects;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

class FilterApplyTask implements Runnable {
    
    final String filterText;
    final int length;
    final PropertiesDialog dialog;
    
    FilterApplyTask(PropertiesDialog dialog, String filterText, int length) {
        this.dialog = dialog;
        this.filterText = filterText;
        this.length = length;
    }
    
    @Override
    public void run() {
        String effectiveXPath = filterText;
        
        try {
            // Text and Regex wrap the input in a predicate that selects any element with an
            // attribute value containing, or matching, the text, with generateConcatForXPath
            // building the string argument; any other type uses the text as a raw XPath.
            switch ((QueryType) dialog.typeComboBox.getSelectedItem()) {
                case Text: {
                    effectiveXPath = "//*[@*[contains(.," + ImageStudioHelpers.generateConcatForXPath(effectiveXPath) + ")]]";
                    break;
                }
                case Regex:
                    effectiveXPath = "//*[@*[cmd:matches(.," + ImageStudioHelpers.generateConcatForXPath(effectiveXPath) + ")]]";
                    break;
                default:
                    break;
            }
            
            // An empty filter selects every element.
            if (effectiveXPath == null || effectiveXPath.isEmpty()) {
                effectiveXPath = "//*";
            }
            
            // An XPath that ends with a slash is left unchanged.
            if (!dialog.showHiddenCheckBox.isSelected() && !effectiveXPath.endsWith("/")) {
                effectiveXPath = XPathBuilder.addAttributes(effectiveXPath, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES);
            }
            
            // The history holds either the matched elements or the exception of an earlier evaluation
            Object cached = dialog.propertyValues.get(effectiveXPath);
            // On a cache miss the XPath is evaluated against the dump root and the result stored,
            // so the same filter entered again is not evaluated again.
            if (cached == null) {
                dialog.filteredElements = ElementLocator.getInstance().findElements(
                    effectiveXPath, 
                    dialog.dump.getRoot(), 
                    false, 
                    !AgentFlags.uftAddon
                );
                dialog.propertyValues.put(effectiveXPath, dialog.filteredElements);
            } else if (cached instanceof ViewNode[]) {
                dialog.filteredElements = (ViewNode[]) cached;
            } else if (cached instanceof Exception) {
                dialog.filteredElements = null;
                // A cached failure is rethrown, so the same error handling runs without evaluating
                // the XPath again.
                throw (Exception) cached;
            }
            
            // The tree-wide mark is reset to false first. For a usable result it is set back to
            // true and each match is then set to false, unless Show Hidden is ticked.
            SimpleDumpNode.markTree(dialog.dump.getRoot(), false);
            
            // The result counts as usable when it is non-null and is either empty or starts with a
            // non-null entry.
            if (dialog.filteredElements != null && (dialog.filteredElements.length <= 0 || dialog.filteredElements[0] != null)) {
                SimpleDumpNode.markTree(dialog.dump.getRoot(), true);
                
                for (ViewNode element : dialog.filteredElements) {
                    element.setWeb(false);
                    
                    if (!dialog.showHiddenCheckBox.isSelected()) {
                        SimpleDumpNode.markNode(element, false);
                    }
                }
                
                this.applyColor(Color.BLACK);
                dialog.statusLabel.setText(" ");
            } else {
                this.applyColor(Color.RED);
                dialog.statusLabel.setText(" ");
            }
            
            dialog.refreshLater(null);
            
        } catch (InternalException ie) {
            // The failure is cached under this XPath, so the same input fails the same way next
            // time.
            dialog.propertyValues.put(effectiveXPath, ie);
            
            // Only user input errors turn the text red, and the status message is set only when
            // the cause's class name contains xpath.
            if (Objects.equals(ie.getCauseId(), "USER_INPUT_ERROR")) {
                this.applyColor(Color.RED);
                
                String errorSimpleName = ie.getCause().getClass().getSimpleName().toLowerCase();
                if (errorSimpleName.contains("xpath")) {
                    String errorMessage = null;
                    Throwable cause = ie.getCause();
                    
                    // Take the first message found in the cause chain
                    int depth = 0;
                    // Follows at most ten links of the cause chain and stops at the first non-null
                    // message, so a cause without a message that wraps one with a message shows
                    // the inner message.
                    while (depth < 10 && cause != null && (errorMessage = cause.getMessage()) == null) {
                        cause = cause.getCause();
                        ++depth;
                    }
                    
                    // The TransformerException class prefix is stripped from the message that is
                    // shown.
                    dialog.statusLabel.setText(errorMessage == null ? " " : errorMessage.replaceFirst("javax.xml.transform.TransformerException: ", ""));
                }
            } else {
                dialog._log.trace(ie);
            }
        } catch (Exception ex) {
            dialog.propertyValues.put(effectiveXPath, ex);
            dialog._log.trace(ex);
        }
        
        // Runs after success and after either caught exception.
        dialog.repaintPanelScreen();
    }
    
    private void applyColor(Color color) {
        StyledDocument doc = dialog.xpathField.getStyledDocument();
        AttributeSet attrs = StyleContext.getDefaultStyleContext()
                                         .addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        // Colors only the first length characters, where length is the value captured when the
        // task was created; the true flag replaces the existing attributes instead of merging with
        // them.
        doc.setCharacterAttributes(0, length, attrs, true);
    }
}
