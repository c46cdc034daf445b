/*
 * Groups recorded key actions into one SendText action that replays the whole string with a single
 * sendText call instead of one key at a time. The text is built lazily from each atomic action's
 * character and then cached. Around execution, the action gathers, each at most once, the native
 * element dump before and after, the element tree with the first web dump, and a post-action web
 * dump for analysis. On WP8 the web views come from the element tree, so the tree or the post dump
 * must be loaded first.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.dump.xml.SimpleDumpNode;

import java.util.ArrayList;
import java.util.List;

public class SendTextAction extends CompositeAction {

    private static final long serialVersionUID = 1804168670136904170L;

    /**
     * Every element of actionList must be a KeyEventAction, because getText casts each one.
     */
    public SendTextAction(ArrayList<AtomicAction> actionList) {
        super(actionList);
        type = ActionType.SendText;
    }

    //region Members
    private StringBuilder text = null;
    /**
     * Dumps captured by the collect methods; each stays null until a fetch returns a value and is
     * never refreshed after that.
     */
    private ViewNode preSearchElement;
    private ViewNode postSearchElement;
    private WebElementNode postWebSearchElement;
    /**
     * The studio's element tree of the screen, and the root of the first web dump, for the action
     * analyzer; loaded by loadTarget and loadWebDump.
     */
    public UiNode frame;
    public WebDumpNode webElement;
    //endregion

    /**
     * Fetches the element tree only once. loadWebDump needs it on WP8, so call this first.
     */
    public void loadTarget() {
        if (frame == null) {
            frame = ((AbstractDevice) getDeviceForExecution()).getFrame2(true);
        }
    }

    /**
     * Only the first web dump is used; none, or a failure, leaves webElement null so a later call
     * tries again.
     */
    public void loadWebDump() {
        if (webElement != null) {
            return;
        }
        try {
            Device device = getDeviceForExecution();
            // On WP8 the web views are looked up in the element tree first.
            if (device.getDeviceType() == DeviceType.WP8 && frame != null) {
                // The execution device must be a WindowsPhoneDevice here; its webElements list is
                // replaced with the web views found in frame.
                WindowsPhoneDevice wp = (WindowsPhoneDevice) device;
                wp.webElements = wp.toElementList(frame);
            }
            List webDumps = device.listApps(false, NoOpProgressMonitor.getInstance());
            if (webDumps == null || webDumps.isEmpty()) {
                _log.error("No web dump has been collected");
                return;
            }
            // The first element is taken as a WebDump and wrapped under an empty DeviceUiNode; any
            // other type throws, the catch logs it, and webElement stays null.
            WebDump dump = (WebDump) webDumps.get(0);
            if (dump != null) {
                webElement = new WebDumpNode(new DeviceUiNode(null, null), dump, dump.root, null);
            }
        } catch (Exception e) {
            _log.error("Failed to collect web dump", e);
        }
    }

    //region Getters
    public String getText() {
        // Built only once: with key characters a, b and c the result is abc, and later changes to
        // atomicActionList do not change it.
        if (text == null) {
            text = new StringBuilder("");
            for (AtomicAction action : atomicActionList) {
                final char c = ((KeyEventAction) action).getChar();
                text.append(c);
            }
        }
        return text.toString();
    }

    @Override
    public ViewNode getPreNativeSearchElement() {
        return preSearchElement;
    }


    public ViewNode getPostNativeSearchElement() {
        return postSearchElement;
    }


    public WebElementNode getPostWebSearchElement() {
        return postWebSearchElement;
    }

    @Override
    public int getManualReporterID() {
        // Taken from the first key action, so an empty action list makes this throw.
        return atomicActionList.get(0).getManualReporterID();
    }
    //endregion


    @Override
    protected boolean internalExecute() {
        // The whole string goes out in one call, and the method returns true whenever sendText
        // does not throw.
        getDeviceForExecution().sendText(getText(), null, -1, false, 0, 0);
        return true;
    }

    public void collectPreNativeSearchElement() {
        if (preSearchElement != null) {
            return;
        }
        // Only a non-null dump is kept; a null dump lets a later call fetch again.
        preSearchElement = getDeviceForExecution().getDump(DumpCodeLocs.getDefault(), new String[0]);
    }


    public void collectPostNativeSearchElement() {
        if (postSearchElement != null) {
            return;
        }
        postSearchElement = getDeviceForExecution().getDump(DumpCodeLocs.getDefault(), new String[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void collectPostWebSearchElement() {
        if (postWebSearchElement != null) {
            return;
        }
        try {
            Device device = getDeviceForExecution();
            if (device.getDeviceType() == DeviceType.WP8) {
                // On WP8, web views are looked up in the screen's element tree after the action.
                // collectPostNativeSearchElement must run first, or nothing is loaded here.
                if (postSearchElement != null) {
                    final WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
                    List subWebViews = wpDevice.toElementList(wpDevice.getFrame2(false));
                    wpDevice.webElements = subWebViews;
                }
            }
            java.util.List listApps = device.listApps(false, NoOpProgressMonitor.getInstance());
            if (listApps != null && listApps.size() > 0) {
                // Here the first listApps element is taken as a WebDumpLoader and wrapped with an
                // empty SimpleDumpNode. Any exception is logged and leaves postWebSearchElement
                // null, so a later call tries again.
                WebDumpLoader dl = (WebDumpLoader) listApps.get(0);
                if (dl != null) {
                    SimpleDumpNode sdn = new SimpleDumpNode(null, null);
                    postWebSearchElement = new WebElementNode(sdn, dl, null);
                }
            } else {
                _log.error("No web dump has been collected");
            }
        } catch (Exception e) {
            _log.error("Failed to collect web dump", e);
        }
    }
}
