/*
 * Converts an array of recorded input events (mouse, key, swipe, wheel, launch and device-action
 * events) into scenario steps. generateScript walks the events with the shared cursor currentIndex
 * and turns each event into ActionState entries in steps. processClick, flushTypedText and
 * nextKeyText move that cursor past the events they consume. A click target becomes an image entry
 * in one of two ways: an existing domain image matched by attributes or pixels, or a new crop that
 * findRegion, expandSelection and findSceneIndex locate in a screenshot, whose project model is
 * queued in imageModels. After the walk the queued models and new objects are registered, adjacent
 * text and wheel steps are merged, and each surviving entry becomes a ScriptStep that
 * ScenarioUpdater adds and commits. Modifier keys, the current title and the images created so far
 * are instance state, so one converter serves one pass over one recording.
 */
package com.torlelin.recorder;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.NamedItem;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.StrictMatcher;
import com.torlelin.image.tree.AttributeDef;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.utils.Callback;
import com.google.gson.Gson;

import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectController;
import imagestudio.ImageStudioApp;
import imagestudio.RegionDetector;
import imagestudio.model.AppSettings;
import imagestudio.model.DeviceState;
import imagestudio.model.ObjectRepository;
import imagestudio.model.ProjectModel;
import imagestudio.model.ProjectManager;
import imagestudio.model.ProjectModelRepository;
import imagestudio.scriptbuilder.ScenarioFile;
import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptArgument;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * All conversion state lives in instance fields and generateScript never resets them. A second
 * call therefore starts with the cursor at the end of the events and with the earlier steps still
 * queued, instead of starting over.
 */
public class RecordingConverter {
    private static Logger log = Logger.getLogger(RecordingConverter.class.getName());

    /**
     * Intermediate actions in recording order. After the walk only entries whose waitForIdle flag
     * is set are copied out, merged and turned into script steps.
     */
    private ArrayList<ActionState> steps = new ArrayList<>();
    /**
     * Stays null until generateScript stores its argument, so every helper checks for null before
     * asking isCancelled.
     */
    private Callback cancelToken = null;
    /**
     * Incremented at the top of every pass of the final emit loop, including passes that end in
     * continue. Entries folded into a previous step by i++ are not counted. This is the value
     * generateScript returns.
     */
    private int actionCount = 0;
    /**
     * The recording being converted. Every helper indexes into this array, and currentIndex is the
     * cursor they advance.
     */
    private RecordedEvent[] events = null;
    /**
     * The event cursor. generateScript adds one per iteration of its walk. processClick moves it
     * to a double-click event, and the key readers move it to the last key event they consumed, so
     * those events are not handled twice.
     */
    private int currentIndex = 0;
    /**
     * Position of the most recent MouseDown, kept across iterations. processClick subtracts the
     * click event's bounds origin from it to get coordinates inside the captured window.
     */
    private int x = -1, y = -1;
    /**
     * Title of the last SET_TITLE step recorded, or null before the first one. flushTypedText uses
     * the null case to drop a leading TAB or shift-TAB.
     */
    private String currentTitle = null;
    /**
     * The delay value of the event that last changed the title. updateTitle treats a later event
     * with the same delay as the same window, unless the delay is -1.
     */
    private long titleWindowId = -1;
    /**
     * Images created during this run. Each matching pass appends them to the domain's image list
     * so a later tap can match them, and the same list is used for name uniqueness.
     */
    private ArrayList<ImageEntry> newImages = new ArrayList<>();
    /**
     * Existing images that a step reused instead of creating a new one.
     */
    private ArrayList<ImageEntry> matchedImages = new ArrayList<>();
    /**
     * Screenshot project models created for new images and for coordinate clicks. generateScript
     * writes and registers them only after the walk finishes.
     */
    private ArrayList<ProjectModel> imageModels = new ArrayList<>();
    /**
     * Detection limits chosen once for the platform. Their fields are passed to RegionDetector as
     * limits and used as pixel steps and area thresholds in the region searches.
     */
    private TouchTiming settings;
    private DeviceState platform = DeviceState.NONE;
    /**
     * Set once any SET_TITLE has been recorded. From then on generateScript reports progress for
     * each titled event whose title does not start with the application's own name.
     */
    private boolean titleChanged = false;
    /**
     * The scene index that findSceneIndex last returned. A later search that stops on this same
     * scene returns the click's own index instead of reusing it.
     */
    private int lastFoundIndex = -1;
    /**
     * Modifier flags kept by updateModifierState across key events. While one is held, nextKeyText
     * prefixes the next key with +, ^ or %.
     */
    private boolean shiftDown = false, ctrlDown = false, altDown = false;

    public RecordingConverter(final RecordedEvent[] events, DeviceState platform) {
        this.events = events;
        // createImageFromEvent calls forType again for the same platform rather than reading this
        // field.
        this.settings = TouchTiming.forType(platform);
        this.platform = platform;
    }

    /**
     * Widens a selection by step pixels at a time, first to the right and then to the left. Each
     * wider RegionDetector result is kept only while it still looks like text. The result always has
     * fullScreen true, and reverse is true only if at least one widening was accepted. Throws
     * CommandCancelException when the token reports cancellation.
     */
    private static RegionSpec expandSelection(Rectangle sel, BufferedImage image, TouchTiming settings, Callback cancelToken) {
        boolean isFinded;
        boolean foundMax = false;
        Rectangle next, maxRect;
        // The step starts at settings.flickCount. A selection that is taller than wide, or whose
        // width divided by height truncates to 1, steps by at least its own width. For example,
        // 30x20 gives 30/20 = 1, so the step becomes at least 30.
        int step = settings.flickCount;
        if ((sel.height > sel.width) || (sel.width / sel.height == 1))
            step = Math.max(step, sel.width);

        // maxRect always holds the widest region accepted so far. It starts as the caller's
        // selection, so with no accepted growth the caller's rectangle comes back.
        maxRect = sel;
        // grow to the right
        for (; ; ) {
            if (cancelToken != null && cancelToken.isCancelled()) {
                throw new CommandCancelException();
            }

            // Each probe keeps the accepted region's origin and height and adds one step to the
            // right edge. The detector then reports the region it finds inside that widened box.
            next = new Rectangle(maxRect.x, maxRect.y, maxRect.width + step, maxRect.height);

            // This search passes ten times the holdTimeout that findRegion passes to RegionDetector.
            RegionDetector regionFinder = new RegionDetector(image, next, settings.holdTimeout * 10, settings.minDistance, settings.maxDistance, settings.maxGap);
            isFinded = regionFinder.detect(true);
            if (!isFinded)
                break;

            Rectangle rect = regionFinder.getRegion();
            // A detected region no wider than the accepted one means growth has stopped. The
            // narrower region still replaces maxRect before the loop exits, so the result can
            // shrink.
            if (rect.width <= maxRect.width) {
                maxRect = rect;
                break;
            }

            // An identical region would repeat the same probe forever, so it ends the right pass.
            if (rect.equals(maxRect))
                break;

            // The contrast test runs on a copy of the region. A region whose area exceeds
            // holdTimeout/5 and that is taller than 4 pixels is tested only on a 2-pixel band at
            // its vertical middle. For example, y=10, h=20 becomes y=10+10-1=19, h=2.
            Rectangle intersection = new Rectangle(rect.x, rect.y, rect.width, rect.height);
            boolean state = intersection.width * intersection.height > settings.holdTimeout / 5;
            if (state && intersection.height > 4) {
                intersection.y = intersection.y + intersection.height / 2 - 1;
                intersection.height = 2;
            }

            // A region with no contrast in the tested area is not accepted, so the previous width
            // stands.
            if (!ImageUtils.hasContrast(image, intersection)) {
                break;
            }

            // Records that at least one widening was accepted; this becomes the result's reverse
            // flag.
            foundMax = true;
            maxRect = rect;
        }

        maxRect = new Rectangle(maxRect.x, maxRect.y, maxRect.width, maxRect.height);

        // grow to the left
        for (; ; ) {
            if (cancelToken != null && cancelToken.isCancelled()) {
                throw new CommandCancelException();
            }

            // The left probe moves x left by one step and adds the step to the width, so the right
            // edge stays where the right pass left it. A probe that would start left of x 0 ends
            // the pass.
            next = new Rectangle(maxRect.x - step, maxRect.y, maxRect.width + step, maxRect.height);
            if (next.x < 0)
                break;

            RegionDetector regionFinder = new RegionDetector(image, next, settings.holdTimeout * 10, settings.minDistance, settings.maxDistance, settings.maxGap);
            isFinded = regionFinder.detect(true);

            if (!isFinded)
                break;

            Rectangle rect = regionFinder.getRegion();
            // Same acceptance rules as the right pass: a narrower region replaces the result and
            // stops, an equal one stops, and a wider one must pass the contrast test.
            if (rect.width <= maxRect.width) {
                maxRect = rect;
                break;
            }

            if (rect.equals(maxRect))
                break;

            Rectangle intersection = new Rectangle(rect.x, rect.y, rect.width, rect.height);
            // Same reduction to a 2-pixel middle band for large, taller-than-4-pixel regions as in
            // the right pass.
            if (intersection.width * intersection.height > settings.holdTimeout / 5 && intersection.height > 4) {
                intersection.y = intersection.y + intersection.height / 2 - 1;
                intersection.height = 2;
            }

            if (!ImageUtils.hasContrast(image, intersection)) {
                break;
            }
            foundMax = true;
            maxRect = rect;
        }

        // fullScreen is always true here, so callers treat the result as a found region. reverse
        // tells findRegion whether any widening happened, and findRegion requires it before
        // accepting a region found left of the click.
        RegionSpec region = new RegionSpec(maxRect, true);
        region.reverse = foundMax;
        return region;
    }

    /**
     * Returns name, or name with _1, _2 and so on appended, so that it equals no entry's name
     * ignoring case. Each suffix is built from the original name, and each clash rescans every
     * entry. For example, with Login and login_1 present, the scan goes Login, then Login_1, then
     * Login_2, and returns Login_2. An entry with a null name never clashes.
     */
    public static String uniqueImageName(ArrayList<ImageEntry> models, String name) {
        int index = 1;
        String result = name;
        for (; ; ) {
            boolean nameFound = false;
            for (ImageEntry model : models) {
                if (result.equalsIgnoreCase(model.getName())) {
                    result = name + "_" + index;
                    nameFound = true;
                    break;
                }
            }
            if (!nameFound)
                break;
            index++;
        }
        return result;
    }

    /**
     * Returns the first model that the domain finds in a window around (x, y) whose found box also
     * covers that point, or null when none does. The search window extends each model's own width
     * and height on every side of the point, so the model can sit anywhere around it.
     */
    private static ImageEntry findMatchingImage(ArrayList<ImageEntry> models, ImageDomain domain, BufferedImage image, int x, int y) {
        for (ImageEntry model : models) {
            // The window is clipped to the image, and the right and bottom limits stop one pixel
            // short of the edge. For example, with an image 100 wide, a model 30 wide and x=90, x0
            // is 60 and x1 is min(120, 99) = 99, giving a width of 39.
            int x0 = x - model.getWidth();
            if (x0 < 0)
                x0 = 0;
            int y0 = y - model.getHeight();
            if (y0 < 0)
                y0 = 0;
            int x1 = x + model.getWidth();
            if (x1 >= image.getWidth())
                x1 = image.getWidth() - 1;
            int y1 = y + model.getHeight();
            if (y1 >= image.getHeight())
                y1 = image.getHeight() - 1;

            SearchRegion result = domain.findObject(model, image, 0,
                    new Rectangle(x0, y0, x1 - x0, y1 - y0));
            // Only a hit whose box spans [location, location + model size) on both axes and
            // contains (x, y) counts. A match elsewhere in the search window is skipped, and the
            // next model is tried.
            if (result != null && result.data.location.x <= x && result.data.location.x + model.getWidth() > x &&
                    result.data.location.y <= y && result.data.location.y + model.getHeight() > y) {
                return model;
            }
        }
        return null;
    }

    /**
     * Null-aware equality used by the attribute matching. Two nulls are equal, and a null against
     * a value is not equal in either order.
     */
    private static boolean sameText(String first, String second) {
        if (first == null && second == null) {
            return true;
        } else if (first == null) {
            return false;
        } else {
            return first.equals(second);
        }
    }

