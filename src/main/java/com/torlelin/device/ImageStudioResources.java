/*
 * Picks classpath-style resource paths for device and browser icons from the device type and a few
 * flags. The device overloads narrow to the five-argument form: a DeviceCategory counts as watch
 * only when it is WATCH, and simulator defaults to false. Unknown types give an empty device path
 * but make the browser lookup throw.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class ImageStudioResources {

    public static String getDeviceImagePath(final DeviceType dt, final boolean cloud, final DeviceCategory dc, final boolean audio) {
        // A null category simply counts as not a watch.
        return getDeviceImagePath(dt, cloud, DeviceCategory.WATCH == dc, audio);
    }

    public static String getDeviceImagePath(final DeviceType dt, final boolean cloud, final boolean watch, final boolean audio) {
        return getDeviceImagePath(dt, cloud, watch, audio, false);
    }

    public static String getDeviceImagePath(final DeviceType dt, final boolean cloud, final boolean watch, final boolean audio, final boolean simulator) {
        // Each platform reads its own flags: Android checks watch before audio and ignores
        // simulator, iOS checks simulator before cloud and audio and ignores watch, WP8 uses cloud
        // and audio, and BB ignores every flag. E.g. ANDROID with cloud and audio but no watch
        // gives androidAudioCloud, and IOS with simulator and cloud gives iosCloudSimulator. A
        // null type fails in the switch with a NullPointerException.
        switch (dt) {
            case ANDROID:
                if (cloud) {
                    if (watch) {
                        return "/imagestudio/resources/ico_wear_android_cloud";
                    } else if (audio) {
                        return "/imagestudio/resources/androidAudioCloud";
                    } else {
                        return "/imagestudio/resources/androidCloud";
                    }
                } else {
                    if (watch) {
                        return "/imagestudio/resources/ico_wear_android";
                    } else if (audio) {
                        return "/imagestudio/resources/androidAudio";
                    } else {
                        return "/imagestudio/resources/android";
                    }
                }
            case BB:
                return "/imagestudio/resources/z_bb";

            case IOS_APP:
                // drops down to ios
            case IOS: {
                // simulator
                if (simulator) {
                    if (cloud) {
                        return "/imagestudio/resources/iosCloudSimulator";
                    } else {
                        return "/imagestudio/resources/iOS simulator";

                    }
                } else {

                    // no watch display
                    if (cloud) {
                        if (audio) {
                            return "/imagestudio/resources/iosAudioCloud";
                        } else {
                            return "/imagestudio/resources/iosCloud";
                        }
                    } else {
                        if (audio) {
                            return "/imagestudio/resources/iosAudio";
                        } else {
                            return "/imagestudio/resources/ios2";
                        }
                    }
                }
            }

            case WP8:
                if (cloud) {
                    if (audio) {
                        return "/imagestudio/resources/wpAudioCloud";
                    } else {
                        return "/imagestudio/resources/wpCloud";
                    }
                } else {
                    if (audio) {
                        return "/imagestudio/resources/wpAudio";
                    } else {
                        return "/imagestudio/resources/wp8";
                    }
                }

            default:
                return "";
        }

    }


    /**
     * Both iOS types share the Safari icon and Android gets the Chrome icon; any other type throws
     * an InternalException with INTERNAL_ERROR, and a null type fails in the switch.
     */
    public static String getBrowserIconPath(DeviceType dt) {
        switch (dt) {
            case IOS_APP:
            case IOS:
                return "/imagestudio/resources/safari-icon";
            case ANDROID:
                return "/imagestudio/resources/chrome-icon";
            default:
                throw new InternalException(null, "The requested icon for type " + dt + " is not supported", InternalException.INTERNAL_ERROR);
        }
    }
}
