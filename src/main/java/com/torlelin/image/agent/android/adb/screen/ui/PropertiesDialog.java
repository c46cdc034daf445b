/*
 * Shows a UI element hierarchy as a tree, the selected element's properties as a name/value table,
 * and an XPath field that searches or marks the hierarchy, all in a non-modal dialog. One
 * constructor works on an ElementTree snapshot of UiNode elements. The other takes a NodeTree dump
 * of ViewNode nodes: it reuses the first with a null snapshot, then rebuilds the tree and rewires
 * the show-hidden check box, and from then on the non-null dump field decides which branch
 * refreshLater and applyXPathFilter take. Selection callbacks set selectedElement or selectedNode,
 * refresh the table and select the matching tree row with suppressSelection raised. The
 * ElementSendText, ElementListSelect and VerifyElementFound listeners build locators through
 * getXPath or getXPathWithoutIframe and call ensureScriptStarted before appending a step to the
 * shared ScenarioUpdater.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.HybridWebElement;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ProjectProvider;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.SelectionListener;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.image.xpath.NodeTree;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.ExtractObjectsDialog;
import com.torlelin.config.AgentFlags;
import imagestudio.TextComponentSupport;
import imagestudio.actions.IconLoader;
import imagestudio.app.widget.infra.StyledTable;
import imagestudio.lnf.ThemeColors;
import imagestudio.model.AppSettings;
import imagestudio.model.DomainTableModel;
import imagestudio.model.ObjectRepository;
import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import org.apache.log4j.Logger;

/**
 * Implements two selection callback sets. onSelectionChanged and onAttached carry UiNode elements
 * of a snapshot, while setSelectedNode and modelUpdated carry ViewNode nodes of a dump. Both sets
 * drive the same JTree, whose tree nodes hold the element or node as their user object.
 */
public class PropertiesDialog extends BaseDialog implements SelectionListener, com.torlelin.image.xpath.SelectionListener {
    static final Logger _log = Logger.getLogger(PropertiesDialog.class);

    /**
     * Chosen once when the class loads, so a later change to AgentFlags.uftAddon does
     * not affect dialogs built afterwards. It yields "xpath:=" or "xpath=" as the prefix.
     */
    public static final String xpathAssignOperator = AgentFlags.uftAddon ? ":=" : "=";
    /**
     * Base title. onSelectionChanged appends " - Native", " - Web" or " - Native
     * (non-instrumented)" depending on the selected element.
     */
    private static String dialogTitle = "Object Properties Spy";
    /**
     * Holds the Copy, Copy XPath and Add to Filter items and the Add command submenu, all added in
     * the constructor.
     */
    final JPopupMenu popupMenu = new JPopupMenu();
    JTable table;
    private JLabel hierarchyLabel;
    /**
     * restoreAndClose makes each non-null entry visible again before the dialog is disposed.
     */
    ArrayList<UiNode> highlightedElements;
    JTree tree;
    private JButton closeButton;
    JCheckBox showHiddenCheckBox;
    private JButton aboutXPathButton;
    ProjectProvider imageContext;
    UndoableTextPane xpathField = new PlaceholderTextField(this);
    JLabel matchCountLabel = new JLabel("- / -");
    JTextField filterField = new IndexField(this, "");
    JButton previousButton = new PreviousButton(this, "<");
    JButton nextButton = new NextButton(this, ">");
    /**
     * Elements from the last search. When set, extractSelectedObjects uses these instead of
     * running its own query, and an empty XPath field in applyXPathFilter resets this to null.
     */
    UiNode[] cachedElements = null;
    int spareCounter;
    JComboBox<QueryType> typeComboBox;
    JLabel statusLabel;
    /**
     * Starts at the snapshot root and is replaced by onSelectionChanged. The Add command listeners
     * read its attributes and its encoded flag.
     */
    UiNode selectedElement;
    /**
     * Null in a dialog opened on a NodeTree, because that constructor passes a null ElementTree.
     */
    ElementTree snapshot;
    AbstractDevice device;
    JMenu addCommandMenu;
    JMenuItem copyMenuItem;
    JMenuItem copyXPathMenuItem;
    JMenuItem addToFilterMenuItem;
    /**
     * Raised only while onSelectionChanged or setSelectedNode select a tree row themselves. Code
     * reading it can then tell that selection apart from one the user made in the tree.
     */
    boolean suppressSelection;
    Map<String, Object> propertyValues;
    /** The conditions ("name=value") that a filter XPath gets while hidden elements are not shown. */
    public static final String[] SIMPLE_VIEW_XPATH_ATTRIBUTES = {"top=true"};
    /** The view hierarchy dump of a dialog opened on a NodeTree, else null. */
    NodeTree dump;
    /** The filter's matches in the dump. */
    ViewNode[] filteredElements = null;
    /** The dump node whose properties the table shows. */
    ViewNode selectedNode;
    /** Dump nodes hidden through the tree's "Ignore" item; closing shows them again. */
    final ArrayList<ViewNode> ignoredElements = new ArrayList<ViewNode>();