    /**
     * Adds a wait step before an action when more than 7000 ms passed since the previous emitted
     * action ended. The timeout is stepped: over 7 s gives 10000, over 10 s gives 30000, over 30 s
     * gives 60000 and over 60 s gives 120000. For example, a 12000 ms gap waits 30000. A lastEnd
     * of -1 or a null selector adds nothing.
     */
    private static void addWaitStep(long lastEnd, ActionState act, String platform, String selector) {
        if (selector == null)
            return;

        // The thresholds are tested in rising order, each overriding the last, so the largest one
        // exceeded picks the timeout.
        if (lastEnd != -1 && act.endTime - lastEnd > 7000) {
            int waitValue = 10000;
            if (act.endTime - lastEnd > 10000)
                waitValue = 30000;
            if (act.endTime - lastEnd > 30000)
                waitValue = 60000;
            if (act.endTime - lastEnd > 60000)
                waitValue = 120000;

            // Only the wait step gets the partial_ prefix. The parameter is a local copy, so the
            // caller's selector is unchanged.
            if (platform.equals("NATIVE") && selector.startsWith("text="))
                selector = "partial_" + selector;

            ScenarioUpdater.getInstance().addStep(ScenarioUpdater.createWaitStep(platform, selector,
                    act.index, waitValue));
        }
    }

