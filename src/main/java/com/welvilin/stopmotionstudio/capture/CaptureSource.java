/*
 * Abstract base for frame sources: it holds the camera state that all sources share (modes,
 * capture size, listener and ready flag), while subclasses supply the hardware reads and writes
 * through abstract methods. The device's ranges are turned into fixed value-to-label tables, and
 * findClosestKey snaps each raw reading onto the nearest table key. Exposure, focus and white
 * balance are grouped into four camera modes: setCameraMode records the choice and calls the
 * per-setting setters, and getCameraMode works the mode back out from the stored per-setting
 * modes. updateCameraInformation gathers these readings as display strings and broadcasts them at
 * most once per second, but only once the source is ready.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.PointD;
import app.core.ScreenSizes;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Source for frames.
 */
public abstract class CaptureSource {

    // - Types

    /**
     * Exposure modes.
     */
    public enum ExposureMode { Locked, AutoExposure, ContinuousAutoExposure, Custom}
    /**
     * Focus modes.
     */
    public enum FocusMode { Locked, AutoFocus, ContinuousAutoFocus }
    /**
     * White balance modes.
     */
    public enum WhiteBalanceMode {  Locked, AutoWhiteBalance, ContinuousAutoWhiteBalance, Incandescent, Sunrise, Fluorescent, Warm_Fluorescent, Daylight, Overcast, Cloudy, Twilight, Shade}
    /**
     * Facing modes.
     */
    public enum CameraFacing {Unspecified, Back, Front }

    // - Classes

    /**
     * Capture source callback interface.
     */
    public interface CaptureListener {

        /**
         * On capture a image error can be null is not.
         * @param image captured image.
         * @param exifAttributes image.
         * @param error error.
         */
        void onImageCaptured(Bitmap image, HashMap exifAttributes, CodedException error);

        /**
         * On status changed: Ready / ...
         * @param status status.
         */
        void onStatusChanged(int status);

        /**
         * On error.
         * @param exception exception.
         */
        void onError(CodedException exception);

    }

    public enum CaptureSourceType { None, LocalCamera, RemoteCamera, Screen, IPCamera, Folder }

    /**
     * Each value is turned into a fixed combination of exposure, focus and white balance modes in
     * setCameraMode.
     */
    public enum CameraMode { AutoContinuous, AutoLocked, Program, Manual }

    // - Members

    protected CaptureSourceInfo sourceInfo;

    /**
     * Needed by updateCameraInformation for its broadcast; release clears it, so setContext must
     * be called again before further broadcasts.
     */
    protected Context context;

    /**
     * Compared against three standard screen sizes to pick the quality label; it is dereferenced
     * without a null check once the source is ready.
     */
    public SizeD captureSize;

    public boolean rawImageCapture;


    protected boolean whiteBalanceLockable;
    protected boolean exposureLockable;
    /**
     * Returned by isReady; while false, updateCameraInformation returns at once.
     */
    public boolean ready;


    /**
     * The base class only reads these three modes through their getters and never assigns them, so
     * they stay null until assigned elsewhere.
     */
    protected ExposureMode exposureMode;
    protected FocusMode focusMode;
    protected WhiteBalanceMode whiteBalanceMode;
    protected boolean focusLockable;


    // Modes
    protected List focusModes;
    /**
     * getAvailableCameraModes calls contains on all three lists, so they must be non-null before
     * that call.
     */
    protected List exposureModes;
    protected List whiteBalanceModes;


    /**
     * Millisecond stamp taken from System.nanoTime, a clock that only moves forward, at the last
     * refresh; it sets the 1000 ms window in updateCameraInformation.
     */
    protected long lastUpdateTime = 0;

    /**
     * The user's chosen mode, stored by setCameraMode; getCameraMode returns it when the stored
     * per-setting modes don't match a known combination.
     */
    private CameraMode cameraMode;


    public CaptureListener listener;

    public Boolean processing = Boolean.FALSE;