    public PropertiesDialog(Frame owner, ElementTree snapshot, AbstractDevice device,
                            ProjectProvider imageContext) {
        super(owner, false /* non-modal */);
        // Queued with invokeLater, so the task runs later on the event thread; if the constructor
        // itself runs on that thread, the fields below exist by then. dump is still null at this
        // point even for the NodeTree constructor, so this call always queues a
        // ResultNavigationUpdater.
        refreshLater(null);
        typeComboBox = new QueryTypeComboBox(this, QueryType.values());
        statusLabel = new EllipsisLabel(this, " ");
        selectedElement = null;
        this.snapshot = null;
        suppressSelection = false;
        propertyValues = new HashMap<String, Object>();
        this.imageContext = imageContext;
        setTitle(dialogTitle);
        this.device = device;
        this.snapshot = snapshot;
        // Must be set before createTree, which builds the tree from selectedElement. With a null
        // snapshot, the tree's root node holds null.
        if (snapshot != null) {
            selectedElement = snapshot.getRoot();
        }

        setTitle(dialogTitle);
        table = new StyledTable();
        table.getTableHeader().setBackground(background);
        table.setBackground(background);
        table.setModel(new PropertiesTableModel(this));
        TableColumnModel columnModel = table.getColumnModel();
        // Column 0 holds property names and is fixed at 120 pixels, leaving the rest of the width
        // to the values in column 1. getXPath reads the names and values from these two columns.
        columnModel.getColumn(0).setPreferredWidth(120);
        columnModel.getColumn(0).setMaxWidth(120);
        columnModel.getColumn(0).setResizable(false);
        table.setFillsViewportHeight(true);
        table.setDefaultRenderer(Object.class, StyledTable.defaultRenderer);
        highlightedElements = new ArrayList<UiNode>();

        hierarchyLabel = new JLabel("Hierarchy");
        createTree();
        copyMenuItem = new JMenuItem("Copy");
        copyMenuItem.addActionListener(new CopyPropertyListener(this));
        popupMenu.add(copyMenuItem);

        copyXPathMenuItem = new JMenuItem("Copy XPath");
        copyXPathMenuItem.addActionListener(new CopyTextListener(this));
        popupMenu.add(copyXPathMenuItem);

        addToFilterMenuItem = new JMenuItem("Add to Filter");
        addToFilterMenuItem.addActionListener(new CopyXPathListener(this));
        popupMenu.add(addToFilterMenuItem);

        // The ElementSendText, ElementListSelect and VerifyElementFound items below each append
        // one script step, built from the selected table rows.
        addCommandMenu = new JMenu("Add command");
        popupMenu.add(addCommandMenu);

        JMenuItem clickItem = new JMenuItem("Click");
        clickItem.addActionListener(new RecordNativeStepListener(this));
        addCommandMenu.add(clickItem);
        JMenuItem waitForElementItem = new JMenuItem("WaitForElement");
        waitForElementItem.addActionListener(new RecordWaitStepListener(this));
        addCommandMenu.add(waitForElementItem);

        JMenuItem verifyElementFoundItem = new JMenuItem("VerifyElementFound");
        verifyElementFoundItem.addActionListener(new VerifyElementFoundListener(this));
        addCommandMenu.add(verifyElementFoundItem);

        JMenuItem elementSendTextItem = new JMenuItem("ElementSendText");
        elementSendTextItem.addActionListener(new ElementSendTextListener(this));
        addCommandMenu.add(elementSendTextItem);

        JMenuItem elementListSelectItem = new JMenuItem("ElementListSelect");
        elementListSelectItem.addActionListener(new ElementListSelectListener(this));
        addCommandMenu.add(elementListSelectItem);

        aboutXPathButton = new JButton();
        aboutXPathButton.setIcon(IconLoader.loadIcon("/imagestudio/resources/AboutAction"));
        aboutXPathButton.setToolTipText("About XPath");
        closeButton = new JButton("Close");
        showHiddenCheckBox = new JCheckBox("Show hidden");
        showHiddenCheckBox.setSelected(true);
        showHiddenCheckBox.setForeground(Color.BLACK);

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBorder(contentBorder);
        contentPane.setLayout(new BorderLayout());
        // One growing column. Row 1 holds the split pane and grows with the dialog; row 3, below
        // an unrelated gap, holds the search panel.
        JPanel mainPanel = new JPanel(new FormLayout("default:grow", "fill:default:grow, $ugap, default"));
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setName("objectSpySplit");
        splitPane.setContinuousLayout(true);
        JPanel propertiesPanel = new JPanel(new BorderLayout(0, 0));
        propertiesPanel.setBorder(panelBorder);
        propertiesPanel.setBackground(background);
        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setPreferredSize(new Dimension(450, 120));
        tableScrollPane.setOpaque(false);
        tableScrollPane.setBorder(noBorder);
        tableScrollPane.setViewportBorder(noBorder);
        propertiesPanel.add(tableScrollPane, BorderLayout.CENTER);
        splitPane.add(propertiesPanel, JSplitPane.TOP);
        // Row 2 carries the Hierarchy label in column 2. Row 4 grows and holds the tree across all
        // five columns, so the tree starts at the panel's left edge while the label sits 7px in.
        FormLayout hierarchyLayout = new FormLayout("7px, default, $lcgap, default:grow, $ugap",
                "$lcgap, default, $lcgap, fill:default:grow");
        JPanel hierarchyPanel = new JPanel(hierarchyLayout);
        hierarchyPanel.setBorder(panelBorder);
        hierarchyPanel.setBackground(background);
        hierarchyPanel.add(hierarchyLabel, CC.xy(2, 2));
        JScrollPane treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setPreferredSize(new Dimension(450, 150));
        treeScrollPane.setBorder(new MatteBorder(1, 0, 0, 0, ThemeColors.getInstance().lineColor));
        treeScrollPane.setViewportBorder(noBorder);
        hierarchyPanel.add(treeScrollPane, CC.xywh(1, 4, 5, 1));
        splitPane.add(hierarchyPanel, JSplitPane.BOTTOM);
        mainPanel.add(splitPane, CC.xy(1, 1));

        // Row 1 holds the type combo and the show-hidden box, then a growing gap, then the filter
        // field, match count and previous/next buttons at the right. Row 3 is the 24dlu XPath
        // field and row 5 the status label, and both span all eleven columns.
        FormLayout searchLayout = new FormLayout(
                "default, $ugap, default, 7px:grow, 'WWWW', $lcgap, 'WWWW', $ugap, 12dlu, $lcgap, 12dlu",
                "default, $rgap, fill:24dlu, $nlgap, 9dlu");
        JPanel searchPanel = new JPanel(searchLayout);
        searchPanel.add(typeComboBox, CC.xy(1, 1));
        searchPanel.add(showHiddenCheckBox, CC.xy(3, 1));
        filterField.setHorizontalAlignment(JTextField.RIGHT);
        searchPanel.add(filterField, CC.xy(5, 1));
        matchCountLabel.setHorizontalTextPosition(JLabel.LEFT);
        searchPanel.add(matchCountLabel, CC.xy(7, 1));
        searchPanel.add(previousButton, CC.xy(9, 1));
        searchPanel.add(nextButton, CC.xy(11, 1));
        searchPanel.add(xpathField, CC.xywh(1, 3, 11, 1));
        searchPanel.add(statusLabel, CC.xywh(1, 5, 11, 1));
        mainPanel.add(searchPanel, CC.xy(1, 3));
        contentPane.add(mainPanel, BorderLayout.CENTER);

        FormLayout buttonLayout = new FormLayout("default, 7dlu:grow, $button", "pref");
        JPanel buttonPanel = new JPanel(buttonLayout);
        buttonPanel.setBorder(buttonBarBorder);
        buttonPanel.add(aboutXPathButton, CC.xy(1, 1));
        buttonPanel.add(closeButton, CC.xy(3, 1));
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the dialog from the preferred sizes set above. setVisible later takes the size at
        // showing time as the minimum.
        pack();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.autoCenter = false;
        TablePopupListener tableMouseListener = new TablePopupListener(this);
        table.addMouseListener(tableMouseListener);
        // registers itself on the table
        new CopyKeyAction(table);
        // setVisible's selectInitialNode also changes this tree's selection, so this handler runs
        // when the dialog is shown as well as on clicks.
        tree.addTreeSelectionListener(new TreeSelectionHandler(this));
        ImageIcon containerIcon = IconLoader.loadIcon("/imagestudio/resources/ico_container_02");
        ImageIcon unknownIcon = IconLoader.loadIcon("/imagestudio/resources/ico_unknown_1");
        ImageIcon labelIcon = IconLoader.loadIcon("/imagestudio/resources/ico_-label_02");
        ImageIcon buttonIcon = IconLoader.loadIcon("/imagestudio/resources/ico_button_01");
        ImageIcon textFieldIcon = IconLoader.loadIcon("/imagestudio/resources/ico_textfield02");
        ImageIcon imageIcon = IconLoader.loadIcon("/imagestudio/resources/ico_image");
        ImageIcon webViewIcon = IconLoader.loadIcon("/imagestudio/resources/ico_webview");
        ImageIcon switchIcon = IconLoader.loadIcon("/imagestudio/resources/ico_switch");
        ImageIcon linkButtonIcon = IconLoader.loadIcon("/imagestudio/resources/ico_linkbutton");
        ImageIcon sliderIcon = IconLoader.loadIcon("/imagestudio/resources/ico_slider");
        ImageIcon tableIcon = IconLoader.loadIcon("/imagestudio/resources/table");
        tree.setCellRenderer(new NodeIconRenderer(this, unknownIcon, containerIcon, labelIcon, buttonIcon,
                textFieldIcon, imageIcon, webViewIcon, switchIcon, sliderIcon, tableIcon, linkButtonIcon));
        closeButton.addActionListener(new ReloadActionListener(this));
        showHiddenCheckBox.addActionListener(new HighlightToggleListener(this));
        ((AbstractDocument) xpathField.getDocument()).setDocumentFilter(new NewlineEscapeFilter(this));
        xpathField.getDocument().addDocumentListener(new ContentChangeListener(this));
        TextComponentSupport.install(new JTextComponent[]{xpathField});
        aboutXPathButton.addMouseListener(new HelpMouseListener(this));
        setIconImage(IconLoader.loadIcon("/imagestudio/resources/ico_spy").getImage());
    }

