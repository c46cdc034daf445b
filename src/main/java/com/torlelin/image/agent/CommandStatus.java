/*
 * Holds the outcome of one command: status flags, log and error text, the found element, click,
 * target and sight points, zone, screenshot, timing and free-form attributes. Most getters and
 * setters go through an access guard. After disable(), guarded reads log an internal error but
 * still return the stored field, and guarded writes are dropped. After lock(), guarded writes are
 * also dropped with a logged error. A configuration flag read once at class load switches both
 * guards off. Start time, timeout and the attribute map skip the guards entirely.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.DeviceController;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandStatus {
    private static final Logger _log = Logger.getLogger(CommandStatus.class);
    /**
     * Read once when the class loads. When it is true, disabled and locked instances behave as
     * fully readable and writable.
     */
    private static final boolean overruleAccess = ImageStudioConfiguration.getInstance().getBoolean(ProjectProperty.DBG_OVERRULE_ACCESS_IN_COMMAND_STATUS);
    private boolean locked;
    private boolean disabled;
    private boolean status;
    private boolean report;
    private String logLine;
    private String errorMessage;
    private Throwable ex;
    private String text;
    private String[] values;
    private IdentifiedElement pos;
    /**
     * This has three states, so isFound and isNotFound are both false before any search. setFound
     * only ever moves it to FOUND or NOT_FOUND.
     */
    private SearchState searchResult;
    private Screen screenshot;
    private boolean complete;
    private boolean ignored;
    private Point clickPoint;
    private Point targetPoint;
    private SightMarker sight;
    private Rectangle zone;
    private String pathDescription;
    private boolean valid;
    private long startTime;
    private long timeout;
    private Map<String, Object> attributes;

    public CommandStatus() {
        this.locked = false;
        this.disabled = false;
        this.status = false;
        // Report and valid start true, and every other flag starts false.
        this.report = true;
        this.logLine = null;
        this.errorMessage = null;
        this.ex = null;
        this.text = null;
        this.values = null;
        this.pos = null;
        this.searchResult = SearchState.NOT_SEARCHED;
        this.screenshot = null;
        this.complete = false;
        this.ignored = false;
        this.clickPoint = null;
        this.targetPoint = null;
        this.sight = null;
        this.zone = null;
        this.pathDescription = null;
        this.valid = true;
        // -1 means no timeout has been set. Nothing in this class interprets the value.
        this.timeout = -1L;
        this.attributes = new HashMap<String, Object>();
        // Epoch milliseconds at construction, unless setStartTime replaces it.
        this.startTime = System.currentTimeMillis();
    }

    public boolean isStatus() {
        // The guard's result is ignored, so a disabled instance still returns its value after
        // logging the error; the other guarded getters behave the same way.
        this.checkNotDisabled();
        return this.status;
    }

    public void setStatus(boolean status) {
        // Like every guarded setter, this returns silently without changing the field when
        // checkWritable refuses because the instance is disabled or locked.
        if (!this.checkWritable()) {
            return;
        }
        this.status = status;
    }

    public boolean isReport() {
        this.checkNotDisabled();
        return this.report;
    }

    public void setReport(boolean report) {
        if (!this.checkWritable()) {
            return;
        }
        this.report = report;
    }

    public String getLogLine() {
        this.checkNotDisabled();
        return this.logLine;
    }

    /**
     * Writes only while no non-empty log line is set. After that, a non-null value is rejected
     * with a warning and null is ignored silently. For example, with "A" stored,
     * assignLogLine("B") keeps "A" and warns.
     */
    public void assignLogLine(String logLine) {
        if (this.logLine == null || this.logLine.isEmpty()) {
            this.setLogLine(logLine);
        } else if (logLine != null) {
            _log.warn("Cannot overwrite already assigned log-line '" + this.logLine + "' with value '" + logLine + "'");
        }
    }

    public void setLogLine(String logLine) {
        if (!this.checkWritable()) {
            return;
        }
        this.logLine = logLine;
    }

    /**
     * An empty or null current line is simply replaced. Otherwise parts are joined with a newline
     * unless the text already ends in one: "a" plus "b" gives "a\nb", and "a\n" plus "b" also
     * gives "a\nb".
     */
    public void appendLogLine(String logLinePart) {
        if (this.logLine == null || this.logLine.isEmpty()) {
            this.setLogLine(logLinePart);
        } else if (this.checkWritable()) {
            String brDelimiter = this.logLine.endsWith("\n") ? "" : "\n";
            this.logLine = this.logLine + brDelimiter + logLinePart;
        }
    }

    public String getErrorMessage() {
        this.checkNotDisabled();
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        if (!this.checkWritable()) {
            return;
        }
        this.errorMessage = errorMessage;
    }

    public Throwable getException() {
        this.checkNotDisabled();
        return this.ex;
    }

    public void setException(Throwable ex) {
        if (!this.checkWritable()) {
            return;
        }
        this.ex = ex;
    }

    public String getText() {
        this.checkNotDisabled();
        return this.text;
    }

    public void setText(String text) {
        if (!this.checkWritable()) {
            return;
        }
        this.text = text;
    }

    public String[] getValues() {
        this.checkNotDisabled();
        return this.values;
    }

    public void setValues(String[] values) {
        if (!this.checkWritable()) {
            return;
        }
        this.values = values;
    }

    public boolean isFound() {
        this.checkNotDisabled();
        return this.searchResult == SearchState.FOUND;
    }

    public boolean isNotFound() {
        this.checkNotDisabled();
        return this.searchResult == SearchState.NOT_FOUND;
    }

    public void setFound(boolean found) {
        if (!this.checkWritable()) {
            return;
        }
        // true maps to FOUND and false to NOT_FOUND, so after any successful call exactly one of
        // isFound and isNotFound is true.
        this.searchResult = found ? SearchState.FOUND : SearchState.NOT_FOUND;
    }

    public Screen getScreenshot() {
        this.checkNotDisabled();
        return this.screenshot;
    }

    /**
     * The first screenshot wins, and later ones are dropped with a debug message. The write still
     * passes through the guard in setScreenshot, so a locked instance keeps null.
     */
    public void assignScreenshot(Screen screenshotIn) {
        if (this.screenshot == null) {
            this.setScreenshot(screenshotIn);
        } else {
            _log.debug("An attempt to overwrite an already set screenshot is prevented.");
        }
    }

    public void setScreenshot(Screen screenshot) {
        if (!this.checkWritable()) {
            return;
        }
        this.screenshot = screenshot;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getPathDescription() {
        this.checkNotDisabled();
        return this.pathDescription;
    }

    public void setPathDescription(String pathDescription) {
        if (!this.checkWritable()) {
            return;
        }
        this.pathDescription = pathDescription;
    }

    public boolean isComplete() {
        this.checkNotDisabled();
        return this.complete;
    }

    public void markComplete() {
        if (!this.checkWritable()) {
            return;
        }
        this.complete = true;
    }

    public void setIgnored(boolean ignore) {
        if (!this.checkWritable()) {
            return;
        }
        this.ignored = ignore;
    }

    /**
     * Returns the field itself rather than a copy, with no guard, so callers can change attributes
     * even on a locked or disabled instance.
     */
    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public boolean isIgnored() {
        this.checkNotDisabled();
        return this.ignored;
    }

    /**
     * No guard here either, and a repeated name replaces the earlier value.
     */
    public void putAttribute(String attributeName, Object attributeValue) {
        this.attributes.put(attributeName, attributeValue);
    }

    public ViewNode getSearchElement() {
        // Null when no element is set. It reads through getElement, so a disabled instance logs
        // once per call; isAutomator calls this twice.
        return this.getElement() == null ? null : this.getElement().getSearchElement();
    }

    public boolean isAutomator() {
        return this.getSearchElement() != null && this.getSearchElement().isAutomator();
    }

    public boolean hasSearchElement() {
        return this.getSearchElement() != null;
    }

    public boolean hasElement() {
        // True only when both the identified element and its inner element are present.
        // hasSearchElement tests the search node instead, and the two can differ.
        return this.getElement() != null && this.getElement().getElement() != null;
    }

    public Point getClickPoint() {
        this.checkNotDisabled();
        return this.clickPoint;
    }

    public void setClickPoint(Point clickPoint) {
        if (!this.checkWritable()) {
            return;
        }
        this.clickPoint = clickPoint;
    }

    public Point getTargetPoint() {
        this.checkNotDisabled();
        return this.targetPoint;
    }

    public void setTargetPoint(Point targetPnt) {
        if (!this.checkWritable()) {
            return;
        }
        this.targetPoint = targetPnt;
    }

    /**
     * A whole zone as the target is kept as the step's zone.
     */
    public void setTargetPoint(Rectangle targetZone) {
        // Only the zone changes, and targetPoint is left as it was. The overload is chosen by the
        // argument's static type, so a bare null argument would not compile without a cast.
        this.setZone(targetZone);
    }

    public Point getSightPoint() {
        this.checkNotDisabled();
        return this.sight == null ? null : this.sight.getPoint();
    }

    /**
     * The marker is created on the first call and reused afterward, so getSightPoint always gives
     * the latest x,y. Each call also asks the controller to draw the sight.
     */
    public void addSight(int x, int y, DeviceController controller) {
        if (!this.checkWritable()) {
            return;
        }
        if (this.sight == null) {
            this.sight = new SightMarker(this);
        }
        this.sight.show(x, y, controller);
    }

    public Rectangle getZone() {
        this.checkNotDisabled();
        return this.zone;
    }

    public void setZone(Rectangle zone) {
        if (!this.checkWritable()) {
            return;
        }
        this.zone = zone;
    }

    public IdentifiedElement getElement() {
        this.checkNotDisabled();
        return this.pos;
    }

    public IdentifiedElement getElement2() {
        // Same result and guard logging as getElement.
        return this.getElement();
    }

    public void setElement(IdentifiedElement pos) {
        if (!this.checkWritable()) {
            return;
        }
        this.pos = pos;
    }

    public boolean isValid() {
        this.checkNotDisabled();
        return this.valid;
    }

    public void setValid(boolean valid) {
        if (!this.checkWritable()) {
            return;
        }
        this.valid = valid;
    }

    /**
     * One-way: nothing in this class clears disabled or locked again.
     */
    public void disable() {
        this.disabled = true;
    }

    public void lock() {
        this.locked = true;
    }

    /**
     * Returns false and logs when the instance is disabled and the override is off. Callers that
     * only read the field still proceed.
     */
    public boolean checkNotDisabled() {
        if (this.disabled && !overruleAccess) {
            this.logInternalError("Attempt to access a disabled CommandStatus instance");
            return false;
        }
        return true;
    }

    private boolean checkWritable() {
        // The disabled check runs first, so a disabled instance that is also locked logs only the
        // disabled message.
        if (!this.checkNotDisabled()) {
            return false;
        }
        if (this.locked && !overruleAccess) {
            this.logInternalError("Attempt to update a locked CommandStatus instance");
            return false;
        }
        return true;
    }

    // throws and catches so that the logged error carries a stack trace
    private void logInternalError(String msg) {
        try {
            throw new InternalException(null, msg, "INTERNAL_ERROR");
        }
        catch (InternalException ex) {
            // The exception is logged with its stack trace and never leaves this method, so
            // callers only see the false result from the guard.
            _log.error(msg, ex);
            return;
        }
    }
}
