/*
 * Builds the class table that ElementAnalyzer keeps as its static knownClassesByType and reads in
 * all of its class-name checks. Each key is an MObject subtype, and each value is a
 * PlatformClassSet of (DeviceType, class name) pairs; the null key holds plain container classes
 * that are not matched as controls of their own. HashMap accepts a null key, which lets that base
 * entry sit in the same map as the typed entries. The table is filled once, in the constructor,
 * when ElementAnalyzer's static field is created, and nothing in this file changes it afterwards.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.qtpaddin.MButton;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.MLabel;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MPicker;
import com.torlelin.image.agent.qtpaddin.MSlider;
import com.torlelin.image.agent.qtpaddin.MSwitch;
import com.torlelin.image.agent.qtpaddin.MTextField;
import com.torlelin.image.agent.qtpaddin.MWebView;

import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Table of MObject types to native class names per platform. Lookups ignore the DeviceType and
 * compare with String.equals, so spelling and case must match the reported class exactly. A name
 * under two keys counts for both; "UIWebView" sits under null and under MWebView, so it is both a
 * base and a web element. Names repeated within one list are harmless because lookups stop at the
 * first match.
 */
final class KnownClassMap extends HashMap<Class<? extends MObject>, PlatformClassSet> {
    /**
     * Makes ten put calls, each with a different key, so every key ends up with exactly the list
     * written here. Adding another put with a key that is already used would replace that key's
     * earlier list instead of merging with it. The order of the puts does not change any lookup
     * result: containsKnownClassName returns true as soon as any typed entry matches, and the
     * other checks each read a single key. For example, "android.widget.EditText" makes
     * containsKnownClassName true through MTextField and makes containsBaseClassName false.
     * "android.view.View" gives the opposite results, because it appears only under null.
     */
    KnownClassMap() {
        // Base classes: layouts, windows and wrapper views that only contain other elements.
        // containsKnownClassName skips this entry, while containsBaseClassName and
        // isKnownBaseElement read only it. Most iOS names appear in both a UI and a UIA form, so a
        // node matches whichever form it reports.
        this.put(null, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.view.ViewGroup"),
          new ImmutablePair(DeviceType.ANDROID, "android.widget.FrameLayout"), new ImmutablePair(DeviceType.ANDROID,
          "android.widget.LinearLayout"), new ImmutablePair(DeviceType.ANDROID, "android.widget.RelativeLayout"),
          new ImmutablePair(DeviceType.ANDROID, "android.widget.ViewStub"), new ImmutablePair(DeviceType.ANDROID,
          "android.widget.ViewAnimator"), new ImmutablePair(DeviceType.ANDROID, "android.view.View"), new ImmutablePair(
          DeviceType.ANDROID, "android.widget.ScrollView"), new ImmutablePair(DeviceType.IOS, "_UILayoutGuide"),
          new ImmutablePair(DeviceType.IOS, "UIWindow"), new ImmutablePair(DeviceType.IOS, "UITableGroup"), new
          ImmutablePair(DeviceType.IOS, "UIATableGroup"), new ImmutablePair(DeviceType.IOS, "UIView"), new ImmutablePair
          (DeviceType.IOS,
            "UITextEffectsWindow"), new ImmutablePair(DeviceType.IOS, "UIInputSetHostView"), new ImmutablePair(DeviceType.IOS,
          "UIInputSetContainerView"), new ImmutablePair(DeviceType.IOS, "UITransitionView"), new ImmutablePair(DeviceType.IOS,
          "NScrollView"), new ImmutablePair(DeviceType.IOS, "UINavigationTransitionView"), new ImmutablePair(DeviceType.IOS,
          "UIViewControllerWrapperView"), new ImmutablePair(DeviceType.IOS, "UITableViewWrapperView"), new
                                                                                                               ImmutablePair(DeviceType.IOS, "_UITableViewCellSeparatorView"), new
                                                                                                               ImmutablePair(DeviceType.IOS, "_UINavigationBarBackground"), new
                                                                                                               ImmutablePair(DeviceType.IOS, "_UIBackdropView"), new ImmutablePair(DeviceType.IOS,
          "_UIBackdropEffectView"), new ImmutablePair(DeviceType.IOS, "_UINavigationBarBackIndicatorView"), new
                                                                                                                   ImmutablePair(DeviceType.IOS, "ProfileDetailsWithoutXib"), new
                                                                                                                   ImmutablePair(DeviceType.IOS, "UIWebView"), new ImmutablePair(
          DeviceType.IOS,
          "UIWebScrollView"), new ImmutablePair(DeviceType.IOS, "UIInputSetContainerView"), new ImmutablePair(DeviceType.IOS,
          "_UILayoutGuide"), new ImmutablePair(DeviceType.IOS, "UIAWindow"), new ImmutablePair(DeviceType.IOS,
          "UIAView"),
          new ImmutablePair(DeviceType.IOS, "UIATextEffectsWindow"), new ImmutablePair(DeviceType.IOS,
          "UIAInputSetHostView"), new ImmutablePair(DeviceType.IOS, "UIAInputSetContainerView"), new
                                                                                                         ImmutablePair(DeviceType.IOS, "UIATransitionView"), new ImmutablePair(DeviceType.IOS,
          "NScrollView"), new ImmutablePair(DeviceType.IOS, "UIANavigationTransitionView"), new ImmutablePair(DeviceType.IOS,
          "UIAViewControllerWrapperView"), new ImmutablePair(DeviceType.IOS, "UIATableViewWrapperView"), new
                                                                                                                 ImmutablePair(DeviceType.IOS, "_UIATableViewCellSeparatorView"), new
                                                                                                                 ImmutablePair(DeviceType.IOS, "_UIANavigationBarBackground"), new
                                                                                                                 ImmutablePair(DeviceType.IOS, "_UIABackdropView"), new ImmutablePair(DeviceType.IOS,
          "_UIABackdropEffectView"), new ImmutablePair(DeviceType.IOS, "_UIANavigationBarBackIndicatorView"), new
                                                                                                                     ImmutablePair(DeviceType.IOS, "ProfileDetailsWithoutXib"), new
                                                                                                                     ImmutablePair(DeviceType.IOS, "UIAWebView"), new ImmutablePair(
          DeviceType.IOS,
          "UIAWebScrollView"),
          new ImmutablePair(DeviceType.IOS, "UIAInputSetContainerView")));
        // Slider controls on Android, iOS and WP8.
        this.put(MSlider.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.SeekBar"),
          new ImmutablePair(DeviceType.IOS, "UISlider"), new ImmutablePair(DeviceType.IOS,
          "UIASlider"), new ImmutablePair(DeviceType.WP8, "Slider")));
        // Two-state controls all map to MSwitch, including check boxes, radio buttons, toggle
        // buttons and checked text views.
        this.put(MSwitch.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.CheckBox"),
          new ImmutablePair(DeviceType.ANDROID, "android.widget.Switch"), new ImmutablePair(DeviceType.ANDROID,
          "android.widget.CheckedTextView"), new ImmutablePair(DeviceType.WP8,
          "CheckBox"), new ImmutablePair(DeviceType.ANDROID, "android.widget.ToggleButton"), new ImmutablePair(DeviceType.IOS
          ,
          "UISwitch"), new ImmutablePair(DeviceType.IOS, "UIASwitch"), new ImmutablePair(DeviceType.ANDROID,
          "android.widget.RadioButton"), new ImmutablePair(DeviceType.WP8, "RadioButton"), new ImmutablePair(DeviceType.WP8,
          "ToggleSwitch")));
        // Buttons, including iOS segments and rounded-rect buttons.
        this.put(MButton.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.Button"), new
          ImmutablePair(DeviceType.ANDROID, "android.widget.ImageButton"), new ImmutablePair(DeviceType.IOS, "UIButton"),
          new ImmutablePair(DeviceType.IOS, "UIAButton"), new ImmutablePair(DeviceType.IOS,
          "UINavigationButton"), new ImmutablePair(DeviceType.IOS, "UIANavigationButton"), new ImmutablePair(DeviceType.IOS,
          "UISegment"), new ImmutablePair(DeviceType.IOS, "UIASegment"), new ImmutablePair(DeviceType.IOS,
          "UIRoundedRectButton"), new ImmutablePair(DeviceType.IOS, "UIARoundedRectButton"), new ImmutablePair(DeviceType.WP8,
          "Button")));
        // Editable text inputs, with the WP8 password box counted as a text field.
        this.put(MTextField.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.EditText"),
          new ImmutablePair(DeviceType.IOS, "UITextField"), new ImmutablePair(DeviceType.IOS,
          "UIATextField"), new ImmutablePair(DeviceType.IOS, "UISearchBarTextField"), new ImmutablePair(DeviceType.IOS,
          "UIASearchBarTextField"), new ImmutablePair(DeviceType.WP8, "TextBox"), new ImmutablePair(DeviceType.WP8,
          "PasswordBox")));
        // isKnownWebElement and collectKnownElements test only this entry.
        this.put(MWebView.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.webkit.WebView"),
          new ImmutablePair(DeviceType.IOS,
            "UIWebView"), new ImmutablePair(DeviceType.IOS, "UIAWebView"), new ImmutablePair(DeviceType.IOS, "UIWebBrowserView"),
          new ImmutablePair(DeviceType.IOS, "UIAWebBrowserView"), new ImmutablePair(DeviceType.WP8, "WebBrowser")));
        // Image views and plain images on all three platforms.
        this.put(MImageView.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.ImageView"),
          new ImmutablePair(DeviceType.IOS, "UIImageView"), new ImmutablePair(DeviceType.IOS,
          "UIAImageView"), new ImmutablePair(DeviceType.IOS, "UIImage"), new ImmutablePair(DeviceType.IOS, "UIAImage"), new
                                                                                                ImmutablePair(DeviceType.WP8,
                                                                                                  "Image")));
        // Labels nested in buttons and text fields, such as "UIButtonLabel", count as labels, not
        // as buttons.
        this.put(MLabel.class, new PlatformClassSet(new ImmutablePair(DeviceType.ANDROID, "android.widget.TextView"), new
          ImmutablePair(DeviceType.IOS, "UILabel"), new ImmutablePair(DeviceType.IOS,
          "UIALabel"), new ImmutablePair(DeviceType.IOS, "UIStaticText"), new ImmutablePair(DeviceType.IOS,
          "UIAStaticText"), new ImmutablePair(DeviceType.IOS, "UITableViewLabel"), new ImmutablePair(DeviceType.IOS,
          "UIATableViewLabel"), new ImmutablePair(DeviceType.IOS, "UIButtonLabel"), new ImmutablePair(DeviceType.IOS,
          "UIAButtonLabel"), new ImmutablePair(DeviceType.IOS, "UITextFieldLabel"), new ImmutablePair(DeviceType.IOS,
          "UIATextFieldLabel"),
          new ImmutablePair(DeviceType.WP8, "TextBlock")));
        // The generic MObject type covers table cells, cell content views, keys and plain
        // elements.
        this.put(MObject.class, new PlatformClassSet(new ImmutablePair(DeviceType.IOS, "UITableViewCell"), new
          ImmutablePair(DeviceType.IOS, "UIATableViewCell"), new ImmutablePair(DeviceType.IOS,
          "UITableViewCellContentView"), new ImmutablePair(DeviceType.IOS, "UIElement"), new
                                                                                                ImmutablePair(DeviceType.IOS,
                                                                                                  "UIAElement"), new
                                                                                                ImmutablePair(DeviceType.IOS,
                                                                                                  "UIKey"), new ImmutablePair
                                                                                                (DeviceType.IOS, "UIAKey"), new
                                                                                                                                     ImmutablePair(DeviceType.IOS, "UIATableVCellContentView")));
        // Pickers are listed for iOS only, so no Android or WP8 class resolves to MPicker through
        // this table.
        this.put(MPicker.class, new PlatformClassSet(new ImmutablePair(DeviceType.IOS, "UIPickerView"), new ImmutablePair(
          DeviceType.IOS, "UIAPickerView"), new ImmutablePair(DeviceType.IOS,
          "UIDatePicker"), new ImmutablePair(DeviceType.IOS,
          "UIADatePicker")));

    }
}