    /**
     * Spy dialog over a view hierarchy dump: the tree holds the dump's nodes, the table the
     * selected node's properties, and the filter marks its matches in the dump.
     */
    public PropertiesDialog(Frame owner, NodeTree dump, AbstractDevice device, ProjectProvider imageContext) {
        // The cast picks the ElementTree constructor, since a bare null would match both
        // overloads. That constructor builds the whole UI with an empty tree before the dump is
        // known.
        this(owner, (ElementTree) null, device, imageContext);
        this.dump = dump;
        // Replaces the HighlightToggleListener added by the other constructor with
        // ShowHiddenListener, so the snapshot's handler never runs for the check box.
        for (ActionListener listener : showHiddenCheckBox.getActionListeners()) {
            if (listener instanceof HighlightToggleListener) {
                showHiddenCheckBox.removeActionListener(listener);
            }
        }
        showHiddenCheckBox.addActionListener(new ShowHiddenListener(this));
        ((AbstractDocument) filterField.getDocument()).setDocumentFilter(new IndexFieldFilter((IndexField) filterField));
        if (dump != null) {
            selectedNode = dump.getRoot();
            // Reuses the root tree node that createTree made, whose user object is still null, and
            // fills it from the dump. A new model is set because the old one was never told about
            // the change.
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            populateTree(selectedNode, rootNode);
            tree.setModel(new DefaultTreeModel(rootNode));
            if (selectedNode != null) {
                tree.setRootVisible(!selectedNode.isIgnored());
            }
            // getRowCount is read again on every pass, so rows added by expanding a node are
            // expanded in turn, and the whole dump ends up open.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
    }

    /**
     * We override it to update the size requirements
     */
    @Override
    public void setVisible(boolean status) {
        super.setVisible(status);
        // now the dialog knows its real size -> lock the minimum here
        setMinimumSize(getSize());
        // Runs on every call, including setVisible(false). It selects the tree root, then tells
        // the table its data changed.
        selectInitialNode();
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
    }

    /**
     * Selects the root tree node, whatever it holds. A changed selection fires the tree's
     * selection listeners just as a click would.
     */
    private void selectInitialNode() {
        DefaultMutableTreeNode selectPathFor = (DefaultMutableTreeNode) tree.getModel().getRoot();
        TreePath treePath = new TreePath(selectPathFor.getPath());
        tree.setSelectionPath(treePath);
        tree.scrollPathToVisible(treePath);
    }

    /**
     * Rebuilds node depth first as a mirror of element, dropping its old children; recursion goes
     * as deep as the hierarchy. With a null element, only the user object is cleared and any
     * existing children stay. Both populateTree methods are static synchronized, so no two calls
     * of them run at once.
     */
    private static synchronized void populateTree(UiNode element, DefaultMutableTreeNode node) {
        node.setUserObject(element);
        if (element != null) {
            node.removeAllChildren();
            for (UiNode e : element.getChildren()) {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode();
                node.add(child);
                populateTree(e, child);
            }
        }
    }

    /**
     * The dump counterpart of populateTree(UiNode, ...).
     */
    private static synchronized void populateTree(ViewNode element, DefaultMutableTreeNode node) {
        node.setUserObject(element);
        if (element != null) {
            node.removeAllChildren();
            for (ViewNode e : element.getChildren()) {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode();
                node.add(child);
                populateTree(e, child);
            }
        }
    }

    /**
     * Generates xpath according to the properties selected in the table
     */
    final String getXPath() {
        if (table.getSelectedRows() == null) {
            return null;
        }
        if (table.getSelectedRows().length == 0) {
            return null;
        }
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        } else {
            String query = "//*";
            StringBuilder xpathBuilder = new StringBuilder();
            // The prefix is "xpath:=" when AgentFlags.uftAddon was set at class load and "xpath="
            // otherwise. getPrefix and applyXPathFilter build the same text to strip it.
            xpathBuilder.append("xpath").append(xpathAssignOperator).append(query).append("[");
            for (int j = 0; j < table.getSelectedRows().length; j++) {
                String uiRelativeXml = "";
                String value;
                if (j != 0) {
                    xpathBuilder.append(" and ");
                }

                value = ImageStudioHelpers.generateConcatForXPath(
                        table.getValueAt(table.getSelectedRows()[j], 1).toString());
                uiRelativeXml = uiRelativeXml + "@" + table.getValueAt(table.getSelectedRows()[j], 0) + "="
                        + value;
                xpathBuilder.append(uiRelativeXml);
            }
            xpathBuilder.append("]");
            return xpathBuilder.toString();
        }
    }

