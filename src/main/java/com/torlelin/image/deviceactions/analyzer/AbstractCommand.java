/*
 * Keeps a command's inputs in commandParams and its outputs in commandResults, both keyed by enum.
 * prepareExecution stores the pre-action screen, dump and activity in these maps and can reject an
 * Android follower whose activity differs from the original one. execute waits for an
 * ExecutionThread bound to this command, records success, any timeout and the post-action screen,
 * and only then notifies monitors. A follower is a new instance of the class stored under
 * COMMAND_TYPE, with a copy of the parameters, marked as FOLLOWER and announced to a static
 * listener list shared by all commands.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.multiplier.model.FollowerListener;
import com.torlelin.image.multiplier.model.MultiplierRole;
import com.torlelin.imagestudio.result.ResultType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A command executed on a device. It can be equipped with followers, which
 * are created as modified clones of this command.
 */
public abstract class AbstractCommand {

    protected static final int MAX_ATTEMPTS = 2;
    /**
     * A plain HashMap, not guarded against concurrent writes; each follower receives its own copy.
     */
    public Map<ActionDataKey, Object> commandParams;
    /**
     * Wrapped with Collections.synchronizedMap, so single get and put calls can come from
     * different threads.
     */
    public Map<ActionStatus, Object> commandResults;
    protected final Logger _log = Logger.getLogger(AbstractCommand.class);
    /**
     * Volatile, so writes made on another thread are visible; execute() records success as it
     * stands after the wait.
     */
    volatile boolean started, success, finished;
    /**
     * A HashSet: adding the same monitor twice notifies it once, and notification order is not
     * defined.
     */
    private Set<ExecutionMonitor> monitors;
    /**
     * Static and copy-on-write: the list is shared by every command and can be iterated while
     * listeners are being added.
     */
    private static List<CommandAnalyzer> listeners = new CopyOnWriteArrayList<>();

    public AbstractCommand() {
        monitors = new HashSet<ExecutionMonitor>();
        started = false;
        success = false;
        finished = false;
        commandParams = new HashMap<ActionDataKey, Object>();
        commandResults = Collections.synchronizedMap(new HashMap<ActionStatus, Object>());
    }

    /**
     * Subclasses return true to turn on the activity check in prepareExecution, which applies only
     * to Android devices.
     */
    protected boolean requiresActivitySync() {
        return false;
    }

    /**
     * Adds an <code>ExecutionMonitor</code>, which is notified when the
     * execution of this command ended.
     */
    public final void addMonitor(ExecutionMonitor monitor) {
        monitors.add(monitor);
    }

    public final void removeMonitor(ExecutionMonitor monitor) {
        monitors.remove(monitor);
    }

    public abstract void configure();

