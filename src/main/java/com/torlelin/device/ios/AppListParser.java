/*
 * Turns one app entry from a property-list app listing into an AppInfo and appends it to the
 * caller's list. Only dictionary entries are handled; anything else leaves the list unchanged.
 * Strings are read by key, the debug flag comes from the entitlements, and URL schemes are
 * flattened from the nested CFBundleURLTypes arrays.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.LinkedList;
import java.util.List;

public class AppListParser {

    public static void parseAppInfo(List<AppInfo> result, NSObject app) {
        if (app instanceof NSDictionary) {
            final NSDictionary nsDictionary = (NSDictionary) app;
            // String.valueOf turns a missing key into the text "null", not a null reference, for
            // every string read here.
            final String busId = String.valueOf(nsDictionary.get("CFBundleIdentifier"));
            final String bundleName = String.valueOf(nsDictionary.get("CFBundleName"));
            final String bundleDisplayName = String.valueOf(nsDictionary.get("CFBundleDisplayName"));
            final String bundleExecutableName = String.valueOf(nsDictionary.get("CFBundleExecutable"));
            final String path = String.valueOf(nsDictionary.get("Path"));
            NSObject ent = nsDictionary.get("Entitlements");
            // Entitlements, when present, is cast to a dictionary; debug is true only when
            // get-task-allow is an NSNumber whose boolean value is true, and false when either key
            // is absent.
            ent = ent != null ? ((NSDictionary) ent).get("get-task-allow") : null;
            final boolean isDebug = ent != null && ent instanceof NSNumber && ((NSNumber) ent).boolValue();
            String version = String.valueOf(nsDictionary.get("CFBundleShortVersionString"));
            final String bundleVersion = String.valueOf(nsDictionary.get("CFBundleVersion"));
            String buildVersion = bundleVersion;
            NSObject typbunurltypes = nsDictionary.get("CFBundleURLTypes");
            List<String> urlScheme = new LinkedList<>();
            // Each dictionary in CFBundleURLTypes adds its CFBundleURLSchemes items in order, e.g.
            // [{[a]}, {[b, c]}] gives [a, b, c]; other shapes are skipped and each item is cast to
            // NSString.
            if (typbunurltypes instanceof NSArray) {
                for (NSObject typbunurl : ((NSArray) typbunurltypes).getArray()) {
                    if (typbunurl instanceof NSDictionary) {
                        NSObject val = ((NSDictionary) typbunurl).get("CFBundleURLSchemes");
                        if (val instanceof NSArray) {
                            for (NSObject arrItem : ((NSArray) val).getArray()) {
                                if (arrItem != null) {
                                    String str = ((NSString) arrItem).getContent();
                                    if (str != null) {
                                        urlScheme.add(str);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result.add(new AppInfo(busId, path, isDebug, version, urlScheme, bundleName, bundleDisplayName, bundleExecutableName, buildVersion));
        }
    }
}