    /**
     * A null from getXPath, meaning no row is selected, passes through untouched. Otherwise
     * HybridWebElement.removeIframe rewrites the query.
     */
    final String getXPathWithoutIframe() {
        String xpath = getXPath();

        if (xpath != null) {
            xpath = HybridWebElement.removeIframe(xpath);
        }
        return xpath;
    }

    /**
     * Each early exit returns without showing a dialog: no device screen, no extraction handler,
     * null elements or nothing extracted. The snapshot branch queries snapshot's root, so this
     * method needs a dialog opened on an ElementTree when no search results are cached.
     */
    public final void extractSelectedObjects() {
        UiNode[] elements;
        if (device.getAndroidScreen() == null) {
            return;
        }

        // Cached search results take priority over the check box, so a filter limits extraction to
        // its matches.
        if (cachedElements != null) {
            elements = cachedElements;
        } else {
            String xpathQuery;
            if (showHiddenCheckBox.isSelected()) {
                xpathQuery = "//*";
            } else {
                // The simple view uses the same condition as SIMPLE_VIEW_XPATH_ATTRIBUTES,
                // "top=true".
                xpathQuery = "//*[@top='true']";
            }
            elements = XPathUtils.selectElements(xpathQuery, snapshot.getRoot(), true, true);
        }
        ScreenImagePanel androidScreen = device.getAndroidScreen();
        if (androidScreen.extractionHandler == null || elements == null) {
            ScreenImagePanel._log.warn("can not extract null elements");
            return;
        }

        ArrayList<ImageObject> objects = androidScreen.extractObjects(elements);
        if (objects.isEmpty()) {
            return;
        }
        ExtractObjectsDialog listExtractionDlg = new ExtractObjectsDialog(objects);
        listExtractionDlg.setVisible(true);

        // Both must hold, not cancelled and confirmed; otherwise the repository and domains stay
        // untouched.
        if (!listExtractionDlg.isCancelled() && listExtractionDlg.isConfirmed()) {
            ImageDomain domain = listExtractionDlg.getDomain();
            ArrayList<ImageObject> selectedExtracted = listExtractionDlg.getSelectedObjects();
            // save the image objects
            for (ImageObject object : selectedExtracted) {
                // Each save has its own try, so a failing object is logged and the remaining
                // objects are still saved.
                try {
                    ObjectRepository.getInstance().saveObject(domain.getName(), object);
                } catch (Exception e) {
                    ScreenImagePanel._log.warn("can not extract object." + e.getMessage(), e);
                }
            }
            // Runs after the loop even when some saves failed, so the domain is marked changed,
            // registered and the domain table refreshed either way.
            domain.setChanged(true);
            AppSettings.getInstance().addDomain(domain);
            DomainTableModel.getInstance().fireTableDataChanged();
        }
    }

