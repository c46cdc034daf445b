/*
 * Runs the searches enabled for a named image object against a device in parallel threads that all
 * write one shared SearchState. Native and hybrid searches go in one manager; image and OCR
 * searches go in a second manager when cancelling is enabled, or otherwise in the same one. With
 * cancelling, the native and hybrid group runs first and the image and OCR group runs only if no
 * result was found. Without it, every thread is started and joined together and the state is
 * returned. An unknown domain and name throws RuntimeException.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;

import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class ImageIdentifier {
    private static Logger _log = Logger.getLogger(ImageIdentifier.class);

    public static SearchState identify(final ImageSearcher finder, final DeviceController x,
                                       final String domain, final String name, final BufferedImage bufferedImage,
                                       final Rectangle position, final int rgb,
                                       final boolean timeout, long joinFirst,
                                       boolean enableCancel, boolean waitForAllOccurrences,
                                       final String textMatchStrategy, final boolean activeUiOnly,
                                       final Rectangle searchArea, final Project project,
                                       final String locatorValue,
                                       final com.torlelin.image.agent.ElementFinder agent) {
        long t1 = System.currentTimeMillis();

        _log.debug("(" + (System.currentTimeMillis() - t1) + ") start identify");
        final ThreadManager threadManager = new ThreadManager();
        ThreadManager manager = new ThreadManager();
        // Without cancelling, manager is the same object as threadManager, so image and OCR
        // threads start and join with the native group.
        if (!enableCancel) {
            manager = threadManager;
        }
        final ImageObject object = finder.getEnabledImage(domain, name);
        final SearchState state = new SearchState();
        if (object != null) {
            // Image and OCR searches need a screenshot; native and hybrid searches are added even
            // without one.
            if (object.isImagesEnabled() && bufferedImage != null) {
                manager.addThread(new ImageSearchThread(x, object, bufferedImage, position,
                        rgb, timeout, state, activeUiOnly, searchArea));
            }
            if (object.isTextEnabled() && bufferedImage != null) {
                manager.addThread(new OcrSearchThread(x, object, bufferedImage, position,
                        rgb, timeout, state, textMatchStrategy, activeUiOnly, searchArea, project));
            }
            NativeSearchThread nativeSearcher = null;
            // A native search runs only when the object is enabled for the platform of the
            // connected device.
            if ((object.isNativeEnabled() && x.getDeviceType() == DeviceType.ANDROID)
                    || (object.isIosEnabled() && (x.getDeviceType() == DeviceType.IOS || (x.getDeviceType() == DeviceType.IOS_APP)))
                    || (object.isBbEnabled() && x.getDeviceType() == DeviceType.BB)
                    || (object.isWpEnabled() && x.getDeviceType() == DeviceType.WP8)) {
                // Arguments are positional: rgb becomes the thread's index, timeout its findAll
                // flag and activeUiOnly its cancelable flag.
                nativeSearcher = new NativeSearchThread(x, object, bufferedImage,
                                position, rgb, timeout, state, waitForAllOccurrences, activeUiOnly,
                        searchArea, project, agent);
                threadManager.addThread(nativeSearcher);
            }
            HybridSearcher hybridSearcher = null;
            // Hybrid search covers web-enabled objects on Android, iOS and Windows Phone devices.
            if (object.isWebEnabled() && (x.getDeviceType() == DeviceType.ANDROID || x.getDeviceType() == DeviceType.IOS || x.getDeviceType() == DeviceType.IOS_APP || x.getDeviceType() == DeviceType.WP8)) {
                hybridSearcher = new HybridSearcher(x, object, bufferedImage,
                                position, rgb, timeout, state, waitForAllOccurrences, activeUiOnly,
                        searchArea, project, locatorValue, agent);
                threadManager.addThread(hybridSearcher);
            }
            if (threadManager.hasThreads()) {
                threadManager.startAll();
                if (enableCancel) {
                    // The wait is at least 60000 ms, so a joinFirst of 5000 still waits up to
                    // 60000.
                    threadManager.joinFirst(Math.max(joinFirst, 60000L), state);
                } else {
                    threadManager.joinAll(joinFirst);
                    // After joinAll, the native and hybrid threads each get up to another 20
                    // seconds. An interrupt ends the wait and stays set for the caller.
                    if (nativeSearcher != null) {
                        long millis = System.currentTimeMillis();
                        try {
                            nativeSearcher.join(20000L);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                        _log.debug("Native delay: " + (System.currentTimeMillis() - millis));
                    }
                    if (hybridSearcher!= null) {
                        long millis2 = System.currentTimeMillis();
                        try {
                            hybridSearcher.join(20000L);
                        } catch (InterruptedException ex2) {
                            Thread.currentThread().interrupt();
                        }
                        _log.debug("Hybrid delay: " + (System.currentTimeMillis() - millis2));
                    }
                }
                // With cancelling and no result yet, control falls through to the image and OCR
                // group.
                if (state.getResult() != null || !enableCancel) {
                    return state;
                }
            }
            if (manager.hasThreads()) {
                manager.startAll();
                // This group waits the given joinFirst with no minimum.
                manager.joinFirst(joinFirst, state);
            }
            return state;
        }
        throw new RuntimeException("No complex object was found: " + domain + "\\" + name);
    }
}