    /**
     * Init camera.
     */
    public CaptureSource(CaptureSourceInfo sourceInfo) {
        super();
        // sourceInfo is dereferenced by the description, key, title and source-type getters, so a
        // null here makes those calls throw.
        this.sourceInfo = sourceInfo;
    }

    // - Abstract interface

    public String getCameraLabel(int index) {
        // By default no source offers camera labels.
        return null;
    }

    public Integer getExposureCompensation() {
        // The current value is cast to int, which truncates toward zero, and then snapped to the
        // nearest table key; for example -1.7 becomes -1 and, with a range of -2..2, gives key -1.
        // It returns null when the table is empty.
        return findClosestKey((int)getCurrentExposureCompensation(),this.getExposureCompensationValues() );
    }

    public java.util.Map getExposureCompensationValues() {
        Map result = new HashMap<Integer, String>();
        float start = getMinExposureCompensation();
        float end = getMaxExposureCompensation();
        float delta = 1.0f;
        // One entry for each whole step from min to max inclusive: for min -2 and max 2, count is
        // 4 and the keys are -2, -1, 0, 1, 2. If max is below min, count is negative, the loop
        // never runs and the map is empty.
        int count = (int)((end-start)/delta);
        for ( int i = 0 ; i <= count ; i++ ) {
            int value = (int)(i*delta + start);
            // Zero is labelled "±0"; any other value starts as an empty label and is overwritten
            // by one of the two sign lines below, giving labels such as "-2" or "+1".
            String key = value == 0 ? String.format(Locale.US,"±%d",value) : "";
            if ( value < 0 ) key = String.format(Locale.US,"-%d",-value);
            if ( value > 0 ) key = String.format(Locale.US,"+%d",value);
            result.put(value, key);
        }
        return result;
    }

    public Integer getShutterSpeed() {
        // Same snapping as exposure compensation, but it uses the filtered shutter table, so a
        // reading outside the device range snaps to the nearest allowed key.
        return findClosestKey((int)getCurrentShutter(),this.getShutterSpeedValues() );
    }