    /**
     * Runs the conversion and returns actionCount. A cancel seen at the top of the walk returns at
     * once, without registering images or emitting steps. A Throwable raised while handling one
     * event, including a CommandCancelException from a helper, is reported and ends the walk, and
     * the steps gathered so far are still registered and emitted. The finally block notifies
     * ProjectController of the current domain unless running headless.
     */
    public final int generateScript(Callback cancelToken) {
        this.cancelToken = cancelToken;
        String platform;
        String selector;

        try {
            // The progress range is the event count; progress is later set to the cursor position.
            cancelToken.setRange(0, events.length);
            while (currentIndex < events.length) {
                if (cancelToken.isCancelled())
                    return actionCount;

                final RecordedEvent evt = events[currentIndex];
                // Only MouseDown updates x and y. processClick reads them for the click that
                // begins at this event.
                if (evt.eventType.equals(EventType.MouseDown)) {
                    x = evt.x;
                    y = evt.y;
                }

                // Events without a window title are skipped, apart from the cursor increment
                // below.
                if (evt.windowTitle != null)
                    try {
                        // A Launch with an activity name becomes a LAUNCH step. updateTitle may
                        // first add a SET_TITLE step. In headless mode nothing is added, and in
                        // every case the event still goes through the general handling below.
                        if (events[currentIndex].eventType == EventType.Launch) {
                            RecordedEvent buddy = events[currentIndex];
                            if (buddy.activityName != null) {
                                if (!ImageStudioApp.headless) {
                                    updateTitle(buddy);
                                    ActionState step = new ActionState();
                                    step.eventType = ActionType.LAUNCH;
                                    step.activityName = buddy.activityName;
                                    step.endTime = buddy.time;
                                    steps.add(step);
                                }
                            }
                        }
                        // The axis with the larger movement picks the direction; a tie counts as
                        // vertical. A move toward smaller x is labelled Right and stores the
                        // distance from the start to the right edge in duration. The opposite move
                        // is Left with the distance to the left edge. For example, width 1080 and
                        // a move from x 900 to 200 give Right with 180.
                        if (events[currentIndex].eventType == EventType.Swipe) {
                            RecordedEvent buddy = events[currentIndex];
                            updateTitle(buddy);
                            ActionState step = new ActionState();
                            step.eventType = ActionType.SWIPE;
                            step.endTime = buddy.time;
                            if (Math.abs(buddy.swipeStart.x - buddy.swipeEnd.x) > Math.abs(buddy.swipeStart.y - buddy.swipeEnd.y)) {
                                if (buddy.swipeStart.x > buddy.swipeEnd.x) {
                                    step.direction = "Right";
                                    step.duration = buddy.screenshot.getImage().getWidth() - buddy.swipeStart.x;
                                } else {
                                    step.direction = "Left";
                                    step.duration = buddy.swipeStart.x;
                                }
                            } else {
                                // The vertical case works the same way. A move toward smaller y is
                                // labelled Down with the distance to the bottom edge; otherwise it
                                // is Up with the start's distance from the top.
                                if (buddy.swipeStart.y > buddy.swipeEnd.y) {
                                    step.direction = "Down";
                                    step.duration = buddy.screenshot.getImage().getHeight() - buddy.swipeStart.y;
                                } else {
                                    step.direction = "Up";
                                    step.duration = buddy.swipeStart.y;
                                }
                            }
                            // startTime carries the recorded drag duration. The emit loop passes
                            // it to createSwipeStep after direction and duration.
                            step.startTime = buddy.dragDuration;
                            steps.add(step);
                        }

                        // Every titled event, whatever its type, reaches this block. Device-action
                        // events become a click here, and all others are offered to processClick.
                        RecordedEvent buddy = events[currentIndex];
                        ActionState act = new ActionState();
                        if (buddy.viaDeviceAction) {
                            updateTitle(buddy);
                            // skipped marks a device-action click; the emit loop only folds a
                            // following SEND_TEXT into such clicks. done means the event carries a
                            // web dump, which selects the web path for naming and selectors.
                            act.skipped = true;
                            act.endTime = buddy.time;
                            act.done = false;
                            if (buddy.webDump != null) {
                                act.done = true;
                            }
                            act.index = 0;
                            act.clickCount = 1;
                            act.xOffset = 0;
                            act.yOffset = 0;
                            if (buddy.bounds != null) {
                                act.x = buddy.bounds.x;
                                act.y = buddy.bounds.y;
                            }
                            act.eventType = ActionType.CLICK;
                            // A press longer than 700 ms sets enabled, and the emit loop turns
                            // that into a long click. pressed records whether the target takes
                            // text input; on ANDROID this decides whether following text can be
                            // merged into the click.
                            act.enabled = buddy.duration > 700 ? true : false;
                            act.pressed = buddy.isTextInput;

                            // A right-button tap clears visible, which turns the step into ANALYZE
                            // below.
                            if ("Right".equals(buddy.button)) {
                                act.visible = false;
                            }

                            // Taps not aimed at an element, or whose label is an xpath selector,
                            // take the image path. Other element taps go to resolveSelector, which
                            // builds a text selector instead of an image.
                            if (!buddy.isElementTarget || (act.label != null && act.label.startsWith("xpath="))) {
                                BufferedImage image = buddy.screenshot.getImage();
                                // Without a web dump, applyElementSelector may replace
                                // buddy.attributes with the tapped node's attributes before the
                                // matching below reads them.
                                if (!act.done) {
                                    applyElementSelector(buddy, act);
                                }
                                AppSettings settings = AppSettings.getInstance();
                                ImageDomain domain = settings.currentDomain;
                                // Images created earlier in this run are appended so a repeated
                                // tap can match them.
                                ArrayList<ImageEntry> models = domain.getImageObjects();
                                models.addAll(newImages);

                                // The crop box defaults to 1x1 at the origin, and an event with no
                                // bounds is given that box so createImageFromEvent can read it.
                                // Right and bottom limits past the image are set to one less than
                                // its size.
                                int x0 = 0;
                                int y0 = 0;
                                int x1 = 1;
                                int y1 = 1;
                                if (buddy.bounds == null) {
                                    buddy.bounds = new Rectangle(0, 0, 1, 1);
                                } else {
                                    x0 = buddy.bounds.x;
                                    if (x0 < 0)
                                        x0 = 0;
                                    y0 = buddy.bounds.y;
                                    if (y0 < 0)
                                        y0 = 0;
                                    x1 = buddy.bounds.x + buddy.bounds.width;
                                    if (x1 > image.getWidth())
                                        x1 = image.getWidth() - 1;
                                    y1 = buddy.bounds.y + buddy.bounds.height;
                                    if (y1 > image.getHeight())
                                        y1 = image.getHeight() - 1;
                                }

                                // child is the fallback image that createImageFromEvent keeps when
                                // RegionDetector finds nothing inside the bounds.
                                BufferedImage child = ImageUtils.crop(image, new Rectangle(x0, y0,
                                        x1 - x0, y1 - y0));

                                ImageEntry matchingModel = null;
                                DeviceType selectPlatform = platformOf(buddy);
                                boolean matched = false;
                                // Searches for an existing image whose object is enabled for this
                                // event's platform and whose stored attributes equal the event's
                                // attribute by attribute. The first match stops the search.
                                Iterator iterator = models.iterator();
                                while (iterator.hasNext()) {
                                    ImageEntry testedModel = (ImageEntry) iterator.next();
                                    if (testedModel.complexObject == null)
                                        continue;
                                    if (testedModel.complexObject != null &&
                                            testedModel.complexObject.isEnabledFor(selectPlatform)) {
                                        ImageObject testedObject = testedModel.complexObject;
                                        // empty ends true only when a class is present and at
                                        // least one of text, placeholder, accessibility label,
                                        // xpath or accessibility id is non-empty. Otherwise
                                        // matched stays false, so a tap on an element with no
                                        // identifying values never reuses an image.
                                        if (selectPlatform == DeviceType.IOS_APP) {
                                            String bbClass = buddy.attributes.get("class");
                                            String bbText = buddy.attributes.get("text");
                                            String placeholder = buddy.attributes.get("placeholder");
                                            String accId = buddy.attributes.get("accessibilityIdentifier");
                                            String accLabel = buddy.attributes.get("accessibilityLabel");
                                            String xpath = buddy.attributes.get("xpath");
                                            boolean empty = true;
                                            if (bbClass == null || bbClass.isEmpty())
                                                empty = false;
                                            if ((bbText == null || bbText.isEmpty()) && (placeholder == null || placeholder.isEmpty()) && (accLabel == null || accLabel.isEmpty()) && (xpath == null || xpath.isEmpty()) && (accId == null || accId.isEmpty()))
                                                empty = false;
                                            matched = empty && sameText(testedObject.getIosAccessibilityId(), buddy.attributes.get("accessibilityIdentifier")) && sameText(testedObject.getIosAccessibilityLabel(), buddy.attributes.get("accessibilityLabel")) && sameText(testedObject.getIosClass(), buddy.attributes.get("class")) && sameText(testedObject.getIosPlaceholder(), buddy.attributes.get("placeholder")) && sameText(testedObject.getIosText(), buddy.attributes.get("text")) && sameText(testedObject.getIosXpath(), buddy.attributes.get("xpath"));
                                        } else if (selectPlatform == DeviceType.IOS) {
                                            String bbClass = buddy.attributes.get("class");
                                            String bbText = buddy.attributes.get("text");
                                            String placeholder = buddy.attributes.get("placeholder");
                                            String accId = buddy.attributes.get("accessibilityIdentifier");
                                            String accLabel = buddy.attributes.get("accessibilityLabel");
                                            String xpath = buddy.attributes.get("xpath");
                                            boolean empty = true;
                                            if (bbClass == null || bbClass.isEmpty())
                                                empty = false;
                                            if ((bbText == null || bbText.isEmpty()) && (placeholder == null || placeholder.isEmpty()) && (accLabel == null || accLabel.isEmpty()) && (xpath == null || xpath.isEmpty()) && (accId == null || accId.isEmpty()))
                                                empty = false;
                                            matched = empty && sameText(testedObject.getIosAccessibilityId(), buddy.attributes.get("accessibilityIdentifier")) && sameText(testedObject.getIosAccessibilityLabel(), buddy.attributes.get("accessibilityLabel")) && sameText(testedObject.getIosClass(), buddy.attributes.get("class")) && sameText(testedObject.getIosPlaceholder(), buddy.attributes.get("placeholder")) && sameText(testedObject.getIosText(), buddy.attributes.get("text")) && sameText(testedObject.getIosXpath(), buddy.attributes.get("xpath"));
                                        } else if (selectPlatform == DeviceType.ANDROID) {
                                            String bbClass = buddy.attributes.get("class");
                                            String bbText = buddy.attributes.get("text");
                                            String placeholder = buddy.attributes.get("hint");
                                            String accId = buddy.attributes.get("id");
                                            String accLabel = buddy.attributes.get("xpath");
                                            boolean empty = true;
                                            if (bbClass == null || bbClass.isEmpty())
                                                empty = false;
                                            if ((bbText == null || bbText.isEmpty()) && (placeholder == null || placeholder.isEmpty()) && (accLabel == null || accLabel.isEmpty()) && (accId == null || accId.isEmpty()))
                                                empty = false;
                                            matched = empty && sameText(testedObject.getNativeText(), buddy.attributes.get("text")) &&
                                                    sameText(testedObject.getNativeId(), buddy.attributes.get("id")) &&
                                                    sameText(testedObject.getNativeHint(), buddy.attributes.get("hint")) &&
                                                    sameText(testedObject.getNativeClass(), buddy.attributes.get("class")) &&
                                                    sameText(testedObject.getNativeXpath(), buddy.attributes.get("xpath"));
                                        } else if (selectPlatform == DeviceType.BB) {
                                            // Compares only class and text, with no presence gate.
                                            // Through sameText, a value missing on both sides
                                            // counts as equal.
                                            matched = sameText(testedObject.getBbClass(), buddy.attributes.get("class")) && sameText(testedObject.getBbText(), buddy.attributes.get("text"));
                                        } else if (selectPlatform == DeviceType.WP8) {
                                            String bbClass = buddy.attributes.get("class");
                                            String bbText = buddy.attributes.get("text");
                                            String placeholder = buddy.attributes.get("name");
                                            String accId = buddy.attributes.get("content");
                                            String accLabel = buddy.attributes.get("xpath");
                                            boolean empty = true;
                                            if (bbClass == null || bbClass.isEmpty())
                                                empty = false;
                                            if ((bbText == null || bbText.isEmpty()) && (placeholder == null || placeholder.isEmpty()) && (accLabel == null || accLabel.isEmpty()) && (accId == null || accId.isEmpty()))
                                                empty = false;
                                            matched = empty && sameText(testedObject.getWpClass(), buddy.attributes.get("class")) && sameText(testedObject.getWpName(), buddy.attributes.get("name")) && sameText(testedObject.getWpContent(), buddy.attributes.get("content")) && sameText(testedObject.getWpText(), buddy.attributes.get("text")) && sameText(testedObject.getWpXpath(), buddy.attributes.get("xpath"));
                                        }
                                        if (matched) {
                                            matchingModel = testedModel;
                                            break;
                                        }
                                    }
                                }
                                if (matched && matchingModel != null) {
                                    if (!matchingModel.complexObject.isEnabledFor(selectPlatform))
                                        applyElementAttributes(buddy, matchingModel.complexObject, models);
                                    // A reused image marks the step multiTouch. The object
                                    // registration after the walk skips such steps, and the emit
                                    // loop uses the flag to leave the image's locator method
                                    // unchanged.
                                    act.multiTouch = true;
                                    matchedImages.add(matchingModel);
                                    act.image = matchingModel;
                                } else {
                                    // With no existing match, createImageFromEvent builds a new
                                    // image and may return null when the screenshot has no image.
                                    act.image = createImageFromEvent(buddy, act, child, models);
                                }

                            } else {
                                resolveSelector(buddy, act);
                            }

                            // Right-button taps are emitted as a plain createStep on the element,
                            // without a click.
                            if (!act.visible)
                                act.eventType = ActionType.ANALYZE;
                            steps.add(act);
                        } else {
                            // For other events, processClick reads the MouseDown, MouseClicked and
                            // MouseUp sequence. It returns false, and no step is added, for any
                            // other event type or an incomplete sequence.
                            if (processClick(evt, act)) {
                                steps.add(act);
                            }
                        }

                        // A wheel event becomes a PINCH step holding the wheel amount in
                        // swipeSteps. The merge pass later adds the amounts of adjacent wheel
                        // steps at the same point and direction.
                        if (events[currentIndex].eventType == EventType.MouseWheel) {
                            RecordedEvent wheelEvt = events[currentIndex];
                            act = new ActionState();
                            act.eventType = ActionType.PINCH;
                            act.endTime = wheelEvt.time;
                            act.x = wheelEvt.x;
                            act.y = wheelEvt.y;
                            act.swipeSteps = wheelEvt.wheelAmount;
                            act.scrollUp = wheelEvt.scrollUp;
                            steps.add(act);
                        }
                        // Runs after every titled event. Starting at the cursor, it gathers key
                        // events into one SEND_TEXT step and advances currentIndex past them. It
                        // adds nothing unless a KeyDown is reached through only KeyUp and Scene
                        // events.
                        flushTypedText();
                        if (!evt.windowTitle.startsWith(ImageStudioApp.pname) && titleChanged) {
                            cancelToken.setProgress(currentIndex);
                        }
                    } catch (Throwable t) {
                        ErrorReporter.getInstance().report(t);
                        break;
                    }
                // The increment moves past the last event the helpers consumed, since they leave
                // the cursor on it.
                currentIndex++;
            }

            // Screenshot models are written and registered only after the walk. Each add also
            // selects the new model, so the last one ends up selected; the store is locked while
            // the lists change.
            for (ProjectModel map : imageModels) {
                ProjectManager store = ProjectManager.getInstance();
                ProjectModel model = map;
                model.write();
                synchronized (store) {
                    store.models.add(model);
                    store.setSelectedIndex(store.models.size() - 1);
                    ProjectModelRepository.getInstance().add(model);
                }
            }
            ProjectManager.getInstance().refresh();
            // Each surviving step that created its own image, rather than reusing one, gets an
            // ImageObject registered in ObjectRepository. That object is the image's own complex
            // object, unless it is missing or still named tmp.
            HashSet<ImageObject> createdObjects = new HashSet<>();
            for (ActionState step : steps) {
                if (step.image != null && step.waitForIdle && !step.multiTouch) {
                    if (!createdObjects.contains(step.image)) {
                        ImageObject object;
                        // tmp objects come from processClick's crops. They are replaced by a fresh
                        // object named with uniqueImageName from element, giving element,
                        // element_1 and so on.
                        if (step.image.complexObject != null && !"tmp".equals(step.image.complexObject.getName())) {
                            object = step.image.complexObject;
                        } else {
                            object = new ImageObject(step.image);
                            object.setName(uniqueImageName(AppSettings.getInstance().currentDomain.getImageObjects(), "element"), true, true);
                        }
                        ObjectRepository.getInstance().add(object);
                        createdObjects.add(object);
                        // Clears cachedResult on the image once its object is registered.
                        step.image.cachedResult = null;
                    }
                }
            }
            System.gc();
            ObjectsTableModel.getInstance().fireTableDataChanged();
            // Only entries with waitForIdle set take part in merging and emitting.
            ArrayList<ActionState> tmp = new ArrayList<>();
            for (ActionState step : steps) {
                if (step.waitForIdle) {
                    tmp.add(step);
                }
            }
            for (; ; ) {
                // merge one pair of adjacent steps per pass, then rescan
                boolean changed = false;
                for (int i = 0; i < tmp.size(); i++) {
                    ActionState buddy = tmp.get(i);
                    // Two adjacent SEND_TEXT entries are joined when neither text contains }, so
                    // braced keys stay on their own. For example, ab then cd become abcd. The
                    // absorbed entry loses waitForIdle and is removed by the filter below.
                    if (buddy.eventType == ActionType.SEND_TEXT && i != tmp.size() - 1) {
                        final ActionState nextStep = tmp.get(i + 1);
                        if (nextStep.eventType == ActionType.SEND_TEXT &&
                                buddy.text != null && nextStep != null && !buddy.text.contains("}") &&
                                !nextStep.text.contains("}")) {
                            buddy.text = buddy.text + nextStep.text;
                            changed = true;
                            nextStep.waitForIdle = false;
                            break;
                        }
                    }
                    // An entry followed by a PINCH at the same x and y with the same scrollUp
                    // absorbs that PINCH's swipeSteps. For example, wheel amounts 3 and 2 become
                    // 5. Only the following entry's type is checked.
                    if (tmp.size() > i + 1) {
                        final ActionState nextStep = tmp.get(i + 1);
                        final ActionState l = tmp.get(i + 1);
                        if (l.eventType == ActionType.PINCH &&
                                buddy.scrollUp == nextStep.scrollUp &&
                                buddy.x == nextStep.x && buddy.y == nextStep.y) {
                            buddy.swipeSteps += nextStep.swipeSteps;
                            nextStep.waitForIdle = false;
                            changed = true;
                            break;
                        }
                    }
                }
                // Removes the entries absorbed in this pass before the next pass or the emit loop
                // reads tmp.
                Iterator<ActionState> it = tmp.iterator();
                while (it.hasNext()) {
                    ActionState buddy = it.next();
                    if (!buddy.waitForIdle)
                        it.remove();
                }
                // After any merge the scan restarts from the start, so a run of three folds one
                // pair per pass. Only a pass with no change reaches the emit loop.
                if (changed)
                    continue;
                // End time of the previous emitted entry, used by addWaitStep; -1 before the
                // first. Entries skipped by continue do not update it.
                long prevEndTime = -1;
                for (int i = 0; i < tmp.size(); i++) {
                    actionCount++;
                    ScriptStep step = null;
                    selector = null;
                    platform = null;
                    // The platform argument is the current domain's name; in headless mode it
                    // stays null unless a selector step sets it below.
                    if (!ImageStudioApp.headless) {
                        AppSettings settings = AppSettings.getInstance();
                        platform = settings.currentDomain.getName();
                    }
                    ActionState buddy = tmp.get(i);
                    // Entries built by resolveSelector (longPress) use their label as selector,
                    // with WEB when a web dump was present and NATIVE otherwise. Image entries use
                    // the image's name.
                    if (buddy.longPress) {
                        if (buddy.done) {
                            platform = "WEB";
                        } else
                            platform = "NATIVE";
                        selector = buddy.label;
                    } else if (buddy.image != null)
                        selector = buddy.image.getName();

                    // A title is emitted only when a non-title entry follows, so back-to-back
                    // titles keep just the last one. A title equal to the scenario's last title is
                    // not emitted again.
                    if (buddy.eventType.equals(ActionType.SET_TITLE)) {
                        if (i == tmp.size() - 1 || tmp.get(i + 1).eventType.equals(ActionType.SET_TITLE))
                            continue;

                        step = ScenarioUpdater.createSetTitleStep(buddy.title);
                        if (buddy.title.equals(ScenarioUpdater.getInstance().getLastTitle()))
                            continue;
                    } else if (buddy.eventType.equals(ActionType.CLICK)) {
                        addWaitStep(prevEndTime, buddy, platform, selector);
                        // A positive xOffset means the target was found as text to the left of the
                        // click, so an offset click is emitted. A right-button click of that kind
                        // is dropped.
                        if (buddy.xOffset > 0) {
                            if (!buddy.visible) {
                                continue;
                            }
                            step = ScenarioUpdater.createClickOffsetStep(platform, selector, buddy.index, buddy.clickCount, buddy.xOffset, 0, buddy.visible);
                        } else {
                            // A device-action click directly followed by a SEND_TEXT whose text
                            // does not start with { can be emitted as one tagged text step. Off
                            // ANDROID it always folds. On ANDROID it folds only when the target
                            // takes text input or had a web dump, or when its selector came from a
                            // disabled element (ignored).
                            boolean nextSendWillSuffice = false;
                            if (buddy.skipped) {
                                if (tmp.size() > i + 1 && tmp.get(i + 1).eventType == ActionType.SEND_TEXT &&
                                        tmp.get(i + 1).text != null &&
                                        !tmp.get(i + 1).text.startsWith("{")) {
                                    if (!(this.platform != DeviceState.ANDROID || tmp.get(i).pressed || buddy.done)) {
                                        nextSendWillSuffice = false;
                                    } else
                                        nextSendWillSuffice = true;
                                    if (this.platform == DeviceState.ANDROID && buddy.ignored) {
                                        nextSendWillSuffice = true;
                                    }
                                }
                            }
                            // The tagged step consumes the following text entry, hence i++. On
                            // ANDROID a text= selector becomes partial_text=. A newly created
                            // object located by text switches to partial_text on ANDROID and
                            // placeholder on iOS.
                            if (nextSendWillSuffice) {
                                if (selector != null && selector.startsWith("text=") && this.platform == DeviceState.ANDROID)
                                    selector = "partial_" + selector;
                                if (this.platform == DeviceState.ANDROID && !buddy.multiTouch &&
                                        "text".equals(buddy.image.complexObject.getNativeMethodFor(DeviceType.ANDROID))) {
                                    buddy.image.complexObject.setNativeMethodFor("partial_text", DeviceType.ANDROID);
                                    buddy.image.complexObject.setIosMethod("placeholder");
                                }

                                step = ScenarioUpdater.createStepWithTag(platform, selector, buddy.index, tmp.get(i + 1).text);
                                i++;
                            } else if (buddy.enabled) {
                                // enabled was set for presses held longer than 700 ms, so these
                                // become long-click steps.
                                step = ScenarioUpdater.createLongClickStep(platform, selector, buddy.index, buddy.clickCount);
                            } else {
                                // A right-button click that is not folded or long-pressed is not
                                // emitted at all.
                                if (!buddy.visible) {
                                    continue;
                                }
                                step = ScenarioUpdater.createClickStep(platform, selector, buddy.index, buddy.clickCount, buddy.visible);
                            }
                        }
                    } else if (buddy.eventType.equals(ActionType.DRAG)) {
                        // For drags, pageIndex and retries hold the dx and dy that processClick
                        // measured.
                        addWaitStep(prevEndTime, buddy, platform, selector);
                        step = ScenarioUpdater.createDragStep(platform, selector, buddy.index, buddy.pageIndex, buddy.retries);
                    } else if (buddy.eventType.equals(ActionType.CLICK_COOR)) {
                        // hint holds the name of the screenshot model saved for this coordinate
                        // click.
                        step = ScenarioUpdater.createClickCoordinateStep(buddy.x, buddy.y, buddy.clickCount, buddy.hint, null);
                    } else if (buddy.eventType.equals(ActionType.LAUNCH)) {
                        step = ScenarioUpdater.createLaunchStep(buddy.activityName);
                    } else if (buddy.eventType.equals(ActionType.PINCH)) {
                        step = ScenarioUpdater.createWheelStep(buddy.scrollUp, buddy.x, buddy.y, buddy.swipeSteps);
                    } else {
                        // Consecutive SWIPE entries are treated as one run. On ANDROID, IOS or
                        // WINDOWS_PHONE, a run followed by an ANALYZE, or by a CLICK without a web
                        // dump, is replaced by one checked step for that click's element, and i
                        // jumps to the run's end. The click itself is emitted on the next
                        // iteration.
                        if (buddy.eventType.equals(ActionType.SWIPE)) {
                            addWaitStep(prevEndTime, buddy, platform, selector);
                            int index = i;
                            while (tmp.size() > index + 1 && tmp.get(index + 1).eventType == ActionType.SWIPE) {
                                index++;
                            }
                            if (tmp.size() > index + 1 &&
                                    (!tmp.get(index + 1).done && tmp.get(index + 1).eventType == ActionType.CLICK ||
                                            tmp.get(index + 1).eventType == ActionType.ANALYZE) &&
                                    (this.platform == DeviceState.ANDROID || this.platform == DeviceState.IOS || this.platform == DeviceState.WINDOWS_PHONE)) {
                                // swipe until the element of the following click is visible
                                i = index;
                                DeviceType platformType = DeviceType.ANDROID;
                                if (this.platform == DeviceState.IOS) {
                                    platformType = DeviceType.IOS_APP;
                                }
                                if (this.platform == DeviceState.WINDOWS_PHONE) {
                                    platformType = DeviceType.WP8;
                                }
                                buddy = tmp.get(i + 1);
                                // Image entries supply method=value from their object for the
                                // mapped device type. Selector entries supply their label, with
                                // the list selector from script as the first argument.
                                if (!buddy.longPress)
                                    step = ScenarioUpdater.createStepChecked("", buddy.image.complexObject.getNativeMethodFor(platformType) + "=" + buddy.image.complexObject.getNativeValueFor(platformType), 0, false);
                                else {
                                    String sel = buddy.label;
                                    // On ANDROID, an xpath label from a disabled element is
                                    // reduced to text=<value> when it holds an @text='...'
                                    // predicate. For example, xpath=//a[@text='OK'] gives text=OK.
                                    if (this.platform == DeviceState.ANDROID && buddy.ignored && buddy.label.startsWith("xpath=")) {
                                        Pattern pattern = Pattern.compile("\\@text\\=\\'([^\\']+)\\'");
                                        Matcher matcher = pattern.matcher(buddy.label);
                                        if (matcher.find()) {
                                            sel = "text=" + matcher.group(1);
                                        }
                                    }
                                    step = ScenarioUpdater.createStepChecked(buddy.script, sel, buddy.index, false);
                                }
                            } else {
                                // A run that lies between a web-dump entry and a web-dump CLICK is
                                // dropped on those platforms. Otherwise only this swipe is
                                // emitted, and the next iteration handles the rest of the run one
                                // by one.
                                if (i > 0 && tmp.size() > index + 1 && tmp.get(i - 1).done &&
                                        tmp.get(index + 1).done && tmp.get(index + 1).eventType == ActionType.CLICK &&
                                        (this.platform == DeviceState.ANDROID || this.platform == DeviceState.IOS || this.platform == DeviceState.WINDOWS_PHONE)) {
                                    i = index;
                                    continue;
                                } else {
                                    step = ScenarioUpdater.createSwipeStep(buddy.direction, buddy.duration, buddy.startTime);
                                }
                            }
                        } else if (buddy.eventType.equals(ActionType.SEND_TEXT)) {
                            // Before an {ENTER}, the scenario's last step is checked. If it is a
                            // tagged text step on WEB, a click on the same selector and index is
                            // inserted before it. The tagged method is recognised by comparing
                            // with a dummy createStepWithTag step: argument 0 is the platform, and
                            // arguments 1 and 2 are reused as selector and index.
                            if ("{ENTER}".equalsIgnoreCase(buddy.text)) {
                                ScenarioUpdater updater = ScenarioUpdater.getInstance();
                                ScenarioFile script = updater.scenario;
                                ArrayList<ScriptStep> scriptSteps = script.steps;
                                if (!scriptSteps.isEmpty()) {
                                    ScriptStep last = scriptSteps.get(scriptSteps.size() - 1);
                                    ScriptStep dummy = ScenarioUpdater.createStepWithTag("", "", 0, "");
                                    if (last.method.equals(dummy.method)) {
                                        String line = ((ScriptArgument) last.arguments.get(0)).getValue();
                                        if ("WEB".equalsIgnoreCase(line)) {
                                            String webSelector = ((ScriptArgument) last.arguments.get(1)).getValue();
                                            String indexValue = ((ScriptArgument) last.arguments.get(2)).getValue();
                                            ScriptStep wrapper = ScenarioUpdater.createClickStep(line, webSelector, parseIntOrZero(indexValue), 1, true);
                                            scriptSteps.add(scriptSteps.size() - 1, wrapper);
                                        }
                                    }
                                }
                            }
                            if (buddy.text.toLowerCase().equalsIgnoreCase("{closekeyboard}")) {
                                step = ScenarioUpdater.createCloseKeyboardStep();
                            } else {
                                // Plain text followed by more plain text is carried into the next
                                // entry instead of being emitted, so the whole run goes out once.
                                // For example, ab, cd and ef are sent as abcdef.
                                if (i < tmp.size() - 1 && tmp.get(i + 1).eventType.equals(ActionType.SEND_TEXT) &&
                                        !isSpecialKey(tmp.get(i + 1).text) && !isSpecialKey(buddy.text)) {
                                    tmp.get(i + 1).text = buddy.text + tmp.get(i + 1).text;
                                    continue;
                                }

                                step = ScenarioUpdater.createSendTextStep(buddy.text);
                            }
                        } else if (buddy.eventType.equals(ActionType.ANALYZE)) {
                            // On ANDROID, a text= selector for an ANALYZE on a text-input target
                            // is made partial.
                            if (this.platform == DeviceState.ANDROID && selector != null && tmp.get(i).pressed && selector.startsWith("text="))
                                selector = "partial_" + selector;
                            step = ScenarioUpdater.createStep(platform, selector, buddy.index);
                        }
                    }
                    // Coordinates are copied only when both are positive; otherwise the step keeps
                    // its own values.
                    if (buddy.x > 0 && buddy.y > 0) {
                        step.x = buddy.x;
                        step.y = buddy.y;
                    }
                    ScenarioUpdater.getInstance().addStep(step);
                    prevEndTime = buddy.endTime;
                }
                // Commits only when at least one entry survived merging, even if all of them were
                // skipped.
                if (tmp.size() > 0) {
                    ScenarioUpdater.getInstance().commit();
                }
                break;
            }
        } catch (CommandCancelException e) {
            return actionCount;
        } finally {
            if (!ImageStudioApp.headless) {
                AppSettings settings = AppSettings.getInstance();
                ProjectController.getInstance().zoneChanged(settings.currentDomain);
            }
        }
        return actionCount;
    }