    /**
     * Builds the JTree from selectedElement, so the constructor must set that first. The root is
     * hidden when that element is ignored, and the tree gets its popup listener here.
     */
    private void createTree() {

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        populateTree(selectedElement, rootNode);
        tree = new JTree(rootNode);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        if (selectedElement != null) {
            tree.setRootVisible(!selectedElement.isIgnored());
        }
        try {
            // expand all tree nodes
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } catch (Exception e) {
        }
        tree.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 5));
        // The cast relies on JTree's default renderer being a DefaultTreeCellRenderer. The
        // constructor later replaces it with a NodeIconRenderer.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();

        renderer.setOpenIcon(IconLoader.loadIcon("/imagestudio/resources/tree-folder"));
        renderer.setClosedIcon(IconLoader.loadIcon("/imagestudio/resources/tree-folder"));
        renderer.setLeafIcon(IconLoader.loadIcon("/imagestudio/resources/tree-file"));

        TreePopupListener treePopupListener = new TreePopupListener(this);
        tree.addMouseListener(treePopupListener);
    }

    /**
     * Dump dialogs get a FilterNavigationTask and snapshot dialogs a ResultNavigationUpdater.
     * saveScript is handed on as is, null included.
     */
    final void refreshLater(Boolean saveScript) {
        if (dump != null) {
            SwingUtilities.invokeLater(new FilterNavigationTask(this, saveScript));
        } else {
            SwingUtilities.invokeLater(new ResultNavigationUpdater(this, saveScript));
        }
    }

    /**
     * Undoes what the dialog changed on screen before disposing: highlighted UiNodes and ignored
     * dump nodes are made visible again, and the device screen, if any, is repainted.
     */
    public final void restoreAndClose() {
        // restore visibility of highlighted elements
        if (highlightedElements != null && highlightedElements.iterator() != null) {
            for (UiNode e : highlightedElements) {
                if (e != null) {
                    e.setVisible(true);
                }
            }
        }
        // ignoredElements is final and created with the dialog, so it is never null here.
        for (ViewNode node : ignoredElements) {
            node.setVisible(true);
        }
        if (device != null) {
            ScreenImagePanel androidScreen = device.getAndroidScreen();
            if (androidScreen != null) {
                androidScreen.repaint();
            }
        }
        dispose();
    }

    @Override
    public final void onSelectionChanged(UiNode element) {

        // Disabled is tested before encoded, so a disabled element that is also encoded gets the
        // "Native (non-instrumented)" title.
        if (element == null) {
            setTitle(dialogTitle);
        } else if (element.isDisabled()) {
            setTitle(dialogTitle + " - Native (non-instrumented)");
        } else if (element.isEncoded()) {
            setTitle(dialogTitle + " - Web");
        } else {
            setTitle(dialogTitle + " - Native");
        }
        this.selectedElement = element;
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        // Expanding the ancestors first turns the element into a shown row, which findRow needs.
        // When no row matches, the tree selection is left as it was.
        expandPathTo(element);
        int i = findRow(element);
        if (i >= 0) {
            tree.scrollRowToVisible(i);
            // Raised only around this call, so the selection it fires can be told apart from a
            // click in the tree.
            suppressSelection = true;
            tree.setSelectionRow(i);
            suppressSelection = false;
        }
        toFront();
    }

    /**
     * Rebuilds only the subtree whose tree node holds element, then sets a fresh model over the
     * same root so the JTree picks up the new children.
     */
    @Override
    public final void onAttached(UiNode element) {
        populateTree(element, findNode(element, (DefaultMutableTreeNode) tree.getModel().getRoot()));
        DefaultTreeModel model = new DefaultTreeModel((TreeNode) tree.getModel().getRoot());
        tree.setModel(model);
    }

    /**
     * The dump's selection: the table shows the node's properties and the tree selects its row.
     */
    @Override
    public final void setSelectedNode(ViewNode node) {
        this.selectedNode = node;
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        // Collects the node and its ancestors root first by inserting each one at index 0; for C
        // under B under A the list becomes A, B, C. Expanding in that order creates each level's
        // rows before the next lookup, and nodes without a row are skipped.
        ArrayList<ViewNode> path = new ArrayList<ViewNode>();
        for (ViewNode n = node; n != null; n = n.getParent()) {
            path.add(0, n);
        }
        for (ViewNode n : path) {
            int index = findRow(n);
            if (index >= 0) {
                tree.expandRow(index);
            }
        }
        int i = findRow(node);
        if (i >= 0) {
            tree.scrollRowToVisible(i);
            suppressSelection = true;
            tree.setSelectionRow(i);
            suppressSelection = false;
        }
        toFront();
    }

    /**
     * Rebuilds the subtree of the tree node that holds root, as onAttached does.
     */
    @Override
    public final void modelUpdated(ViewNode root) {
        DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode node = findNode(root, treeRoot);
        // When root has no tree node, the whole tree is rebuilt from the tree root instead.
        populateTree(root, node != null ? node : treeRoot);
        tree.setModel(new DefaultTreeModel(treeRoot));
    }

    /**
     * The filter of a dump dialog: the XPath field's text without its prefix goes to
     * FilterApplyTask; an empty field clears the marks.
     */
    final void loadXpath() {
        String text = xpathField.getText();
        if (text != null && !text.isEmpty()) {
            int length = text.length();
            if (text.startsWith(getPrefix())) {
                text = text.substring(getPrefix().length());
            }
            SwingUtilities.invokeLater(new FilterApplyTask(this, text, length));
            return;
        }
        // An empty field clears the matches, unmarks every dump node, resets the text colour and
        // the status, queues a refresh and repaints the screen.
        filteredElements = null;
        if (dump != null && dump.getRoot() != null) {
            SimpleDumpNode.markTree(dump.getRoot(), false);
        }
        xpathField.setForeground(Color.BLACK);
        refreshLater(null);
        statusLabel.setText(" ");
        repaintPanelScreen();
    }

    /**
     * Must equal the prefix that getXPath writes, because loadXpath strips only this exact text.
     */
    final String getPrefix() {
        return "xpath" + xpathAssignOperator;
    }

    /** The simple view leaves hidden elements out. */
    final boolean isSimpleViewSelected() {
        return !showHiddenCheckBox.isSelected();
    }

    /** Repaints the screen panel that the dialog was opened with, else the device's screen. */
    final void repaintPanelScreen() {
        // An imageContext that is a Component is repainted first; the device's screen is only the
        // fallback when it is not.
        if (imageContext instanceof Component) {
            ((Component) imageContext).repaint();
        } else if (device != null && device.getAndroidScreen() != null) {
            device.getAndroidScreen().repaint();
        }
    }

    /**
     * Adds a device step, built from the device info, only when the scenario holds no active step
     * and a device is known; then it saves. Example: an empty scenario gets the device step, while
     * a scenario with one active step gets nothing. The Add command listeners call this before
     * adding their own step, so the device step comes first.
     */
    public final void ensureScriptStarted() {

        ScenarioUpdater updater = ScenarioUpdater.getInstance();
        boolean hasDeviceCreate = false;
        // Any active step counts, not only a device step. The loop visits every step and does not
        // stop at the first match.
        for (ScriptStep step : updater.scenario.steps) {
            if (step.isActive()) {
                hasDeviceCreate = true;
            }
        }
        if (hasDeviceCreate == false && device != null) {
            ScriptStep setup = ScenarioUpdater.createDeviceStep(device.getDeviceInfo().toString());
            ScenarioUpdater.getInstance().addStep(setup);
            ScenarioUpdater.getInstance().save();
        }
    }

    private void expandPathTo(UiNode obj) {
        ArrayList<UiNode> nodes = new ArrayList<UiNode>();
        nodes.add(obj);
        // Collects obj and then each ancestor up to the root, so the list ends with the root.
        while (obj != null) {
            UiNode p = obj.getParent();
            if (p == null) {
                break;
            }
            nodes.add(p);
            obj = p;
        }
        // Walks the list backwards so the root expands first. Each expansion turns the next level
        // into rows that findRow can reach.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            UiNode n = nodes.get(i);
            int index = findRow(n);
            if (index == -1) {
                System.out.println("can't find row for " + n);
            }
            tree.expandRow(index);
        }
    }

    /**
     * Searches only the rows currently shown, in display order. A node under a collapsed parent
     * has no row and gives -1, which is why callers expand its path first.
     */
    private int findRow(Object element) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath rowPath = tree.getPathForRow(i);
            if (rowPath == null) {
                continue;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) rowPath.getLastPathComponent();
            if (node.getUserObject().equals(element)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the model depth first, collapsed parts included, and returns the first tree node
     * whose user object equals element, or null if none does.
     */
    private DefaultMutableTreeNode findNode(Object element, DefaultMutableTreeNode node) {
        if (node.getUserObject().equals(element)) {
            return node;
        }
        for (Enumeration e = node.children(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode result = findNode(element, (DefaultMutableTreeNode) e.nextElement());
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Starts the dialog through DialogLauncher on the Swing event thread.
     */
    public static void main(String[] args) {

        SwingUtilities.invokeLater(new DialogLauncher());
    }

    static void applyXPathFilter(PropertiesDialog dialog) {
        // Dump dialogs hand the whole job to loadXpath. Snapshot dialogs strip the prefix and
        // queue an ElementSearchTask.
        if (dialog.dump != null) {
            dialog.loadXpath();
            return;
        }
        String text = dialog.xpathField.getText();
        if (text != null && !text.isEmpty()) {
            // As in loadXpath, the length is measured before the prefix is removed.
            int length = text.length();
            // strip the "xpath=" prefix before running the query
            if (text.startsWith("xpath" + xpathAssignOperator)) {
                text = text.substring(("xpath" + xpathAssignOperator).length());
            }
            SwingUtilities.invokeLater(new ElementSearchTask(dialog, text, length));
            return;
        }
        // An empty field drops the cached search results and unhides every snapshot node. This
        // branch reads snapshot and device, so it needs both.
        dialog.cachedElements = null;
        DeviceUiNode.setHiddenRecursive(dialog.snapshot.getRoot(), false);
        dialog.xpathField.setForeground(Color.BLACK);
        dialog.refreshLater(null);
        dialog.statusLabel.setText(" ");
        ScreenImagePanel androidScreen = dialog.device.getAndroidScreen();
        if (androidScreen != null) {
            androidScreen.repaint();
        }
    }

    /**
     * Example: with one selected writable row 0 named text on an enabled root, the result is
     * "text=" followed by column 1 read at index -(0 + 2) = -2. A second selected row replaces
     * this with getXPath's full query. A disabled root or a read-only attribute gives the
     * iframe-free XPath instead.
     */
    static String getCommandParameter(PropertiesDialog dialog) {
        boolean writable = true;
        // writable stays true unless the selected row's name is an attribute of selectedElement,
        // whose flag then decides.
        if (dialog.table.getSelectedRow() >= 0 && dialog.table.getValueAt(dialog.table.getSelectedRow(), 0) != null
                && dialog.selectedElement.getAttributes()
                .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0)) != null) {
            writable = ((NodeAttribute) dialog.selectedElement.getAttributes()
                    .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0))).writable;
        }
        String commandParameter;
        if (!dialog.snapshot.getRoot().isDisabled() && writable) {
            int selectedRow = dialog.table.getSelectedRow();
            commandParameter = dialog.table.getValueAt(selectedRow, 0) + "="
                    + dialog.table.getValueAt(-(selectedRow + 2), 1);
            if (dialog.table.getSelectedRowCount() > 1) {
                commandParameter = dialog.getXPath();
            }
        } else {
            commandParameter = dialog.getXPathWithoutIframe();
        }
        return commandParameter;
    }
}