    public java.util.Map getShutterSpeedValues() {
        Map result = new HashMap<Integer, String>();
        // Each key is paired with its display label; the labels put 1000000 at one second (1'')
        // and 1000 at 1/1000, so longer exposures have larger keys.
        result.put(30000000,"30''");
        result.put(25000000,"25''");
        result.put(20000000,"20''");
        result.put(15000000,"15''");
        result.put(13000000,"13''");
        result.put(10000000,"10''");
        result.put(8000000,"8''");
        result.put(6000000,"6''");
        result.put(5000000,"5''");
        result.put(4000000,"4''");
        result.put(3200000,"3''2");
        result.put(3000000,"3''");
        result.put(2500000,"2''5");
        result.put(2000000,"2''");
        result.put(1600000,"1''6");
        result.put(1500000,"1''5");
        result.put(1300000,"1''3");
        result.put(1000000,"1''");
        result.put(800000,"0''8");
        result.put(700000,"0''7");
        result.put(600000,"0''6");
        result.put(500000,"0''5");
        result.put(400000,"0''4");
        result.put(300000,"0''3");
        // Fractions under a second use a superscript-one prefix, e.g. "¹/4".
        result.put(250000,"\u00B9/4");
        result.put(200000,"\u00B9/5");
        result.put(166000,"\u00B9/6");
        result.put(125000,"\u00B9/8");
        result.put(100000,"\u00B9/10");
        result.put(75000,"\u00B9/13");
        result.put(65000,"\u00B9/15");
        result.put(50000,"\u00B9/20");
        result.put(40000,"\u00B9/25");
        result.put(33000,"\u00B9/30");
        result.put(25000,"\u00B9/40");
        result.put(22000,"\u00B9/45");
        result.put(20000,"\u00B9/50");
        result.put(17000,"\u00B9/60");
        result.put(12000,"\u00B9/80");
        result.put(11000,"\u00B9/90");
        result.put(10000,"\u00B9/100");
        result.put(8000,"\u00B9/125");
        result.put(6250,"\u00B9/160");
        result.put(5500,"\u00B9/180");
        result.put(5000,"\u00B9/200");
        result.put(4000,"\u00B9/250");
        result.put(3120,"\u00B9/320");
        result.put(2850,"\u00B9/350");
        result.put(2500,"\u00B9/400");
        result.put(2000,"\u00B9/500");
        result.put(1500,"\u00B9/640");
        result.put(1330,"\u00B9/750");
        result.put(1250,"\u00B9/800");
        result.put(1000,"\u00B9/1000");
        result.put(800,"\u00B9/1250");
        result.put(660,"\u00B9/1500");
        result.put(620,"\u00B9/1600");
        result.put(500,"\u00B9/2000");
        result.put(400,"\u00B9/2500");
        result.put(330,"\u00B9/3000");
        result.put(310,"\u00B9/3200");
        result.put(250,"\u00B9/4000");
        result.put(200,"\u00B9/5000");
        result.put(160,"\u00B9/6000");
        result.put(150,"\u00B9/6400");
        result.put(120,"\u00B9/8000");
        // Filter valid shutter.
        float min = getMinShutter();
        float max = getMaxShutter();
        Map filtered = new HashMap<Integer, String>();
        // The TreeSet walks the keys in ascending order, but the returned HashMap does not keep
        // that order.
        Set set = new TreeSet<>(result.keySet());
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            int shutter = (int)i.next();
            // Bounds are inclusive and the int key is compared with float limits; with min 1000
            // and max 1000000, the entries from "¹/1000" through "1''" are kept.
            if ( shutter >= min && shutter <= max ) {
                filtered.put(shutter,result.get(shutter));
            }
        }
        return filtered;
    }

    public Integer getIso() {
        // Uses the same snapping as exposure compensation; because the default ISO range is 0..0,
        // the filtered table is empty and this returns null unless getMinIso and getMaxIso are
        // overridden.
        return findClosestKey((int)getCurrentIso(),this.getIsoValues() );
    }

    public java.util.Map getIsoValues() {
        Map result = new HashMap<Integer, String>();
        result.put(  10, "10");
        result.put(  25, "25");
        result.put(  50, "50");
        result.put(100, "100");
        result.put(125, "125");
        result.put(160, "160");
        result.put(200, "200");
        result.put(250, "250");
        result.put(320, "320");
        result.put(400, "400");
        result.put(500, "500");
        result.put(640, "640");
        result.put(800, "800");
        result.put(1000, "1000");
        result.put(1250, "1250");
        result.put(1600, "1600");
        result.put(2000, "2000");
        result.put(2500, "2500");
        result.put(3200, "3200");
        result.put(4000, "4000");
        result.put(5000, "5000");
        result.put(6400, "6400");
        result.put(8000, "8000");
        result.put(10000, "10000");
        result.put(12800, "12800");
        result.put(25600, "25600");

        // Filter valid iso.
        float min = getMinIso();
        float max = getMaxIso();
        Map filtered = new HashMap<Integer, String>();
        Set set = new TreeSet<>(result.keySet());
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            int iso = (int)i.next();
            // Inclusive range test; for min 100 and max 3200, the entries 100 through 3200
            // survive.
            if ( iso >= min && iso <= max ) {
                filtered.put(iso,result.get(iso));
            }
        }
        return filtered;
    }

    /**
     * Get max iso value.
     * @return iso.
     */
    public int getMaxIso(){ return 0; }

    /**
      * Get min iso value.
      * @return iso.
      */
    public int getMinIso(){ return 0; }

    /**
     * Max Focus - Maximun value for focus.
     * @return value.
     */
    public float getMaxFocus() {
        // The default focus range is 0..0; getAvailableCameraModes treats equal min and max as no
        // usable range.
        return 0.0f;
    }

    /**
     * Min Focus min value for focus.
     * @return value.
     */
    public float getMinFocus() {
        return 0.0f;
    }

    public float getCurrentFocus() {
        return 0.0F;
    }

    public float getCurrentIso() {
        return 0.0f;
    }

    public float getDefaultZoom() { return 1.0f; }

    /**
     * These three getters return the stored lists themselves, so callers share them with this
     * object.
     */
    public List getExposureModes() { return this.exposureModes;}

    public List getFocusModes() { return this.focusModes; }

    public List getWhiteBalanceModes() {
        return this.whiteBalanceModes;
    }

    public List getZoomFactors() {
        // Returns a new mutable list of Double values each call, so callers may change it without
        // touching later results.
        return new ArrayList<>(Arrays.asList(new Double[]{1.0, 2.0, 4.0}));
    }

    /**
     * A new map is built and every label is localized again on each call; both fluorescent modes
     * share the "Fluorescent" label, and continuous auto shows as "AWB" while one-shot auto shows
     * as "Auto".
     */
    public java.util.Map<WhiteBalanceMode, String> getWhiteBalanceLabels() {
        java.util.Map result = new HashMap<WhiteBalanceMode, String>();
        result.put(WhiteBalanceMode.AutoWhiteBalance, Localizer.localize("Auto"));
        result.put(WhiteBalanceMode.Locked, Localizer.localize("Locked"));
        result.put(WhiteBalanceMode.Incandescent,Localizer.localize("Incandescent"));
        result.put(WhiteBalanceMode.Sunrise, Localizer.localize("Sunrise"));
        result.put(WhiteBalanceMode.Fluorescent, Localizer.localize("Fluorescent"));
        result.put(WhiteBalanceMode.Daylight, Localizer.localize("Daylight"));
        result.put(WhiteBalanceMode.Overcast, Localizer.localize("Overcast"));
        result.put(WhiteBalanceMode.Cloudy, Localizer.localize("Cloudy"));
        result.put(WhiteBalanceMode.ContinuousAutoWhiteBalance, Localizer.localize("AWB"));
        result.put(WhiteBalanceMode.Twilight, Localizer.localize("Twilight"));
        result.put(WhiteBalanceMode.Shade, Localizer.localize("Shade"));
        result.put(WhiteBalanceMode.Warm_Fluorescent, Localizer.localize("Fluorescent"));
        return result;
    }

    /**
     * Index to exposure compensation value.
     * @param index index.
     */
    public void setExposureCompensationIndex(int index) {
        // The index is passed straight through as the compensation value without a table lookup;
        // setCameraMode relies on index 0 meaning compensation 0.
        this.setExposureCompensation(index);
    }

    /**
     * Index to Shutter speed value.
     * @param index index.
     */
    public void setShutterIndex(int index) {
        // As with exposure, the index is handed on as the shutter value itself.
        this.setShutterSpeed(index);
    }

    /**
     * Find best key.
     * @param value value.
     * @return key.
     */
    protected Integer findClosestKey(int value, java.util.Map table) {

        // Callers use the null result to tell that no value table is available.
        if ( ( table == null ) || (table.isEmpty()) ) return null;

        // The search starts from the first entry and switches only on a strictly smaller distance.
        // For ISO 150, 160 (distance 10) beats 125 (distance 25). On a tie, such as 1125 between
        // 1000 and 1250, the winner is whichever key the HashMap yields first.
        int best = (int) ((Map.Entry) table.entrySet().iterator().next()).getKey();
        Iterator iterator = table.keySet().iterator();
        while ( iterator.hasNext() ) {
            int next = (int) iterator.next();
            if  (Math.abs(next - value) <  Math.abs(best - value)  ) {
                best= next;
            }
        }
        return best;
    }


    /**
     * Attach the camera preview view.
     * @param previewViewContainer
     */
    public void attachPreview(FrameLayout previewViewContainer) {

    }


    public abstract int getCameraCount();

    /**
     * Whether the source is ready.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Drop the context reference.
     */
    public void release() {
        // Only the context is dropped; listener, modes and ready flag keep their values.
        this.context = null;
    }

    public abstract void captureImage();

    public void setListener(CaptureListener listener) { this.listener = listener; }

    /**
     * Store feature this source needs, or null when it is free.
     */
    public String getRequiredFeature() { return null; }

    /**
     * Default does nothing, for sources without focus control.
     */
    public void cancelFocus() {

    }

    /**
     * Camera state on change.
     */
    protected void onInfoRefresh() {

    }

    /**
     * Source description.
     * @return source description.
     */
    public String getSourceDescription() { return this.sourceInfo.getDescription(); }

    /**
     * Like the other source getters, it reads from sourceInfo.
     */
    public String getSourceKey() { return this.sourceInfo.getKey(); }

    /**
     * Source title.
     * @return source title.
     */
    public String getSourceTitle() {
        return this.sourceInfo.getTitle();
    }

    /**
     * Select the camera by index.
     * @param value index.
     */
    public abstract void setCameraIndex(int value);

    /**
     * getExposureCompensation truncates this value to int before looking it up.
     */
    public abstract float getCurrentExposureCompensation();

    /**
     * Set exposure compensation.
     * @param value value.
     */
    public abstract void setExposureCompensation(float value);

    /**
     * Get current shutter speed.
     * @return shutter speed.
     */
    public abstract float getCurrentShutter();

    /**
     * Set shutter speed for manual control.
     * @param value value.
     */
    public abstract void setShutterSpeed(float value);

    /**
     * Set exposure mode.
     * @param mode mode.
     */
    public abstract void setExposureMode(ExposureMode mode);

    /**
     * Get current exposure mode.
     * @return current value.
     */
    public ExposureMode getExposureMode() {
        return this.exposureMode;
    }

    /**
     * Set focus mode
     * @param mode mode.
     */
    public abstract void setFocusMode(FocusMode mode);

    /**
     * Get current focus mode.
     * @return focus mode.
     */
    public FocusMode getFocusMode() {
        return this.focusMode;
    }

    public abstract float getCurrentZoom();

    public abstract float getMaxZoom();

    /**
     * Each of the three tests needs just one matching capability. A white balance list with
     * ContinuousAutoWhiteBalance alone enables AUTO, AL and P. The map is keyed by mode with its
     * short display label.
     */
    public Map getAvailableCameraModes() {
        Map result = new HashMap<CameraMode, String>();
        if ( ( this.getWhiteBalanceModes().contains( WhiteBalanceMode.ContinuousAutoWhiteBalance ) ) ||
                ( this.getFocusModes().contains( FocusMode.ContinuousAutoFocus) ) ||
                ( this.getExposureModes().contains( ExposureMode.ContinuousAutoExposure ) ) ) {
            result.put(CameraMode.AutoContinuous, "AUTO");
        }
        if ( ( this.getWhiteBalanceModes().contains( WhiteBalanceMode.ContinuousAutoWhiteBalance  ) ) ||
                ( this.getFocusModes().contains( FocusMode.AutoFocus) ) ||
                ( this.getExposureModes().contains( ExposureMode.AutoExposure  ) )  ) {
            result.put(CameraMode.AutoLocked, "AL");
            result.put(CameraMode.Program, "P");
        }
        if ( ( this.getWhiteBalanceModes().contains( WhiteBalanceMode.Locked ) ) ||
                ( this.getFocusModes().contains( FocusMode.Locked) ) ||
                ( this.getExposureModes().contains( ExposureMode.Custom  ) )  ) {
            // Manual also needs at least one adjustable range among focus, ISO and shutter. With
            // the default zero focus and ISO ranges, only a shutter range where min and max differ
            // enables it.
            if (this.getMaxFocus() != this.getMinFocus() || this.getMinIso() != this.getMaxIso() || this.getMinShutter() != this.getMaxShutter()) {
                result.put(CameraMode.Manual, "M");
            }
        }
        return result;
    }
    public CameraMode getCameraMode() {
        // Check if is a valid mode
        ExposureMode ex = this.getExposureMode();
        FocusMode foc = this.getFocusMode();
        WhiteBalanceMode wb = this.getWhiteBalanceMode();
        // AutoContinuous needs all three settings to be continuous; a mismatch with the stored
        // choice is only logged, and the derived mode wins.
        if ( ( ex == ExposureMode.ContinuousAutoExposure)  &&
                ( foc == FocusMode.ContinuousAutoFocus ) &&
                ( wb == WhiteBalanceMode.ContinuousAutoWhiteBalance ) ) {
            if ( this.cameraMode != CameraMode.AutoContinuous ) {
                DebugLog.logDebug("Warning camera mode is different from user setting.");
            }
            return CameraMode.AutoContinuous;
        } else if ( ( ex == ExposureMode.Custom ) &&
                ( foc == FocusMode.Locked ) ) {
            // Manual is matched on custom exposure plus locked focus alone; white balance is not
            // checked.
            if ( this.cameraMode != CameraMode.Manual ) {
                DebugLog.logDebug("Warning camera mode is different from user setting.");
            }
            return CameraMode.Manual;
        } else if ( ( ex == ExposureMode.Locked ) &&
                ( foc == FocusMode.Locked )
                ) {
            // Locked exposure and locked focus fit both AutoLocked and Program, which these
            // settings cannot tell apart, so the stored choice is returned when it is one of those
            // two.
            if ( ( this.cameraMode == CameraMode.AutoLocked ) || ( this.cameraMode == CameraMode.Program ) ) {
                return this.cameraMode;
            }
        }
        // Any other combination falls back to the stored choice, which is null if setCameraMode
        // was never called.
        DebugLog.logDebug("Unknown camera mode.");
        return this.cameraMode;
    }

    /**
     * Set ISO for manual control.
     * @param value ISO value.
     */
    public void setIso(float value){

    }

    public WhiteBalanceMode getWhiteBalanceMode() {
        return this.whiteBalanceMode;
    }

    /**
     * Set focus level.
     * @param value value.
     */
    public void setFocus(float value) {

    }

    /**
     * Index to Iso value.
     * @param index index.
     */
    public void setIsoIndex(int index) {
        // The index is used directly as the ISO value, just like the other index setters.
        this.setIso(index);
    }


    public abstract void setWhiteBalanceMode(WhiteBalanceMode mode);

    /**
     * Check max value for exposure compensation.
     * @return value for max exposure compensation.
     */
    public abstract int getMaxExposureCompensation();

    /**
     * Check min value for exposure compensation.
     * @return value for min exposure compensation.
     */
    public abstract int getMinExposureCompensation();


    /**
     * Set zoom level.
     * @param value value.
     */
    public abstract void setZoom(float value);

    /**
     * Max shutter speed
     * @return value.
     */
    public abstract float getMaxShutter();

    /**
     * Min shutter speed.
     * @return value.
     */
    public abstract float getMinShutter();


    /**
     * Index of the selected camera.
     * @return index.
     */
    public abstract int getCameraIndex();


    public abstract boolean focusAtPoint(PointD point);

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Set camera mode.
     * @param mode mode.
     */
    public void setCameraMode(CameraMode mode) {

        // The mode is stored before the switch, so a null mode is recorded and then the switch
        // throws NullPointerException.
        this.cameraMode = mode;
        switch (mode) {
            case AutoLocked:
                // AutoLocked keeps white balance continuous but asks for one-shot focus and
                // exposure.
                this.setWhiteBalanceMode(WhiteBalanceMode.ContinuousAutoWhiteBalance);
                this.setFocusMode(FocusMode.AutoFocus);
                this.setExposureMode(ExposureMode.AutoExposure);
                break;
            case Manual:
                // Manual resets compensation to 0 before locking focus, switching exposure to
                // custom and locking white balance.
                this.setExposureCompensationIndex(0);
                this.setFocusMode(FocusMode.Locked);
                this.setExposureMode(ExposureMode.Custom);
                this.setWhiteBalanceMode(WhiteBalanceMode.Locked);
                break;
            case AutoContinuous:
                this.setWhiteBalanceMode(WhiteBalanceMode.ContinuousAutoWhiteBalance);
                this.setFocusMode(FocusMode.ContinuousAutoFocus);
                this.setExposureMode(ExposureMode.ContinuousAutoExposure);
                // AutoContinuous also resets compensation to 0, but only after the three
                // continuous modes are set.
                this.setExposureCompensationIndex(0);
                break;
            case Program:
                // Program locks white balance and exposure but keeps one-shot autofocus.
                this.setWhiteBalanceMode(WhiteBalanceMode.Locked);
                this.setFocusMode(FocusMode.AutoFocus);
                this.setExposureMode(ExposureMode.Locked);
                break;
        }
    }

    /**
     * Get current camera capture type.
     * @return capture source.
     */
    public CaptureSourceType getSourceType() {
        return this.sourceInfo.getSourceType();
    }

    /**
     * Camera info refresh if need.
     */
    public void updateCameraInformation() {
        // The refresh is skipped until the source is ready. captureSize is dereferenced below
        // without a null check, so it must be set by then.
        if ( !this.isReady() ) return;

        // Throttles to once per second. For example, if the last refresh was at 5000 ms, a call at
        // 5800 ms returns, and a call at 6000 ms proceeds and stores a new stamp.
        if ((TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - this.lastUpdateTime) < 1000 ) return; // 1 Hz update.
        this.lastUpdateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        // The hook runs before any getter is read below, so values read afterwards reflect the
        // refresh.
        this.onInfoRefresh();

        // Empty strings stand for values that are not available; aperture is never filled in here.
        String mode = "";
        String iso = "";
        String aperture = "";
        String shutter = "";
        String quality = "";
        String wb = "";

        String exposureCompensation = "";

        // Each match adds a leading space, so auto exposure with continuous focus gives " AE AF";
        // locked or custom modes add nothing.
        if ( this.getExposureMode() == ExposureMode.AutoExposure) {
            mode = String.format("%s AE", mode);
        }
        if ( this.getExposureMode() == ExposureMode.ContinuousAutoExposure ) {
            mode = String.format("%s AE", mode);
        }
        if ( this.getFocusMode() == FocusMode.ContinuousAutoFocus ) {
            mode = String.format("%s AF", mode);
        }

        if ( this.getExposureCompensation() != null ) {
            // getExposureCompensation runs twice, and both the lookup and this call rebuild the
            // table; the key always comes from a table built the same way.
            exposureCompensation = (String)this.getExposureCompensationValues().get( this.getExposureCompensation() );
        }

        if ( this.getIso() != null ) {
            // Produces text such as "ISO 400".
            iso = String.format(Locale.US, "ISO %s", this.getIsoValues().get(this.getIso()) );
        }

        if ( this.getShutterSpeed() != null ) {
            shutter = (String)this.getShutterSpeedValues().get( this.getShutterSpeed() );

        }

        // Every white balance value has a label, so this test only fails when the mode is null.
        if ( this.getWhiteBalanceLabels().get( this.getWhiteBalanceMode() ) != null ) {
            wb = (String)this.getWhiteBalanceLabels().get( this.getWhiteBalanceMode() );
        }


        // Three separate tests; a size matching none of them leaves quality empty.
        if ( this.captureSize.equalsSize(ScreenSizes.uhd4k()) )
        {
            quality = "4K";
        }

        if ( this.captureSize.equalsSize(ScreenSizes.fullHd()) )
        {
            quality = "HQ/HD";
        }

        if (  this.captureSize.equalsSize(ScreenSizes.hd720()) )
        {
            quality = "SD";
        }


        // Hashtable refuses null keys and values, which is why each field starts as an empty
        // string rather than null.
        final Hashtable info = new Hashtable();
        info.put("mode", mode);
        info.put("iso", iso);
        info.put("aperture",aperture);
        info.put("shutter",shutter);
        info.put("quality",quality);
        info.put("wb",wb);
        info.put("exposureCompensation",exposureCompensation);


        // Sent under the name "UpdateCameraInformationNotification", with the info table nested
        // under the "INFO" key of an anonymous Hashtable filled by its initializer; it uses the
        // context field, so setContext must have run.
        LocalBroadcaster.sendWithData(this.context, "UpdateCameraInformationNotification", new Hashtable() {
            {
                put("INFO", info);
            }
        });

    }

}