    /**
     * Parses a decimal int. Null or unparsable text gives 0 and logs a warning. For example, 12
     * gives 12 and 1.5 gives 0.
     */
    private static int parseIntOrZero(String val) {
        int result;
        try {
            result = Integer.parseInt(val);
        } catch (Exception e) {
            result = 0;
            log.warn("Failed to convert " + val + " into integer");
        }

        return result;
    }

    /**
     * Adds a SET_TITLE step when the window changes. Titles of the application's own windows, Task
     * Switching and a repeat of the current title add nothing. A repeat of the last delay value
     * other than -1 also adds nothing. In headless mode no title is ever recorded.
     */
    private void updateTitle(RecordedEvent evt) {

        String title = evt.windowTitle;

        // A delay of 0 always forces the title desktop, before any other check.
        if (evt.delay == 0) {
            // the capture is desktop use this title
            title = "desktop";
        }

        if (title == null || title.isEmpty())
            return;
        if (title.startsWith(ImageStudioApp.pname))
            return;
        // Titles containing one of three browser names collapse to that name, so different pages
        // in the same browser count as one window.
        if (title.contains("Windows Internet Explorer")) {
            title = "Windows Internet Explorer";
        } else if (title.contains("Mozilla Firefox")) {
            title = "Mozilla Firefox";
        } else if (title.contains("Google Chrome")) {
            title = "Google Chrome";
        }
        // A delay equal to the remembered window id counts as the same window even under a
        // different title.
        if (title.equals(currentTitle) || (evt.delay != -1 && titleWindowId == evt.delay))
            return;
        else if ("Task Switching".equals(title))
            return;
        else if (title.isEmpty() ||
                (evt.bounds != null &&
                        (evt.bounds.width == 0 || evt.bounds.height == 0)) ||
                "start menu".equals(title.toLowerCase()) ||
                "program manager".equals(title.toLowerCase())) {
            // Zero-size bounds and the start menu and program manager titles (compared in lower
            // case) all count as the desktop.
            title = "desktop";
        }
        if (title.equals(currentTitle))
            return;
        if (ImageStudioApp.headless)
            return;
        currentTitle = title;
        titleWindowId = evt.delay;
        ActionState step = new ActionState();
        step.eventType = ActionType.SET_TITLE;
        step.title = currentTitle;
        steps.add(step);
        titleChanged = true;
    }

    /**
     * Walks back over earlier Scene events while the target still appears to be in place, to pick
     * the screenshot the image is taken from. A scene is accepted while its point lies within 15
     * pixels of (x, y), or while its bounds-relative point falls inside bounds. With varying set,
     * a scene where RegionDetector finds nothing around (x, y) ends the walk; finder exceptions
     * count as found.
     */
    private int findSceneIndex(int startIndex, int x, int y, Rectangle bounds, int epsilon, boolean varying) {
        int origIndex = startIndex;
        // The first fallback is the nearest Scene before startIndex. A backward search that allows
        // every event type finds it.
        int lastFoundIndex = findNextEvent(false, -1, startIndex - 1, EventType.Scene, -1, 0, EventType.values());
        for (; ; ) {
            if (cancelToken != null && cancelToken.isCancelled())
                throw new CommandCancelException();
            // Each pass steps back to the previous Scene. Running out of scenes, or reaching one
            // without bounds, ends the walk.
            startIndex = findNextEvent(false, -1, startIndex - 1, EventType.Scene, -1, 0, EventType.values());
            if (startIndex == -1 || events[startIndex] == null || events[startIndex].bounds == null) {
                break;
            }

            final RecordedEvent sceneEvt = events[startIndex];
            // The scene's point relative to its own bounds, compared with the padded region from
            // processClick.
            int ax = sceneEvt.x - events[startIndex].bounds.x;
            int ay = sceneEvt.y - events[startIndex].bounds.y;
            // clipped stays true unless the scene's relative point lies inside the region, edges
            // included. A scene inside the region is accepted even if its point moved more than 15
            // pixels.
            boolean clipped = true;
            if (bounds != null) {
                if (varying) {
                    try {
                        RegionDetector li = new RegionDetector(events[startIndex].screenshot.getImage(), new Rectangle(
                                x - settings.minCount / 2, y - settings.minCount / 2, settings.minCount, settings.minCount),
                                settings.holdTimeout, settings.minDistance, settings.maxDistance, settings.maxGap);
                        if (!li.detect(true))
                            break;
                    } catch (Exception ex) {

                    }
                }
                if (ax >= bounds.x && ax <= bounds.x + bounds.width && ay >= bounds.y && ay <= bounds.y + bounds.height) {
                    clipped = false;
                }
            }

            // For example, a scene point 9 pixels right and 12 pixels down is sqrt(81+144) = 15
            // pixels away. It is still accepted, since only distances above 15 outside the region
            // end the walk.
            double dbl = Math.sqrt(Math.pow(x - sceneEvt.x, 2) + Math.pow(y - sceneEvt.y, 2));
            if (dbl > 15 && clipped)
                break;
            lastFoundIndex = startIndex;
        }
        // If the walk ran out of scenes, the last accepted scene is returned and remembered. If it
        // stopped on a rejected scene that differs from the one last returned and lies 15 or more
        // pixels from the click on either axis, that scene is returned. Otherwise the click's own
        // index is used.
        if (startIndex == -1) {
            this.lastFoundIndex = lastFoundIndex;
            return lastFoundIndex;
        } else if (this.lastFoundIndex != startIndex &&
                (Math.abs(events[origIndex].x - events[startIndex].x) >= 15 ||
                        Math.abs(events[origIndex].y - events[startIndex].y) >= 15)) {
            this.lastFoundIndex = startIndex;
            return startIndex;
        }
        return origIndex;
    }