    /**
     * Captures the screen and the current dump and activity of the device and,
     * when required, checks that the device shows the same activity as the
     * original one.
     */
    protected void prepareExecution(AbstractDevice device) {
        // A null argument falls back to the DEVICE parameter; with neither, execution cannot
        // start.
        if (device == null) {
            device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
        }
        if (device == null) {
            throw new RuntimeException("No device is set for execution");
        }
        // The first pre-screen is kept, so repeated calls do not overwrite it.
        if (!commandResults.containsKey(ActionStatus.PRE_SCREEN)) {
            commandResults.put(ActionStatus.PRE_SCREEN, new CachedImage(device.getScreen(false).getImage()));
        }
        ActivityInfo activityInfo = null;
        if (device != null) {
            // A null dump stores no CONSUMER and produces no ACTIVITY, and then the activity check
            // below is skipped.
            final ViewNode viewNode = device.getDump(DumpCodeLocs.getDefault(), new String[0]);
            if (viewNode != null) {
                commandParams.put(ActionDataKey.CONSUMER, viewNode);
            }
            activityInfo = ElementLocator.toActivityInfo(viewNode);
            if (activityInfo != null) {
                commandParams.put(ActionDataKey.ACTIVITY, activityInfo);
            }
        }
        // Only CommandIgnoredException leaves this block; any other failure during the check is
        // ignored and preparation ends normally.
        try {
            if (requiresActivitySync() && (device instanceof AndroidDevice)) {
                if (commandParams.get(ActionDataKey.ORIGINAL_ACTIVITY) != null && activityInfo != null) {
                    ActivityInfo originalActivity = (ActivityInfo) commandParams.get(ActionDataKey.ORIGINAL_ACTIVITY);
                    boolean equalActivities = true;
                    String firstFragmentName = "";
                    String secondFragmentName = "";
                    // Each side is compared by activity class, or by title when the class is null;
                    // if either name is still null, the two count as equal.
                    String activity1 = (activityInfo.getActivityClass()) == null ? activityInfo.getActivityTitle() : activityInfo.getActivityClass();
                    String activity2 = (originalActivity.getActivityClass() == null) ? originalActivity.getActivityTitle() : originalActivity.getActivityClass();
                    // Names count as similar when activity1 ends with activity2's last dotted
                    // segment, or when either is a prefix of the other. For example, com.a.Main
                    // and com.b.Main match on .Main. In contrast, com.a.Main against Main has no
                    // dot to match on and no prefix, so the follower is rejected.
                    if (activity1 != null && activity2 != null) {
                        if (activity1.equals(activity2)) {
                            equalActivities = true;
                        } else if (!((activity2.lastIndexOf('.') >= 0 && activity1.endsWith(activity2.substring(activity2.lastIndexOf('.')))) || activity1.startsWith(activity2) || activity2.startsWith(activity1))) {
                            equalActivities = false;
                        } else {
                            equalActivities = true;
                            _log.warn("similar activities (not equal)");
                        }
                    } else {
                        equalActivities = true;
                    }
                    if (!equalActivities) {
                        throw new CommandIgnoredException("Follower is not in Sync with Leader (different active pages); action will be ignored.");
                    }
                }
            }
        } catch (CommandIgnoredException e) {
            throw e;
        } catch (Exception e) {
        }
    }

    /**
     * Executes this command on this device and generates a report about the
     * execution, by setting <code>commandResults</code> and updating its state.
     */
    public final void execute() {
        long timeout = 5000;
        if (commandParams.get(ActionDataKey.DEVICE) instanceof AbstractDevice) {
            timeout = ((AbstractDevice) commandParams.get(ActionDataKey.DEVICE)).getDeviceInfo().isRemote() ? 10000 : 2000;
        }
        if (commandParams.containsKey(ActionDataKey.SCROLLABLE_PARENTS_LIST)) {
            timeout *= ((ArrayList) commandParams.get(ActionDataKey.SCROLLABLE_PARENTS_LIST)).size() + 1;
        }
        if (commandParams.containsKey(ActionDataKey.WEB_ELEMENT)) {
            timeout *= 3;
        }
        long executionTimeout;
        executionTimeout = 20000;
        // The wait is fixed at 20 seconds. If the thread is still alive after join, a timeout
        // exception is recorded, and the thread is neither interrupted nor waited for any longer.
        final Thread t = new ExecutionThread(this);
        try {
            t.join(executionTimeout);
        } catch (Exception e) {
        }
        if (t.isAlive()) {
            commandResults.put(ActionStatus.EXECUTION_EXCEPTION, new RuntimeException("Reached timeout (" + (executionTimeout / 1000) + " seconds)"));
        }
        // SUCCESS is recorded even after a timeout, holding whatever value success had at that
        // moment.
        commandResults.put(ActionStatus.SUCCESS, success);
        if (commandParams.get(ActionDataKey.DEVICE) instanceof AbstractDevice) {
            try {
                // A failed post-screen capture is only logged, so POST_SCREEN can be missing while
                // SUCCESS is present.
                commandResults.put(ActionStatus.POST_SCREEN, new CachedImage(((AbstractDevice) commandParams.get(ActionDataKey.DEVICE)).getScreen(false).getImage()
                ));
            } catch (Exception e) {
                _log.error("Can't get post screen", e);
            }
        }
        AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
        _log.debug("Executing: " + getDescription() + " on: " + device + " success=" + success);
        // Monitors are notified only after all commandResults are set.
        notifyMonitorsEnded();
    }

