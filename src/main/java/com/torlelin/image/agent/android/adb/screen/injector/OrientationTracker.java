/*
 * Works out whether a device screen is in landscape and which Rotation to apply to captured frames
 * in portrait and in landscape mode. initOnce runs setupScreen only while the initialized flag is
 * false; reset, onProgress or setInitialized(false) clear it so the next call recomputes.
 * setupScreen records the screen size, flags certain models, loads per-device degree overrides
 * from configuration, and takes the orientation from the last forwarded rotation or from a
 * background device query. It then derives the landscape flag and both transformations and pushes
 * them to the capture thread. As a ForwardListener, onProgress stores each new rotation value,
 * updates the landscape flag and the injector, and marks the tracker for recomputation.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ForwardListener;
import com.torlelin.image.Rotation;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.logging.LoggerFactory2;

import org.apache.log4j.Logger;

public class OrientationTracker implements ForwardListener {

    /**
     * Only the exact strings "0", "90", "180" and "270" map to a Rotation; null and any other
     * text, such as " 90" or "90.0", give null, which callers treat as no override.
     */
    public static Rotation fromDegrees(String degrees) {

        if (degrees != null) {

            if (degrees.equals("0")) {

                return Rotation._0;
            }

            if (degrees.equals("90")) {

                return Rotation._90;
            }

            if (degrees.equals("180")) {

                return Rotation._180;
            }

            if (degrees.equals("270")) {

                return Rotation._270;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    private Logger log = LoggerFactory2.getLogger(OrientationTracker.class);
    private boolean landscape = false;
    private int orientation = 0;
    private boolean hasOrientationIssues = false;
    private double height;
    private double width;
    private boolean initialized = false;
    /**
     * Set from configuration by loadOrientationOverrides and applied last in
     * computeTransformations, so a configured value wins over any computed one; null means not
     * configured.
     */
    private Rotation portraitOverride = null;
    private Rotation landscapeOverride = null;

    private Rotation portraitTransformation = null;
    private Rotation landscapeTransformation = null;
    private boolean orientationFixed = false;
    private boolean rotatedDevice = false;

    /**
     * Injector taken from the device in setupScreen; it is told the landscape mode whenever that
     * mode is recomputed or forwarded.
     */
    DeviceInjector landscapeListener = null;

    /**
     * -1 means no rotation has been forwarded yet; afterwards it holds the last onProgress value,
     * which is the incoming value modulo 2, so 0 or 1 for non-negative input.
     */
    private int rotation = -1;

    private static final int ROTATION_0 = 0;
    private static final int ROTATION_1 = 1;
    private static final int ROTATION_2 = 2;
    private static final int ROTATION_3 = 3;

    public OrientationTracker() {
        // nothingToDo
    }

    /**
     * Looks up keys formed from the device info's string form plus ".landscape" or ".portrait".
     * Any exception during a lookup counts as no override. The defaults set here are replaced
     * later in setupScreen because computeTransformations assigns both transformations in every
     * branch, so the override fields are what carry configured values forward.
     */
    private void loadOrientationOverrides(AndroidDeviceController androidDevice) {
        Rotation landscapeRotation;
        try {
            landscapeRotation =
                    fromDegrees(
                            ImageStudioConfiguration.getInstance2()
                                    .getProperty3(
                                            androidDevice.getDeviceInfo() + ".landscape"));
        } catch (Exception ex) {
            landscapeRotation = null;
        }

        Rotation portraitRotation = null;
        try {
            portraitRotation =
                    fromDegrees(
                            ImageStudioConfiguration.getInstance2()
                                    .getProperty3(
                                            androidDevice.getDeviceInfo() + ".portrait"));
        } catch (Exception e) {
            portraitRotation = null;
        }

        if (landscapeRotation != null) {
            landscapeTransformation = landscapeRotation;
            landscapeOverride = landscapeRotation;
        } else {
            landscapeTransformation = Rotation._270;
            landscapeOverride = null;
        }

        if (portraitRotation != null) {
            portraitTransformation = portraitRotation;
            portraitOverride = portraitRotation;
        } else {
            portraitTransformation = Rotation._0;
            portraitOverride = null;
        }
    }


    private boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * The order of steps matters: the model flag, overrides, orientation and rotatedDevice must
     * all be set before computeTransformations reads them. The landscape flag must also be updated
     * before notifyListener sends it.
     */
    private void setupScreen(AndroidDeviceController me, ScreenCaptureThread screenInjector, int w, int h) {
        this.landscapeListener = me.getScreenInjector();
        width = w;
        height = h;
        log.info("Screen size: w : " + w + " , H: " + h + " .");

        checkOrientationIssues(me.getDeviceInfo());
        loadOrientationOverrides(me);

        // A rotation already forwarded through onProgress is used directly; only when none has
        // arrived does this block, for up to about ten seconds, while querying the device.
        if (rotation == -1) {
            orientation = fetchDeviceOrientation(w, h, me);
        } else {
            orientation = rotation;
        }

        setRotatedDevice(me.isRotatedDevice());

        // Comes after the orientation update above and before notifyListener, so the injector
        // receives the current flag.
        updateLandscapeFlag(width, height);

        notifyListener(me);
        computeTransformations();

        // With a null capture thread the transformations are only stored, not pushed.
        if (null != screenInjector) {
            screenInjector.setRotatedRotation(landscapeTransformation);
            screenInjector.setDefaultRotation(portraitTransformation);
        }

        log.debug(
                "Screen capture orintation transformatopns : PortraitTransformation : "
                        + portraitTransformation.toString()
                        + " , LandscapeTransformation : "
                        + landscapeTransformation
                        + " .");
    }

    /**
     * Not synchronized. Once it succeeds, later calls do nothing until something clears the
     * initialized flag.
     */
    public void initOnce(AndroidDeviceController me, ScreenCaptureThread screenInjector, int w, int h) {
        if (!getInitialized()) {
            setupScreen(me, screenInjector, w, h);
            setInitialized(true);
        }
    }

    /**
     * Sticky: a true value stays set through later false calls until reset clears it.
     */
    private void setRotatedDevice(boolean rotated) {

        if (!this.rotatedDevice) {
            this.rotatedDevice = rotated;
        }
    }

    /**
     * Starts a fetch thread and polls it every 100 ms until it is ready or 10000 ms have elapsed.
     * On timeout it returns the thread's current value, still 0 unless the query has finished, so
     * 0 is the fallback. An interrupt is swallowed and the wait continues.
     */
    private int fetchDeviceOrientation(int width, int height, AndroidDeviceController me) {
        Long waitInterval = 100L;

        OrientationFetchThread orientationFetchThread = new OrientationFetchThread(this, me);
        orientationFetchThread.start();

        Long waitForOrientation = System.currentTimeMillis();
        Long timeOut = 10000L;

        Long now = 0L;
        while (!orientationFetchThread.isReady() && now < timeOut) {

            try {
                Thread.sleep(waitInterval);
                now = System.currentTimeMillis() - waitForOrientation;
            } catch (InterruptedException ie) {
                // nothing to handle
            }
        }

        if (!orientationFetchThread.isReady()) {
            log.error("Time out reached and didn't recieve valid data of full orientation");
        }

        log.info("Orintation from device is: " + orientationFetchThread.getOrientation());
        return orientationFetchThread.getOrientation();
    }

    /**
     * After any forwarded rotation, a positive value means landscape. Before that, the stored flag
     * from updateLandscapeFlag or setLandscape is returned.
     */
    public boolean isLandscape() {
        if (rotation == -1) {
            return landscape;
        } else {
            return rotation > 0;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public double getHeight() {

        return height;
    }

    public double getWidth() {

        return width;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Returns early when the device info or its manufacturer is null. Otherwise it compares the
     * model case-insensitively with two model codes, and a match sets a flag that only reset
     * clears.
     */
    private void checkOrientationIssues(DeviceInfoImpl deviceInfo) {
        if (deviceInfo == null || deviceInfo.getManufacturer() == null) {
            return;
        }

        String[] badModels = {"KFOT", "KFJWI"};
        for (int i = 0; i < badModels.length; i++) {
            if (deviceInfo.getModel().equalsIgnoreCase(badModels[i])) {
                hasOrientationIssues = true;
                log.warn(
                        "The device : " + deviceInfo.getName() + " belongs to devices list with orientation issues");
                break;
            }
        }
    }

    /**
     * Three cases. On flagged models, landscape is _180 for orientation 3 and _0 otherwise, and
     * portrait is _90. On a wider-than-tall screen it is _0/_90, or _0/_270 when the device
     * reports itself rotated. Anything else, including a square screen, gets portrait _0 and
     * landscape _270. For example, 1920x1080 on an unrotated device gives landscape _0 and
     * portrait _90.
     */
    private void computeTransformations() {
        if (hasOrientationIssues) {
            if (orientation == ROTATION_1) {
                landscapeTransformation = Rotation._0;
            } else if (orientation == ROTATION_3) {
                landscapeTransformation = Rotation._180;
            } else {
                landscapeTransformation = Rotation._0;
            }
            portraitTransformation = Rotation._90;
        } else if (width > height) {
            landscapeTransformation = Rotation._0;
            portraitTransformation = Rotation._90;
            if (rotatedDevice) {
                landscapeTransformation = Rotation._0;
                portraitTransformation = Rotation._270;
            }
        } else { // The device is portrait
            portraitTransformation = Rotation._0;
            landscapeTransformation = Rotation._270;
        }

        // Applied after every branch, so a configured override replaces whatever the case analysis
        // chose.
        if (landscapeOverride != null) {
            landscapeTransformation = landscapeOverride;
        }

        if (portraitOverride != null) {
            portraitTransformation = portraitOverride;
        }
    }

    private void notifyListener(AndroidDeviceController me) {


        if (landscapeListener != null) {

            landscapeListener.setLandscapeMode(isLandscape());
        }
    }


    public Rotation getPortraitTransformation() {
        return portraitTransformation;
    }

    /**
     * The capture thread is dereferenced, so it must not be null. A later setupScreen recomputes
     * and overwrites this value unless a portrait override is configured.
     */
    public void setPortraitTransformation(
            Rotation transformation, ScreenCaptureThread screenInjector) {
        this.portraitTransformation = transformation;
        screenInjector.setDefaultRotation(transformation);
    }

    public void setLandscapeTransformation(
            Rotation transformation, ScreenCaptureThread screenInjector) {
        this.landscapeTransformation = transformation;
        screenInjector.setRotatedRotation(transformation);
    }

    public Rotation getLandscapeTransformation() {
        return landscapeTransformation;
    }

    public boolean getOrientationFixed() {
        return orientationFixed;
    }

    public void setOrientationFixed(boolean orientationFixed) {
        this.orientationFixed = orientationFixed;
    }


    /**
     * Leaves the forwarded rotation, screen size, overrides and transformations in place. If a
     * rotation was already forwarded, the next initOnce reuses it instead of querying the device.
     */
    public void reset() {
        this.landscape = false;
        this.orientation = 0;
        this.hasOrientationIssues = false;
        setInitialized(false);
        this.rotatedDevice = false;
    }

    @Override
    public void onProgress(int percentage) {
        // Ignore a rotation that is already applied
        int normalizedResult = percentage % 2;
        if (normalizedResult == rotation) {
            return;
        }

        log.debug("Rotation recieved " + normalizedResult);
        rotation = normalizedResult;


        setLandscape(normalizedResult > 0);

        if (landscapeListener != null) {

            landscapeListener.setLandscapeMode(isLandscape());
        }

        applyOrientation(normalizedResult);

        // Makes the next initOnce rerun setupScreen, which then uses this rotation as the
        // orientation.
        setInitialized(false);
    }

    @Override
    public void onFinished() {
        // nothing to do
    }

    /**
     * Stores the 0-or-1 parity value as the orientation, not a 0–3 rotation index.
     */
    private void applyOrientation(int rotationVal) {
        orientation = rotationVal;
        updateLandscapeFlag(width, height);
    }

    /**
     * A forwarded rotation decides directly: odd means landscape. Without one, flagged models are
     * landscape at orientation 1 or 3. Other models are landscape when a quarter-turn orientation
     * meets a taller-than-wide size, or when orientation 0 or 2 meets a wider-than-tall size. For
     * example, 1080x1920 at orientation 1 gives true, while 1920x1080 at orientation 1 gives
     * false.
     */
    private void updateLandscapeFlag(double width, double height) {
        if (rotation != -1) {
            landscape = rotation % 2 == 1;
            return;
        }

        landscape = false;

        if (hasOrientationIssues) {
            if (orientation == 1 || orientation == 3) {
                landscape = true;
            }
        } else {
            if ((orientation == 1 || orientation == 3) && height > width) {
                landscape = true;
            } else if ((orientation == 0 || orientation == 2) && width > height) {
                if (!hasOrientationIssues) {
                    landscape = true;
                }
            }
        }
    }
}
