/*
 * Builds the report dialog's toolbar: a recording toggle, open, save and clear buttons, and a
 * generate button. Each is wired to its own listener or callback, which receives this toolbar.
 * Several fields are visible to the package because those classes and the generator read them,
 * such as the toggle's tooltips and the generate button whose history gets each new report. Only
 * the toggle and the open button start enabled.
 */
package com.torlelin.image.report;

import imagestudio.actions.StudioAction;
import imagestudio.app.ui.theme.colors.Palette;
import imagestudio.app.widget.infra.BaseToolBar;
import imagestudio.app.widget.infra.IconButton;
import com.torlelin.config.AppConfig;
import imagestudio.widgets.DropDownButton;
import imagestudio.widgets.RecentFilesButton;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * The toolbar inside the report dialog.
 */
public class ReportToolbar extends BaseToolBar {

    /**
     * Shared logger, through which the open listener, the open callback and the loader worker log
     * their failures.
     */
    static Logger log = Logger.getLogger(ReportToolbar.class);

    /**
     * History files kept under the config directory: the open button's recent reports are stored
     * in last_projects, and generated reports in last_reports.
     */
    private static final File lastProjectsDir = new File(AppConfig.getConfigDir(), "last_projects");
    private static final File lastReportsDir = new File(AppConfig.getConfigDir(), "last_reports");

    // Icons of the toolbar buttons.
    private ImageIcon reportIcon = StudioAction.loadIcon("/imagestudio/resources/ViewResultAction");
    private ImageIcon errorIcon = StudioAction.loadIcon("/imagestudio/resources/document_error");
    private ImageIcon saveIcon = StudioAction.loadIcon("/imagestudio/resources/SaveAsScriptAction");
    private ImageIcon openIcon = StudioAction.loadIcon("/imagestudio/resources/ico_open_doc");
    private ImageIcon generateIcon = StudioAction.loadIcon("/imagestudio/resources/OpenScriptAction");

    /**
     * Visible to the package so ReportingToggleListener can swap them as recording starts and
     * stops.
     */
    String startTooltip = "Start Reporting", stopTooltip = "Stop Reporting";
    private String clearTooltip = "Clear Table";
    private String saveTooltip = "Save SeeTest Manual Report As";
    private String openTooltip = "Open SeeTest Manual Report";
    private String htmlTooltip = "Generate/Open HTML Report";
    private String pdfTooltip = "Generate/Open PDF Report";

    public JToggleButton reportToggle;
    IconButton clearButton;
    IconButton saveButton;
    RecentFilesButton<File> openButton;
    /**
     * ReportGeneratorThread reads this field and adds each generated index file to the button's
     * history list.
     */
    RecentFilesButton<File> generateButton;


    /**
     * Creates the report toolbar and initializes its listeners.
     */
    public ReportToolbar() {

        setFloatable(false);

        // create the report starter/stopper button
        reportToggle = new JToggleButton(reportIcon);
        reportToggle.setBorderPainted(false);
        reportToggle.setFocusable(false);
        reportToggle.setToolTipText(startTooltip);
        reportToggle.addActionListener(new ReportingToggleListener(this));

        // create the clear button
        clearButton = new IconButton(errorIcon);
        clearButton.setToolTipText(clearTooltip);
        clearButton.addActionListener(new ClearTableListener(this));
        clearButton.setEnabled(false);

        // create the save button
        saveButton = new IconButton(saveIcon);
        saveButton.setToolTipText(saveTooltip);
        saveButton.addActionListener(new SaveReportListener(this));
        saveButton.setEnabled(false);

        // create the open button
        openButton = new RecentFilesButton<File>(openIcon, 7, File.class);
        // The open button has two paths: picking a history entry goes to OpenLastReportCallback,
        // and a click on the button itself goes to OpenFileChooserListener.
        openButton.setSelectionCallback(new OpenLastReportCallback(this));
        openButton.setToolTipText(openTooltip);
        ((DropDownButton) openButton).actionListener = new OpenFileChooserListener(this);
        openButton.setHistoryFile(lastProjectsDir);
        openButton.setEnabled(true);

        // create the generate report button
        generateButton = new RecentFilesButton<File>(generateIcon, 7, File.class);
        // Here the config property decides only the tooltip, while the generator reads the same
        // property to choose PDF output. A missing property gives the HTML tooltip, since
        // equalsIgnoreCase(null) returns false.
        if ("pdf".equalsIgnoreCase(AppConfig.getInstance().getProperty("default.reporter.type"))) {
        	generateButton.setToolTipText(pdfTooltip);
        }
        else {
        	generateButton.setToolTipText(htmlTooltip);
        }
        
        GenerateReportListener generateListener = new GenerateReportListener(this);
        ((DropDownButton) generateButton).actionListener = generateListener;
        generateButton.setSelectionCallback(new OpenGeneratedReportCallback(this));
        generateButton.setHistoryFile(lastReportsDir);
        generateButton.setEnabled(false);

        add(reportToggle);
        add(new JToolBar.Separator());
        add(openButton);
        add(saveButton);
        add(clearButton);
        add(new JToolBar.Separator());
        add(generateButton);

        setBackground(Palette.TOOLBAR_BACKGROUND);
    }
}