    /**
     * Returns the event's bounds clipped to the image. Bounds with no width or height select the
     * whole image. For example, bounds (-5, 10, 200, 50) on a 150x100 image give (0, 10, 150, 50),
     * because x moves to 0 before the width is cut to the image.
     */
    private Rectangle clampedRect(int index, BufferedImage image) {
        int x = events[index].bounds.x;
        int y = events[index].bounds.y;
        int w = events[index].bounds.width;
        int h = events[index].bounds.height;
        if (events[index].bounds.width <= 0 || events[index].bounds.height <= 0) {
            x = 0;
            y = 0;
            w = image.getWidth();
            h = image.getHeight();
            return new Rectangle(x, y, w, h);
        }
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x + w > image.getWidth())
            w = image.getWidth() - x;
        if (y + h > image.getHeight())
            h = image.getHeight() - y;
        return new Rectangle(x, y, w, h);
    }

    /**
     * Finds the region to use as the image for a click at (x, y), relative to holder.rec. It
     * tries, in order: text to the left of a blank point (only when full is set); RegionDetector in
     * a DIM-sized box; the same search with 1.5 times the distance and gap limits; then eight
     * shifted boxes. Returns either a found region with fullScreen true, or a box padded by 3
     * pixels with fullScreen false.
     */
    private RegionSpec findRegion(int x, int y, ScreenshotHolder holder, int DIM, boolean full) {

        Rectangle rectangle;
        int lastWidth = -1;
        // The search box is DIM pixels square, centred on the click and clipped at zero. For
        // example, DIM 40 at (10, 50) gives x0 0, y0 30, x1 30 and y1 70.
        int width = (DIM / 2);
        int x0 = x - width;
        int y0 = y - width;
        final int WIDTH_INCREMENT = 20, HEIGHT_INCREMENT = 20;
        int x1 = x + width;
        int y1 = y + width;
        if (x0 < 0)
            x0 = 0;
        if (y0 < 0)
            y0 = 0;
        // widen the holder's area when the search box reaches past it
        if (x1 < 0) {
            // holder.rec is widened to x1, plus 20 pixels when that still fits inside the source
            // image, else to the image's right edge. The height below follows the same rule. The
            // cached image is dropped whenever rec changes.
            x1 = 0;
        } else if (holder.rec.x + x1 > holder.sourceImage.getWidth() || x1 >= holder.rec.width) {
            if (holder.rec.x + x1 > holder.sourceImage.getWidth()) {
                x1 = holder.sourceImage.getWidth() - holder.rec.x;
            }
            holder.rec.width = x1;
            if (holder.rec.x + holder.rec.width + WIDTH_INCREMENT < holder.sourceImage.getWidth()) {
                holder.rec.width += WIDTH_INCREMENT;
            } else {
                holder.rec.width = holder.sourceImage.getWidth() - holder.rec.x;
            }
            holder.cachedImage = null;
        }
        if (y1 < 0) {
            y1 = 0;
        } else if (holder.rec.y + y1 > holder.sourceImage.getHeight() || y1 >= holder.rec.height) {
            if (holder.rec.y + y1 > holder.sourceImage.getHeight()) {
                y1 = holder.sourceImage.getHeight() - holder.rec.y;
            }
            holder.rec.height = y1;
            if (holder.rec.y + holder.rec.height + HEIGHT_INCREMENT < holder.sourceImage.getHeight()) {
                holder.rec.height += HEIGHT_INCREMENT;
            } else {
                holder.rec.height = holder.sourceImage.getHeight() - holder.rec.y;
            }
            holder.cachedImage = null;
        }

        if (full) {
            // Only the second call in processClick sets full. A 24x6 box centred on the click,
            // clipped to holder.rec, is tested for uniformity first.
            rectangle = new Rectangle(x - 12, y - 3, 24, 6);
            if (rectangle.x < 0)
                rectangle.x = 0;
            if (rectangle.y < 0)
                rectangle.y = 0;
            if (rectangle.x + rectangle.width >= holder.rec.width)
                rectangle.width = holder.rec.width - (rectangle.x + 1);
            if (rectangle.y + rectangle.height >= holder.rec.height)
                rectangle.height = holder.rec.height - (rectangle.y + 1);
            if (ImageUtils.isUniform(holder.getImage(), rectangle)) {
                // nothing under the click: look for content to its left
                rectangle.width = 8;
                Rectangle max = rectangle;
                RegionSpec region = null;
                for (int i = 0; i < 250; i += settings.scrollStep) {
                    if (i > rectangle.x)
                        i = rectangle.x;
                    // Once the offset is clamped at the box's x, the same offset would repeat, so
                    // the scan ends.
                    if (i == lastWidth) {
                        break;
                    }
                    lastWidth = i;
                    max = new Rectangle(rectangle.x - i, rectangle.y, rectangle.width, rectangle.height);
                    region = expandSelection(max, holder.getImage(), settings, cancelToken);
                    if (region.rec.x + region.rec.width <= rectangle.x && region.fullScreen && region.reverse) {
                        break;
                    }
                }
                if (region != null && region.fullScreen && region.reverse) {
                    // For example, a region at x 40 with width 60 found from a strip at x 120
                    // gives xOffset 120 - 40 + 60 = 140.
                    region.xOffset = max.x - region.rec.x + region.rec.width;
                    return region;
                }
            }

        }
        // The first full-box search uses the configured limits. A hit must cover more than 10
        // square pixels.
        rectangle = new Rectangle(x0, y0, x1 - x0, y1 - y0);
        RegionDetector finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
        try {
            boolean val = finder.detect(true);
            Rectangle res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                Rectangle mine = new Rectangle(res.x, res.y, res.width, res.height);
                // In full mode, a small hit (area under holdTimeout/5) with contrast is widened as
                // text by expandSelection. Other hits are returned as found.
                if (full && res.getWidth() * res.getHeight() < settings.holdTimeout / 5 & ImageUtils.hasContrast(holder.getImage(), res)) {
                    return expandSelection(mine, holder.getImage(), settings, cancelToken);
                }
                return new RegionSpec(res, true);
            }

            // The second try loosens the distance and gap limits by half, truncated to int; for
            // example, a maxGap of 7 becomes 10.
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) (settings.minDistance * 1.5), (int) (settings.maxDistance * 1.5), (int) (settings.maxGap * 1.5));
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                res = finder.getRegion();
                Rectangle mine = new Rectangle(res.x, res.y, res.width, res.height);
                if (full && res.getWidth() * res.getHeight() < settings.holdTimeout / 5 & ImageUtils.hasContrast(holder.getImage(), res)) {
                    return expandSelection(mine, holder.getImage(), settings, cancelToken);
                }
                return new RegionSpec(res, true);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        // retry with the search box shifted around the click point
        try {
            // The box is moved in place between tries. With s = scrollStep, the eight offsets from
            // the original box are (-s,0), (-s,-s), (-s,s), (s,s), (s,-s), (s,-3s), (0,-3s) and
            // (0,-s). For example, with s = 10 the first is (-10,0).
            rectangle.x -= settings.scrollStep;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            boolean val = finder.detect(true);
            Rectangle res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.y -= settings.scrollStep;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.y += settings.scrollStep << 1;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.x += settings.scrollStep << 1;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.y -= settings.scrollStep << 1;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.y -= settings.scrollStep << 1;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.x -= settings.scrollStep;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
            rectangle.y += settings.scrollStep << 1;
            finder = new RegionDetector(holder.getImage(), rectangle, (int) settings.holdTimeout,
                    (int) settings.minDistance, (int) settings.maxDistance, (int) settings.maxGap);
            val = finder.detect(true);
            res = finder.getRegion();
            if (val && res.width * res.height > 10) {
                return new RegionSpec(finder.getRegion(), true);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        // The last fallback is the original box padded by 3 pixels on each side that stays inside.
        // fullScreen false tells processClick that no region was found.
        rectangle = new Rectangle(x0, y0, x1 - x0, y1 - y0);
        if (x0 - 3 >= 0) {
            rectangle.x = x0 - 3;
            rectangle.width += 3;
        }
        if (y0 - 3 >= 0) {
            rectangle.y = y0 - 3;
            rectangle.height += 3;
        }
        if (x1 + 3 < holder.rec.width) {
            rectangle.width += 3;
        }
        if (y1 + 3 < holder.rec.height) {
            rectangle.height += 3;
        }
        return new RegionSpec(rectangle, false);
    }

    /**
     * Returns the screenshot of the nearest event at or before index that has one, or null when
     * none does.
     */
    private BufferedImage imageAt(int index) {
        for (int i = index; i >= 0; i--) {
            if (events[i].screenshot != null) {
                return events[i].screenshot.getImage();
            }
        }
        return null;
    }

    /**
     * True when an existing image, enabled for the device type, already uses the same locator
     * method and value. applyElementAttributes then turns iOS lookup off for the new object.
     */
    private static boolean containsElement(ArrayList<ImageEntry> models, String methodKey, String valueKey,
                                           DeviceType androidDevice) {
        for (ImageEntry model : models) {
            if (model.complexObject != null && model.complexObject.isEnabledFor(androidDevice) &&
                    methodKey.equals(model.complexObject.getNativeMethodFor(androidDevice)) &&
                    valueKey.equals(model.complexObject.getNativeValueFor(androidDevice))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new image for a device-action tap. It queues a screenshot model holding the event's
     * element tree and crops the detected region inside the event bounds, or keeps child. Locators
     * come from the web dump when there is one, otherwise from the event attributes. It returns
     * null when the screenshot has no image.
     */
    private ImageEntry createImageFromEvent(RecordedEvent evt, ActionState act, BufferedImage child,
                                            ArrayList<ImageEntry> models) {
        BufferedImage full = evt.screenshot.getImage();
        if (full == null)
            return null;
        ProjectModel pModel = new ProjectModel(evt.screenshot, ProjectManager.getInstance().nextName(), platform,
                full.getWidth(), full.getHeight());
        pModel.elementTree = evt.action;
        imageModels.add(pModel);
        ImageEntry model = new ImageEntry();
        new ImageObject(model);
        int x0 = evt.bounds.x;
        int y0 = evt.bounds.y;
        int x1 = evt.bounds.width;
        int y1 = evt.bounds.height;
        Rectangle capture = new Rectangle(x0, y0, x1, y1);
        TouchTiming settings = TouchTiming.forType(platform);
        RegionDetector finder = new RegionDetector(evt.screenshot.getImage(),
                new Rectangle(x0, y0, x1, y1), settings.holdTimeout, (int) settings.minDistance,
                (int) settings.maxDistance, (int) settings.maxGap);
        boolean val;
        if (val = finder.detect(true)) {
            Rectangle res = finder.getRegion();
            // The detected region replaces the bounds only when it is smaller and covers more than
            // 25 square pixels. For example, bounds 100x40 with a found 60x20 use the 60x20 crop,
            // while a found 4x5 keeps the bounds.
            if (res.width * res.height < capture.width * capture.height) {
                if (res.width * res.height > 25) {
                    capture = res;
                }
            }
            child = ImageUtils.crop(evt.screenshot.getImage(), capture);
        }
        model.setImage(child);
        model.setListener(AdvanceSimilarityMatcher.getInstance());
        model.similarity = 99;
        model.originatorX = capture.x;
        model.originatorY = capture.y;
        model.setOriginatorName(pModel.originator.getName());
        // Image lookup is turned off on the object; the locators set below are what identify it.
        model.complexObject.setImagesEnabled(false);

        if (act.done) {
            WebDumpElement elm = WebDumpElement.deserialize(evt.webDump);
            ImageObject imageObject = model.complexObject;
            // Later checks override earlier ones, so id beats name beats text as the web method,
            // while every present value is stored as an identifier. The object's name comes from
            // the text when there is one.
            if (elm != null) {
                if (elm.text != null && !elm.text.isEmpty())
                    imageObject.setName(NamedItem.toIdentifier(elm.text), true, true);

                if (elm.text != null && !elm.text.isEmpty()) {
                    imageObject.setWebEnabled(true);
                    imageObject.setWebMethod("text");
                    imageObject.setWebValue(elm.text);
                    imageObject.putWebIdentifier("text", elm.text);
                }
                if (elm.name != null && !elm.name.isEmpty()) {
                    imageObject.setWebEnabled(true);
                    imageObject.setWebMethod("name");
                    imageObject.setWebValue(elm.name);
                    imageObject.putWebIdentifier("name", elm.name);
                }
                if (elm.id != null && !elm.id.isEmpty()) {
                    imageObject.setWebEnabled(true);
                    imageObject.setWebMethod("id");
                    imageObject.setWebValue(elm.id);
                    imageObject.putWebIdentifier("id", elm.id);
                }

            }
        } else {
            // In the native case, attributes set the locators and name, and the image joins
            // newImages as created in this run.
            ImageObject imageObject = model.complexObject;
            if (imageObject == null)
                imageObject = new ImageObject();
            applyElementAttributes(evt, imageObject, models);
            newImages.add(model);
            act.multiTouch = false;
        }

        return model;
    }

    /**
     * Turns a MouseDown into a CLICK, DRAG, CLICK_COOR or ANALYZE step. The down must be followed
     * by MouseClicked, MouseUp and a second MouseClicked, each found by a forward search that may
     * step over only Scene and MouseMoved events. It returns false, adding nothing, when one is
     * missing, when the window is the application's own, or when no screenshot exists.
     */
    private boolean processClick(RecordedEvent evt, ActionState act) {
        if (!evt.eventType.equals(EventType.MouseDown))
            return false;

        int mouseClickIndex, mouseUpIndex;
        mouseClickIndex = findNextEvent(true, -1, currentIndex + 1, EventType.MouseClicked, 1000, evt.time, EventType.Scene, EventType.MouseMoved);
        if (mouseClickIndex == -1) {
            System.err.println("ID: " + currentIndex + " Mouse Click wasn't found");
            return false;
        }
        mouseUpIndex = findNextEvent(true, -1, mouseClickIndex + 1, EventType.MouseUp, 1000, evt.time, EventType.Scene, EventType.MouseMoved);
        if (mouseUpIndex == -1) {
            System.err.println("ID: " + currentIndex + " Mouse Up wasn't found");
            return false;
        }
        mouseClickIndex = findNextEvent(true, -1, mouseUpIndex + 1, EventType.MouseClicked, 1000, evt.time, EventType.Scene, EventType.MouseMoved);
        if (mouseClickIndex == -1) {
            System.err.println("ID: " + currentIndex + " 2'nd Mouse Click wasn't found");
            return false;
        }
        if (events[mouseClickIndex].windowTitle.startsWith(ImageStudioApp.pname)) {
            System.err.println("ID: " + currentIndex + " Application is " + ImageStudioApp.pname + " ignore");
            return false;
        }
        boolean isDrag = false;
        // Movement from the down point to the second MouseClicked that is longer than scrollStep
        // makes a drag. For example, dx 6 and dy 8 give 10 pixels, a drag only when scrollStep is
        // below 10.
        int dx = (events[mouseClickIndex].x - evt.x);
        int dy = (events[mouseClickIndex].y - evt.y);
        double len = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        if (len > settings.scrollStep) {
            isDrag = true;
        }
        // A MouseDoubleClick among the next 5 events, past only mouse and scene events, sets
        // clickCount to 2. It also moves the cursor to that event, so the walk resumes after it.
        int doubleIndex = findNextEvent(true, 5, mouseClickIndex + 1, EventType.MouseDoubleClick, -1, 0,
                EventType.MouseDown, EventType.MouseUp, EventType.MouseClicked, EventType.MouseMoved,
                EventType.Scene);
        int clickCount = 1;
        if (doubleIndex != -1) {
            clickCount = 2;
            currentIndex = doubleIndex;

        }
        String button = events[mouseClickIndex].button;
        int sceneIndex = mouseClickIndex;

        ScreenshotHolder mistakeHolder = new ScreenshotHolder();
        BufferedImage image;
        if ((image = imageAt(mouseClickIndex)) == null) {
            System.out.println("recording image found null unexpected");
            return false;
        }

        mistakeHolder.setSourceImage(image);
        mistakeHolder.rec = clampedRect(mouseClickIndex, image);
        // Click coordinates relative to the click event's window bounds, using x and y from the
        // MouseDown.
        int rx = x - events[mouseClickIndex].bounds.x;
        int ry = y - events[mouseClickIndex].bounds.y;

        boolean isTargeted = false;

        // A click event tagged with a device model uses its own screenshot. Otherwise a loose
        // region is found around the click (DIM = minCount*2, not full mode) and used to walk back
        // to the earliest scene where the target was still in place.
        if (events[mouseClickIndex].model != null &&
                events[mouseClickIndex].model != DeviceState.NONE) {
            isTargeted = true;
        }

        int imageIndex;
        if (isTargeted) {
            imageIndex = mouseClickIndex;
        } else {
            RegionSpec region = findRegion(rx, ry, mistakeHolder, settings.minCount << 1, false);
            // x and y move 15 pixels left and up, clamped at 0, while width and height grow by 30
            // whatever the clamp did.
            region.rec.x -= 15;
            if (region.rec.x < 0)
                region.rec.x = 0;
            region.rec.y -= 15;
            if (region.rec.y < 0)
                region.rec.y = 0;
            region.rec.width += 30;
            region.rec.height += 30;
            imageIndex = findSceneIndex(sceneIndex, events[mouseClickIndex].x, events[mouseClickIndex].y, region.rec, 15, region.fullScreen);
        }
        if (imageIndex == -1) {
            System.err.println("ID: " + currentIndex + " Image is missing in scene");
            return false;
        }
        // The holder is rebuilt from the chosen scene's screenshot but keeps the click event's
        // bounds as its area.
        mistakeHolder = new ScreenshotHolder();

        if ((image = imageAt(imageIndex)) == null) {
            System.out.println("recording image found null unexpected");
            return false;
        }
        mistakeHolder.setSourceImage(image);
        mistakeHolder.rec = clampedRect(mouseClickIndex, image);

        RegionSpec region = findRegion(rx, ry, mistakeHolder, settings.minCount << 1, true);
        AppSettings appSettings = AppSettings.getInstance();
        ImageDomain domain = appSettings.currentDomain;
        ArrayList<ImageEntry> models = domain.getImageObjects();
        models.addAll(newImages);
        updateTitle(events[mouseClickIndex]);
        if (isDrag) {
            act.eventType = ActionType.DRAG;
            act.pageIndex = dx;
            act.retries = dy;
        } else {
            act.eventType = ActionType.CLICK;
            // A hold of more than 700 ms between MouseDown and MouseUp sets enabled, which becomes
            // a long click.
            if (events[mouseUpIndex].time - evt.time > 700)
                act.enabled = true;
        }
        act.endTime = evt.time;
        act.index = 0;
        act.clickCount = clickCount;
        act.xOffset = region.xOffset;
        act.yOffset = 0;
        act.x = rx;
        act.y = ry;
        if ("Right".equals(button))
            act.visible = false;
        ImageEntry model = null;
        boolean isTmpImage = false;
        if (!region.fullScreen) {
            // no region found: use a small box around the click if it is rare enough on the screen
            BufferedImage mini = mistakeHolder.getImage();
            // The candidate is a 20x20 box around the click, clipped to the image. It is used only
            // if it is not uniform and a full-screen search finds it fewer than 10 times.
            int ix0 = rx - 10;
            int iy0 = ry - 10;
            int ix1 = rx + 10;
            int iy1 = ry + 10;
            if (ix0 < 0)
                ix0 = 0;
            if (iy0 < 0)
                iy0 = 0;
            if (ix1 >= mini.getWidth())
                ix1 = mini.getWidth() - 1;
            if (iy1 >= mini.getHeight())
                iy1 = mini.getHeight() - 1;

            Rectangle checkRect = new Rectangle(ix0, iy0, ix1 - ix0, iy1 - iy0);
            if (!ImageUtils.isUniform(mini, checkRect)) {
                ImageEntry checkModel = new ImageEntry();
                checkModel.setImage(ImageUtils.crop(mini, checkRect));
                checkModel.setListener(AdvanceSimilarityMatcher.getInstance());
                checkModel.customName = "tmp";
                checkModel.similarity = 99;
                int matchCount = ImageDomain.findAllObjects(mini, new Rectangle(mini.getWidth(),
                                mini.getHeight()), new Point(0, 0), null,
                        checkModel).size();
                if (matchCount < 10) {
                    region.fullScreen = true;
                    region.rec = checkRect;
                    region.reverse = false;
                    isTmpImage = true;
                }
            }
        }
        // An existing image found at the region's top-left is reused. Otherwise a new image is
        // cropped after clipping the region to holder.rec.
        if (region.fullScreen) {
            ImageEntry matchingImage = findMatchingImage(models, domain, mistakeHolder.getImage(),
                    region.rec.x, region.rec.y);
            if (matchingImage == null) {

                if (region.rec.x + region.rec.width >= mistakeHolder.rec.width)
                    region.rec.width = mistakeHolder.rec.width - region.rec.x;
                if (region.rec.y + region.rec.height >= mistakeHolder.rec.height)
                    region.rec.height = mistakeHolder.rec.height - region.rec.y;
                BufferedImage cutPart = null;
                try {
                    cutPart = ImageUtils.crop(mistakeHolder.getImage(), region.rec);
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
                // Regions widened by expandSelection use similarity 99. The box from the fallback
                // above uses StrictMatcher at 100. Other regions keep the entry's default
                // similarity unless they are under 100 square pixels.
                if (region.reverse) {
                    model = new ImageEntry();
                    model.setImage(cutPart);
                    model.setListener(AdvanceSimilarityMatcher.getInstance());
                    model.similarity = 99;
                } else if (isTmpImage) {
                    model = new ImageEntry();
                    model.setImage(cutPart);
                    model.setListener(StrictMatcher.getInstance());
                    model.similarity = 100;
                } else {
                    model = new ImageEntry();
                    model.setImage(cutPart);
                    model.setListener(AdvanceSimilarityMatcher.getInstance());
                    if (model.getWidth() * model.getHeight() < 100)
                        model.similarity = 99;
                }
                // Titles starting adb: or with four digits and a colon, such as 1234:abc, set
                // similarity 95 on every new image except the fallback box.
                if (currentTitle != null && (currentTitle.startsWith("adb:") || currentTitle.matches("\\d\\d\\d\\d\\:.*")) && !isTmpImage)
                    model.similarity = 95;

                model.originatorX = region.rec.x;
                model.originatorY = region.rec.y;
                BufferedImage fullImage = mistakeHolder.getImage();
                ProjectModel screenshotModel = new ProjectModel(fullImage, ProjectManager.getInstance().nextName(), platform,
                        mistakeHolder.getImage().getWidth(), mistakeHolder.getImage().getHeight());
                imageModels.add(screenshotModel);
                model.setOriginatorName(screenshotModel.originator.getName());
                ImageObject imageObject = new ImageObject(model);
                // Named tmp so that generateScript replaces it with a fresh element-named object
                // when it registers the image.
                imageObject.setName("tmp", false, true);
                newImages.add(model);
                act.multiTouch = false;
            } else {
                act.multiTouch = true;
                matchedImages.add(matchingImage);
                model = matchingImage;
            }
            act.image = model;
            System.gc();
        } else {
            // With no region found, the click is kept as a coordinate click whose hint names its
            // saved screenshot.
            BufferedImage fullImage = mistakeHolder.getImage();
            ProjectModel screenshotModel = new ProjectModel(fullImage, ProjectManager.getInstance().nextName(), platform,
                    mistakeHolder.getImage().getWidth(), mistakeHolder.getImage().getHeight());
            imageModels.add(screenshotModel);
            act.eventType = ActionType.CLICK_COOR;
            act.clickCount = clickCount;
            act.x = rx;
            act.y = ry;
            act.hint = screenshotModel.originator.getName();
        }

        // On ANDROID or IOS a right-button click becomes ANALYZE; elsewhere the emit loop skips
        // it.
        if (act.eventType == ActionType.CLICK && !act.visible && (platform == DeviceState.ANDROID || platform == DeviceState.IOS)) {
            act.eventType = ActionType.ANALYZE;
        }

        return true;
    }

    /**
     * Builds a text selector in act.label for an element-targeted device-action tap. It marks the
     * step longPress and multiTouch, so no image object is registered for it. The label comes from
     * the web dump when there is one, otherwise from applyElementSelector or from the first event
     * attribute.
     */
    private void resolveSelector(final RecordedEvent evt, final ActionState act) {
        act.longPress = true;
        act.multiTouch = true;
        if (!act.done) {
            applyElementSelector(evt, act);
        }
        if (act.done) {
            WebDumpElement elm = WebDumpElement.deserialize(evt.webDump);
            if (elm == null) {
                act.label = null;
            } else {
                String val = "";
                // An iframe suffix is appended to the selector; when both are present, the id
                // replaces the name.
                if (elm.parentIframeName != null && !elm.parentIframeName.trim().isEmpty()) {
                    val = ";__iframe_name=" + elm.parentIframeName;
                }
                if (elm.parentIframeId != null && !elm.parentIframeId.trim().isEmpty()) {
                    val = ";__iframe_id=" + elm.parentIframeId;
                }
                String selector = null;
                if (selector == null && (elm.cN != null && !elm.cN.trim().isEmpty()) && elm.tagName != null && !elm.tagName.trim().isEmpty()) {
                    // Class names become a CSS class chain: leading spaces, and each run of spaces
                    // before a word, turn into one dot. For example, tag button with class btn
                    // primary gives css=button.btn.primary. Later checks override, so id beats
                    // name beats text beats css.
                    selector = "css=" + elm.tagName + elm.cN.replaceAll("^ *| +(?= *\\S)", ".");
                }
                if (elm.text != null && !elm.text.trim().isEmpty()) {
                    selector = "text=" + elm.text;
                }
                if (elm.name != null && !elm.name.trim().isEmpty()) {
                    selector = "name=" + elm.name;
                }
                if (elm.id != null && !elm.id.trim().isEmpty()) {
                    selector = "id=" + elm.id;
                }
                if (selector == null) {
                    act.label = null;
                } else {
                    act.label = selector + val;
                }
            }
        }

        // The first attribute in map order supplies the label, and indexBy plus the key with its
        // first letter upper-cased supplies the index. For example, key text reads indexByText.
        // indexByText and indexByClass also fill repeatCount and holdTime.
        if (act.label == null && evt.attributes.size() > 0) {
            Set<String> keySet = evt.attributes.keySet();
            String key = keySet.iterator().next();
            act.label = key + "=" + evt.attributes.get(key);
            String property = evt.attributes.get("indexBy" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
            if (property != null && !property.isEmpty()) {
                act.index = Integer.parseInt(property);
            }
            property = evt.attributes.get("indexByText");
            if (property != null && !property.isEmpty()) {
                act.repeatCount = Integer.parseInt(property);
            }
            property = evt.attributes.get("indexByContent");
            if (property != null && !property.isEmpty()) {

            }
            property = evt.attributes.get("indexByName");
            if (property != null && !property.isEmpty()) {

            }
            property = evt.attributes.get("indexByClass");
            if (property != null && !property.isEmpty()) {
                act.holdTime = Integer.parseInt(property);
            }
            // The list selector in script becomes name= from listName, else class= from listClass,
            // else empty.
            property = act.script = evt.attributes.get("listName");
            if (property != null && !property.isEmpty()) {
                act.script = "name=" + property;
            } else {
                property = evt.attributes.get("listClass");
                if (property != null && !property.isEmpty()) {
                    act.script = "class=" + property;
                } else {
                    act.script = "";
                }
            }
        }

        // For any label, repeatCount and holdTime are read again from the web-dump JSON. Gson
        // returns JSON numbers as doubles, hence the parse through Double. A missing dump or key
        // resets both to 0.
        if (act.label != null) {
            Gson gson = new Gson();
            HashMap<String, String> sampleMap = new HashMap<>();
            @SuppressWarnings("unchecked") Map<String, Object> map = gson.fromJson(evt.webDump, sampleMap.getClass());
            try {
                act.repeatCount = (int) Double.parseDouble(map.get("indexByText").toString());
                act.holdTime = (int) Double.parseDouble(map.get("indexByClass").toString());
            } catch (Exception e) {
                act.repeatCount = 0;
                act.holdTime = 0;
            }
        }

        if (act.done) {
            // For web-dump steps, a text selector takes repeatCount as its index and a class
            // selector takes holdTime.
            String value = act.label.split("\\=", 2)[0];
            if ("text".equalsIgnoreCase(value)) {
                act.index = act.repeatCount;
            }
            if ("class".equalsIgnoreCase(value)) {
                act.index = act.holdTime;
            }
        }
        int updatedIdx = act.index;
    }

    /**
     * Finds the UI node under the tap in the event's element tree. For longPress steps it sets
     * act.label to the first non-class attribute with a value, or to an xpath. Otherwise it
     * replaces evt.attributes with the node's non-empty attributes in definition order. It returns
     * quietly when there is no tree, the lookup fails or no node is found.
     */
    private static void applyElementSelector(RecordedEvent evt, ActionState act) {
        if (act.longPress && act.label != null && act.label.startsWith("xpath="))
            return;
        if (evt.element == null)
            return;

        Point pt = new Point(evt.x, evt.y);
        UiNode[] elms;
        try {
            elms = XPathUtils.getElementsAtPoint(pt, evt.element, true, true);
        } catch (Exception e) {
            return;
        }
        if (elms.length <= 0) {
            return;
        }
        UiNode picked = ActionAnalyzer.pickElement(elms, pt, null);
        UiNode node = ActionAnalyzer.findMappedNode(picked, com.torlelin.image.deviceactions.action.ActionType.MouseClick, new HashMap<>());
        if (node != null) {
            List<AttributeDef> available = ElementAnalyzer.INSTANCE.getAttributeDefs(node);
            if (act.longPress) {
                if (!evt.element.isDisabled() && available != null) {
                    for (AttributeDef attrDef : available) {
                        if (!"class".equals(attrDef._name)) {
                            if (node.getPropertyValue(attrDef._name) != null && !node.getPropertyValue(attrDef._name).isEmpty()) {
                                act.label = attrDef._name + "=" + node.getPropertyValue(attrDef._name);
                                return;
                            }
                        }
                    }
                }
                // A disabled element marks the step ignored, which the emit loop uses for text
                // folding and xpath reduction.
                if (evt.element.isDisabled()) {
                    act.ignored = true;
                }
                act.label = "xpath=" + XPathUtils.createGenerator(node, 1000).xpath;
                return;
            }
            LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
            if (available != null) {
                for (AttributeDef attrDef : available) {
                    if (node.getPropertyValue(attrDef._name) != null && !node.getPropertyValue(attrDef._name).isEmpty()) {
                        attributes.put(attrDef._name, node.getPropertyValue(attrDef._name));
                    }
                }
            }
            if (!attributes.isEmpty()) {
                evt.attributes = attributes;
            }
            // A node described only by its class, or a disabled node that has one, is identified
            // by a generated xpath plus its class instead.
            if ((attributes.size() == 1 && attributes.containsKey("class")) || (evt.element != null && evt.element.isDisabled() && attributes.containsKey("class"))) {
                String attrValue = attributes.get("class");
                String attrXpath = XPathUtils.generateXPath(node, false, false);
                evt.attributes.clear();
                evt.attributes.put("xpath", attrXpath);
                evt.attributes.put("class", attrValue);
            }
        }
    }

    /**
     * Maps the event's device model to a DeviceType. IOS maps to DeviceType.IOS, and any other
     * model maps to UNKNOWN.
     */
    private static DeviceType platformOf(final RecordedEvent evt) {
        if (evt.model == DeviceState.ANDROID) {
            return DeviceType.ANDROID;
        } else if (evt.model == DeviceState.IOS)
            return DeviceType.IOS;
        else if (evt.model == DeviceState.WINDOWS_PHONE) {
            return DeviceType.WP8;
        }
        return DeviceType.UNKNOWN;
    }

    /**
     * Searches forward (or backward) from index for an event of type toFind, skipping only the
     * allowed event types; returns -1 when another event type, the step limit or the time limit is hit.
     */
    private int findNextEvent(boolean allowButtonNumberChange, int diff, int index, EventType toFind, long ttl, long eventTime, EventType... allowedList) {
        // An index past the end returns -1; a negative index skips the loop and also gives -1.
        boolean exist = events.length > index;
        if (!exist)
            return -1;
        int d = 0;
        int step = 1;
        // allowButtonNumberChange true searches forward from index, and false searches backward.
        if (!allowButtonNumberChange) {
            step = -1;
        }
        for (int i = index; i < events.length && i >= 0; i += step) {
            if (cancelToken != null && cancelToken.isCancelled())
                throw new CommandCancelException();
            // The limit is eventTime minus the candidate's time, so only candidates earlier than
            // eventTime by more than ttl stop the search.
            if (ttl > 0 && eventTime - events[i].time > ttl)
                return -1;
            // The target must be among the first diff events examined; for example, with diff 5, a
            // target at the sixth position returns -1.
            if (diff > 0 && d >= diff) {
                return -1;
            }
            if (toFind.equals(events[i].eventType))
                return i;
            exist = false;

            if (allowedList != null) {
                for (EventType allowed : allowedList) {
                    if (allowed.equals(events[i].eventType)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist)
                return -1;
            d++;
        }

        return -1;
    }

    /**
     * Collects consecutive key events into one SEND_TEXT step and moves currentIndex past them. A
     * special key ends the run once text has been gathered, and nothing is appended after a
     * special key. It returns false, adding nothing, when no text was gathered.
     */
    private boolean flushTypedText() {
        StringBuffer sb;
        String keyText;
        sb = new StringBuffer();
        keyText = null;
        int origIndex = currentIndex;

        while ((keyText = nextKeyText(keyText)) != null) {

            if (cancelToken != null && cancelToken.isCancelled()) {
                throw new CommandCancelException();
            }

            // A backspace removes the last typed character unless that character closes a braced
            // key. The cursor then advances three events, plus one more unless the following key
            // is another backspace.
            if (sb.length() > 0 && "{BKSP}".equalsIgnoreCase(keyText) && sb.charAt(sb.length() - 1) != '}') {
                sb.deleteCharAt(sb.length() - 1);
                currentIndex++;
                currentIndex++;
                currentIndex++;
                keyText = nextKeyText(keyText);
                if (cancelToken != null && cancelToken.isCancelled()) {
                    throw new CommandCancelException();
                }
                if (!"{BKSP}".equalsIgnoreCase(keyText))
                    currentIndex++;
            } else if ((isSpecialKey(keyText) && sb.length() != 0) || isSpecialKey(sb.toString())) {
                log.debug("break apend " + keyText);
                break;
            } else {
                sb.append(keyText);
                currentIndex++;
            }
        }

        keyText = sb.toString();
        if (keyText.isEmpty())
            return false;
        boolean isNull = currentTitle == null;
        updateTitle(events[origIndex]);
        RecordedEvent textEvt = events[currentIndex];
        ActionState step = new ActionState();
        step.eventType = ActionType.SEND_TEXT;
        step.text = keyText;
        step.endTime = textEvt.time;
        // A TAB or shift-TAB typed before any title was set is dropped, though the cursor has
        // already moved past it.
        boolean mayAddIgnored = isNull && ("{TAB}".equalsIgnoreCase(step.text) || "+{TAB}".equalsIgnoreCase(step.text));
        if (!mayAddIgnored)
            steps.add(step);
        return true;
    }

    /**
     * Reads one key starting at the cursor. A modifier event only updates state and yields an
     * empty string, and KeyUp and Scene events before a KeyDown are skipped. A KeyDown must be
     * followed, past scenes, by KeyPress or KeyUp, otherwise null is returned. It returns the key
     * text with any modifier prefix.
     */
    private String nextKeyText(String prevText) {
        if (updateModifierState())
            return "";

        if (currentIndex >= events.length)
            return null;

        int index = currentIndex;
        for (; ; ) {

            if (events[index].eventType.equals(EventType.KeyUp) || events[index].eventType.equals(EventType.Scene)) {
                index++;

                if (index >= events.length)
                    return null;

                if (updateModifierState())
                    return "";

            } else if (events[index].eventType.equals(EventType.KeyDown)) {
                break;
            } else {
                return null;
            }

        }

        int keyDownIndex = index;
        index++;
        if (index >= events.length)
            return null;

        while (events[index].eventType.equals(EventType.Scene))
            index++;

        if (!(events[index].eventType.equals(EventType.KeyPress) || events[index].eventType.equals(EventType.KeyUp))) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        KeyBinding binding;
        final String keyName;
        final String keyDownName;
        // Events with a keyCode are mapped by code. An unlisted code of 31 or below passes the key
        // name as a non-required binding, and any other unlisted code passes it as required.
        if (events[index].keyCode != -1) {
            int keyCode = events[index].keyCode;
            String key = events[index].keyName;
            if (key != null && key.equalsIgnoreCase("{power}")) {
                binding = new KeyBinding("{power}");
            } else {
                switch (keyCode) {
                    case 38:
                        binding = new KeyBinding("{UP}");
                        break;
                    case 40:
                        binding = new KeyBinding("{DOWN}");
                        break;
                    case 37:
                        binding = new KeyBinding("{LEFT}");
                        break;
                    case 39:
                        binding = new KeyBinding("{RIGHT}");
                        break;
                    case 9:
                        binding = new KeyBinding("{TAB}");
                        break;
                    case 27:
                        binding = new KeyBinding("{ESC}");
                        break;
                    case 33:
                        binding = new KeyBinding("{PGUP}");
                        break;
                    case 34:
                        binding = new KeyBinding("{PGDN}");
                        break;
                    case 36:
                        binding = new KeyBinding("{HOME}");
                        break;
                    case 8:
                        binding = new KeyBinding("{BKSP}");
                        break;
                    case 10:
                        binding = new KeyBinding("{ENTER}");
                        break;
                    case 112:
                        binding = new KeyBinding("{F1}");
                        break;
                    case 113:
                        binding = new KeyBinding("{F2}");
                        break;
                    case 114:
                        binding = new KeyBinding("{F3}");
                        break;
                    case 115:
                        binding = new KeyBinding("{F4}");
                        break;
                    case 116:
                        binding = new KeyBinding("{F5}");
                        break;
                    case 117:
                        binding = new KeyBinding("{F6}");
                        break;
                    case 118:
                        binding = new KeyBinding("{F7}");
                        break;
                    case 119:
                        binding = new KeyBinding("{F8}");
                        break;
                    case 120:
                        binding = new KeyBinding("{F9}");
                        break;
                    case 121:
                        binding = new KeyBinding("{F10}");
                        break;
                    case 122:
                        binding = new KeyBinding("{F11}");
                        break;
                    case 127:
                        binding = new KeyBinding("{DEL}");
                        break;
                    case 123:
                        binding = new KeyBinding("{CloseKeyboard}");
                        break;
                    default:
                        if (keyCode <= 31) {
                            binding = new KeyBinding(key);
                        } else {
                            binding = new KeyBinding(key, true);
                        }
                        break;
                }
            }
        } else {
            // Without a keyCode, named keys are recognised from the KeyDown's name in lower case.
            // The characters +, %, ^, { and } are wrapped in braces as required bindings.
            keyName = events[index].keyName;
            keyDownName = events[keyDownIndex].keyName;
            String key = keyName;
            String lowerKeyDownName = keyDownName.toLowerCase();
            if ("escape".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{ESC}");
            } else if ("tab".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{TAB}");
            } else if ("f1".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F1}");
            } else if ("f2".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F2}");
            } else if ("f3".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F3}");
            } else if ("f4".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F4}");
            } else if ("f5".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F5}");
            } else if ("f6".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F6}");
            } else if ("f7".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F7}");
            } else if ("f8".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F8}");
            } else if ("f9".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F9}");
            } else if ("f10".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F10}");
            } else if ("f11".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F11}");
            } else if ("f12".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{F12}");
            } else if ("home".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{HOME}");
            } else if ("return".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{ENTER}");
            } else if ("back".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{BKSP}");
            } else if ("delete".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{DEL}");
            } else if ("up".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{UP}");
            } else if ("down".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{DOWN}");
            } else if ("left".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{LEFT}");
            } else if ("right".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{RIGHT}");
            } else if ("pageup".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{PGUP}");
            } else if ("next".equals(lowerKeyDownName) || "pagedown".equals(lowerKeyDownName)) {
                binding = new KeyBinding("{PGDN}");
            } else if ("+".equals(key)) {
                binding = new KeyBinding("{+}", true);
            } else if ("%".equals(key)) {
                binding = new KeyBinding("{%}", true);
            } else if ("^".equals(key)) {
                binding = new KeyBinding("{^}", true);
            } else if ("{".equals(key)) {
                binding = new KeyBinding("{{}", true);
            } else if ("}".equals(key)) {
                binding = new KeyBinding("{}}", true);
            } else if (key != null && key.length() == 1 && key.getBytes()[0] <= 31) {
                binding = new KeyBinding(key);
            } else {
                // A single character is a required binding, and a longer name is not.
                binding = new KeyBinding(key, key.length() == 1);
            }
        }

        // Alt-TAB produces nothing. Otherwise one prefix is added: + for shift on non-required
        // bindings, else ^ for ctrl, else % for alt. For example, ctrl held with key a gives ^a.
        if (!("{TAB}".equals(binding.key) && altDown)) {
            if (shiftDown && !binding.required) {
                sb.append("+");
            } else if (ctrlDown) {
                sb.append("^");
            } else if (altDown) {
                sb.append("%");
            }
            sb.append(binding.key);
        }

        // When this key is special and follows earlier text, or the previous key was special, the
        // cursor stays put, so flushTypedText stops and the key is read again later.
        if ((prevText != null && !prevText.isEmpty() && isSpecialKey(binding.key)) || isSpecialKey(prevText)) {

            return sb.toString();
        }

        currentIndex = index;
        return sb.toString();
    }

    /**
     * Matches a SpecialKey's keyText ignoring case, either with all braces removed or as given;
     * null and empty are never special. For example, {Tab} and Tab both match a keyText of TAB.
     */
    private static boolean isSpecialKey(String specialKey) {
        if (specialKey == null || specialKey.isEmpty())
            return false;
        for (SpecialKey aKey : SpecialKey.values()) {
            if (aKey.keyText.equalsIgnoreCase(specialKey.replaceAll("\\{|\\}", "")))
                return true;
            if (specialKey.equalsIgnoreCase(aKey.keyText))
                return true;
        }
        return false;
    }

    /**
     * Copies the event's element attributes into imageObject for the recording's platform. On Android
     * and iOS only the first attribute in map order names the image and sets its method; later
     * ones just fill their own values. An unrecognised first attribute leaves the name and method
     * unset.
     */
    private void applyElementAttributes(final RecordedEvent evt, final ImageObject imageObject, final ArrayList<ImageEntry> models) {
        if (platform == DeviceState.ANDROID) {
            boolean  autoName=true;
            for (String key : evt.attributes.keySet()) {
                if ("text".equalsIgnoreCase(key)) {
                    imageObject.setNativeEnabled(true);
                    String value = evt.attributes.get(key);
                    imageObject.setNativeText(value);
                    // iOS values use only the part before the first :: of the text.
                    String ikey = value.split("::")[0];
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, NamedItem.toIdentifier(value)), true, true);
                        imageObject.setNativeMethod("text");
                        imageObject.setAndroidValue(value);
                        imageObject.setIosEnabled(true);
                        imageObject.setIosMethod("text");
                        imageObject.setNativeValueFor(ikey, DeviceType.IOS_APP);
                        imageObject.setIosText(ikey);
                        imageObject.setIosPlaceholder(ikey);
                    }
                } else if ("hint".equalsIgnoreCase(key)) {
                    imageObject.setNativeEnabled(true);
                    String value = evt.attributes.get(key);
                    imageObject.setNativeHint(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, NamedItem.toIdentifier(value)), true, true);
                        imageObject.setNativeMethod("hint");
                        imageObject.setAndroidValue(value);
                        imageObject.setIosEnabled(true);
                        imageObject.setIosMethod("placeholder");
                        imageObject.setNativeValueFor(value, DeviceType.IOS_APP);
                    }
                    imageObject.setIosPlaceholder(value);
                } else if ("contentDescription".equalsIgnoreCase(key)) {
                    imageObject.setNativeEnabled(true);
                    String value = evt.attributes.get(key);
                    imageObject.setNativeContentDescription(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, NamedItem.toIdentifier(value)), true, true);
                        imageObject.setNativeMethod("contentDescription");
                        imageObject.setAndroidValue(value);
                        imageObject.setIosEnabled(true);
                        imageObject.setIosMethod("text");
                        imageObject.setNativeValueFor(value, DeviceType.IOS_APP);
                    }
                    imageObject.setIosText(value);
                } else if ("id".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    imageObject.setNativeEnabled(true);
                    imageObject.setNativeId(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setNativeMethod("id");
                        imageObject.setAndroidValue(value);
                        imageObject.setIosEnabled(true);
                        imageObject.setIosMethod("accessibilityLabel");
                        imageObject.setNativeValueFor(value, DeviceType.IOS_APP);
                    }
                    imageObject.setIosAccessibilityLabel(value);
                } else if ("xpath".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    imageObject.setNativeEnabled(true);
                    imageObject.setNativeXpath(value);
                    if (autoName) {
                        imageObject.setNativeMethod("xpath");
                        imageObject.setAndroidValue(value);
                    }
                } else if ("class".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    imageObject.setNativeEnabled(true);
                    imageObject.setNativeClass(value);
                    if (autoName) {
                        imageObject.setNativeMethod("class");
                        imageObject.setAndroidValue(value);
                    }
                }
                // After the first key, later attributes only fill their own fields and iOS
                // counterparts, without renaming.
                autoName = false;
            }
        } else if (platform == DeviceState.IOS) {
            boolean autoName = true;
            for (String key : evt.attributes.keySet()) {
                if ("text".equalsIgnoreCase(key)) {
                    imageObject.setIosEnabled(true);
                    String value = evt.attributes.get(key);
                    imageObject.setIosText(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setIosMethod("text");
                        imageObject.setIosValue(value);
                    }

                    // android
                    imageObject.setNativeMethod("partial_text");
                    imageObject.setNativeValueFor(value, DeviceType.ANDROID);
                    imageObject.setNativeEnabled(true);

                } else if ("accessibilityLabel".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    // When an existing iOS image already uses this value, iOS lookup is turned off
                    // for the new object. The accessibility id, placeholder and class keys do the
                    // same, while text and xpath always turn it on.
                    if (containsElement(models, "accessibilityLabel", value, DeviceType.IOS)) {
                        imageObject.setIosEnabled(false);
                    } else
                        imageObject.setIosEnabled(true);
                    imageObject.setIosAccessibilityLabel(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setIosMethod("accessibilityLabel");
                        imageObject.setIosValue(value);
                    }

                    // android
                    imageObject.setNativeMethod("partial_text");
                    imageObject.setNativeValueFor(value, DeviceType.ANDROID);
                    imageObject.setNativeEnabled(true);
                } else if ("accessibilityIdentifier".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    if (containsElement(models, "accessibilityIdentifier", value, DeviceType.IOS)) {
                        imageObject.setIosEnabled(false);
                    } else
                        imageObject.setIosEnabled(true);

                    imageObject.setIosAccessibilityId(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setIosMethod("accessibilityIdentifier");
                        imageObject.setIosValue(value);
                    }
                    // android
                    imageObject.setNativeMethod("partial_text");
                    imageObject.setNativeValueFor(value, DeviceType.ANDROID);
                    imageObject.setNativeEnabled(true);
                } else if ("placeholder".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);

                    if (containsElement(models, "placeholder", value, DeviceType.IOS)) {
                        imageObject.setIosEnabled(false);
                    } else
                        imageObject.setIosEnabled(true);
                    imageObject.setIosPlaceholder(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);

                        imageObject.setIosMethod("placeholder");
                        imageObject.setIosValue(value);
                    }
                    // android
                    imageObject.setNativeMethod("hint");
                    imageObject.setNativeValueFor(value, DeviceType.ANDROID);
                    imageObject.setNativeEnabled(true);
                } else if ("xpath".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    imageObject.setIosEnabled(true);
                    imageObject.setIosXpath(value);
                    if (autoName) {
                        imageObject.setIosMethod("xpath");
                        imageObject.setIosValue(value);
                    }
                    // android
                    imageObject.setNativeEnabled(true);
                } else if ("class".equalsIgnoreCase(key)) {
                    String value = evt.attributes.get(key);
                    if (containsElement(models, "class", value, DeviceType.IOS)) {
                        imageObject.setIosEnabled(false);
                    } else
                        imageObject.setIosEnabled(true);
                    imageObject.setIosClass(value);
                    if (autoName) {
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setIosMethod("class");
                        imageObject.setIosValue(value);
                    }
                }
                autoName = false;

            }
        } else if (platform == DeviceState.WINDOWS_PHONE) {
            ArrayList<String> allowed = new ArrayList<String>();
            allowed.add("text");
            allowed.add("content");
            allowed.add("name");
            allowed.add("xpath");
            allowed.add("class");
            String[] keys = evt.attributes.keySet().toArray(new String[0]);
            // later attributes first, so the first one wins
            for (int i = keys.length - 1; i >= 0; i--) {
                String key = keys[i];
                for (String akey : allowed) {
                    if (akey.equalsIgnoreCase(key)) {
                        String value = evt.attributes.get(key);
                        imageObject.setWpEnabled(true);
                        // Each allowed key renames the object and resets its method, so after the
                        // reverse walk the earliest listed key decides both.
                        imageObject.setName(uniqueImageName(models, value), true, true);
                        imageObject.setNativeMethodFor(akey, DeviceType.WP8);
                        imageObject.setNativeValueFor(value, DeviceType.WP8);
                    }
                }
            }
        }
    }

    /**
     * Looks only at the event under the cursor. A left or right shift, control or menu KeyDown
     * sets the matching flag and returns true, and a KeyUp clears it and returns true; anything
     * else returns false. The cursor is not moved here, since flushTypedText advances it when it
     * appends the empty result.
     */
    private boolean updateModifierState() {
        if (currentIndex >= events.length) {
            return false;
        }
        if (events[currentIndex].eventType.equals(EventType.KeyUp)) {
            if ("LShiftKey".equals(events[currentIndex].keyName) || "RShiftKey".equals(events[currentIndex].keyName)) {
                shiftDown = false;
                return true;
            } else if ("LControlKey".equals(events[currentIndex].keyName) ||
                    "RControlKey".equals(events[currentIndex].keyName)) {
                ctrlDown = false;
                return true;
            } else if ("LMenu".equals(events[currentIndex].keyName) ||
                    "RMenu".equals(events[currentIndex].keyName)) {
                altDown = false;
                return true;
            }
        } else if (events[currentIndex].eventType.equals(EventType.KeyDown)) {
            if ("LShiftKey".equals(events[currentIndex].keyName) || "RShiftKey".equals(events[currentIndex].keyName)) {
                shiftDown = true;
                return true;
            } else if ("LControlKey".equals(events[currentIndex].keyName) ||
                    "RControlKey".equals(events[currentIndex].keyName)) {
                ctrlDown = true;
                return true;
            } else if ("LMenu".equals(events[currentIndex].keyName) ||
                    "RMenu".equals(events[currentIndex].keyName)) {
                altDown = true;
                return true;
            }
        }
        return false;
    }
}