    protected abstract boolean internalExecute();

    /**
     * Returns a string description of this command (for example, "click button
     * ...")
     */
    public abstract String getDescription();

    public abstract ResultType getResultType();

    /**
     * Creates a new command object like this one. The new command can have a
     * different set of parameters which is a shallow clone of the commandParams of
     * this command.
     */
    public final AbstractCommand createFollower() {
        return createFollowerFor(null);
    }

    /**
     * Creates a follower command to be executed on <code>device</code>
     */
    public final AbstractCommand createFollowerFor(AbstractDevice device) {
        // Returns null when COMMAND_TYPE is missing, is not a Class or cannot be instantiated.
        AbstractCommand c = null;

        Class type = null;
        try {
            // A value that is not a Class fails this cast and is logged.
            type = (Class) commandParams.get(ActionDataKey.COMMAND_TYPE);
        } catch (Exception err) {
            _log.error("Can't build command", err);
            return c;
        }

        if (type == null)
            return c;

        try {
            // newInstance needs an accessible no-argument constructor, which also gives the
            // follower fresh monitors, reset state flags and an empty commandResults.
            c = (AbstractCommand) type.newInstance();
        } catch (Exception err) {
            _log.error("Can't instantiate command of class " + type, err);
            return c;
        }
        // A shallow copy: the follower can replace entries without touching this command's map,
        // but the values themselves are shared.
        c.commandParams = new HashMap<ActionDataKey, Object>(this.commandParams);
        if (device != null) {
            c.commandParams.put(ActionDataKey.DEVICE, device);
        }
        c.commandParams.put(ActionDataKey.MULTIPLIER_ROLE, MultiplierRole.FOLLOWER);
        // Listeners receive the follower after its DEVICE and MULTIPLIER_ROLE entries are set.
        notifyListeners(c);
        return c;
    }


    private static void notifyListeners(AbstractCommand follower) {
        for (CommandAnalyzer lis : listeners) {
            lis.followerCreated(follower);
        }
    }

    /**
     * Returns the center point of the bounds of <code>consumer</code>.
     */
    public final static Point centerOf(ViewNode consumer) {


        // Integer division rounds down: bounds at x 10 with width 5 give a center x of 12.
        return new Point(consumer.getBounds().x + (consumer.getBounds().width / 2), consumer.getBounds().y + (consumer.getBounds().height / 2));
    }

    /**
     * Returns the first non-empty text of <code>consumer</code> or of its
     * descendants, or null if there is none.
     */
    public final static String findText(ViewNode consumer) {
        // Searches depth-first, checking each node before its children, and returns the first text
        // property that is neither null nor empty.
        String txt = consumer.getPropertyValue("text");
        if (txt == null || txt.isEmpty()) {
            for (ViewNode child : consumer.getChildren()) {
                txt = findText(child);
                if (txt != null && !txt.isEmpty()) {
                    return txt;
                }
            }
        } else {
            return txt;
        }
        return null;
    }

    protected final void notifyMonitorsEnded() {
        // An exception from one monitor is logged and the loop goes on, so one failing monitor
        // does not stop the rest from being notified.
        for (ExecutionMonitor monitor : monitors) {
            try {
                monitor.executionEnded(this);
            } catch (Exception err) {
                _log.error("Error in monitor's ExecutionEnded()", err);
            }
        }
    }

    public static void registerListener(FollowerListener lis) {
        listeners.add(lis);
    }

    @Override
    public Object clone() {
        // Cloning gives a follower, not a copy: a new instance with copied params, the FOLLOWER
        // role and empty results, or null when COMMAND_TYPE cannot be used.
        return createFollower();
    }


}
