/*
 * Drives a camera reached over the network through a command queue. Each setter sends a named
 * endpoint command, and the JSON replies to commands and status polls refresh cached ranges,
 * current values and capability flags that the getters report. attachPreview resets that cache and
 * starts the camera by enqueueing a switchcamera request, whose reply starts streaming; preview
 * frames then arrive as bitmaps and are published. captureImage pauses streaming, enqueues a
 * capture request and resumes afterward. release stops the queue.
 */
package app.camera.remote;

import app.camera.CommandQueue;
import app.core.DebugLog;
import app.core.PointD;
import app.core.SizeD;

import remote.CaptureRequest;
import remote.EndpointRequest;
import remote.PreviewRequest;

import com.welvilin.stopmotionstudio.capture.CaptureView;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSource.ExposureMode;
import com.welvilin.stopmotionstudio.capture.CaptureSource.FocusMode;
import com.welvilin.stopmotionstudio.capture.CaptureSource.WhiteBalanceMode;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import app.core.Localizer;
import app.core.PreferenceStore;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCameraCapture extends CaptureView {

    /**
     * url may be null, in which case startRemoteCamera logs and enqueues nothing and isReady stays
     * false. attachPreview later replaces the label stored here with an empty string.
     */
    RemoteCameraCapture(String url, String localizedString, CaptureSourceInfo data) {
        super(data);

        this.url = url;
        this.deviceName = localizedString;
    }

    String url;

    /**
     * Integer.MAX_VALUE marks the camera as offline until a status reply carries a position. While
     * it is set, the mode list getters return null.
     */
    private int devicePosition;
    private double currentExposureDuration;
    private double currentIso;
    private double currentExposureTargetBias;
    private double currentFocusLensPosition;


    /**
     * Each range is a min, max and current triple. All three come from the same status reply, or
     * all three are set to zero when any of their keys is missing.
     */
    private double currentWhitebalanceGains;
    private double maxIso ;
    private double maxExposureDuration;
    private double maxExposureTargetBias;
    private double maxFocusLensPosition;
    private double maxWhitebalanceGains;
    /**
     * Starts at 1 and falls back to 1, not 0, when a reply lacks the zoom keys.
     */
    private double maxZoomFactor = 1;
    private String deviceName;
    /**
     * Filled from the zoomFactors array of a reply, or from the base class list when that key is
     * absent.
     */
    private List zoomFactors;


    private double minIso;
    private double minExposureDuration;
    private double minExposureTargetBias;
    private double minFocusLensPosition;
    private double minWhitebalanceGains;

    private int currentCaptureDevice;
    private List captureDeviceNames;
    private boolean multipleCaptureDevicesAvailable;
    /**
     * The camera index requested by setCameraIndex. It is sent only by the next startRemoteCamera.
     */
    private int targetPosition;
    /**
     * Created lazily by startRemoteCamera. While it is null, sendCommand drops requests, and
     * captureImage expects it to exist.
     */
    CommandQueue connection;
    private int captureDeviceCount;
    private double currentZoomFactor;
    /**
     * Counts consecutive null preview frames and is reset by any non-null frame.
     */
    private int failedAttempts = 0;

    /**
     * Builds a fresh map from kelvin values 3000 to 8000, in steps of 1000, to preset modes.
     * HashMap gives no key order, so callers that need ascending order must sort the keys.
     */
    private Map kelvinToWhiteBalance() {
        Map<Integer, CaptureSource.WhiteBalanceMode> map = new HashMap<>();
        map.put(3000, CaptureSource.WhiteBalanceMode.Incandescent);
        map.put(4000, CaptureSource.WhiteBalanceMode.Sunrise);
        map.put(5000, CaptureSource.WhiteBalanceMode.Fluorescent);
        map.put(6000, CaptureSource.WhiteBalanceMode.Daylight);
        map.put(7000, CaptureSource.WhiteBalanceMode.Overcast);
        map.put(8000, CaptureSource.WhiteBalanceMode.Cloudy);
        return map;

    }


    /**
     * Merges a status reply into the cached state. A null reply is ignored, and malformed JSON
     * only prints a stack trace. Keys are read in a fixed order inside one try block. If reading
     * fails part way, for example on a mode number outside the enum range, the values already
     * applied are kept and the rest are skipped.
     */
    private void applyStatusJson(String data) {
        if (data!=null) {
            try {
                JSONObject json = new JSONObject(data);

                try {
                    // A lockable flag changes only when both of its keys are present, and it
                    // becomes true only when both are true. Otherwise the previous value stays.
                    if(json.has("AVCaptureFocusModeLocked") &&
                            json.has("AVCaptureFocusModeContinuousAutoFocus"))

                        this.focusLockable = json.getBoolean("AVCaptureFocusModeLocked") &&
                                json.getBoolean("AVCaptureFocusModeContinuousAutoFocus");

                    if(json.has("AVCaptureExposureModeLocked") &&
                            json.has("AVCaptureExposureModeContinuousAutoExposure"))

                        this.exposureLockable = json.getBoolean("AVCaptureExposureModeLocked") &&
                                json.getBoolean("AVCaptureExposureModeContinuousAutoExposure");

                    if(json.has("AVCaptureWhiteBalanceModeLocked") &&
                            json.has("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance"))

                        this.whiteBalanceLockable = json.getBoolean("AVCaptureWhiteBalanceModeLocked") &&
                                json.getBoolean("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance");

                    // Modes are read as enum ordinals: the number indexes the values array
                    // directly.
                    if(json.has("AVCaptureFocusMode"))
                        this.focusMode = CaptureSource.FocusMode.values()[ json.getInt("AVCaptureFocusMode") ];

                    if(json.has("AVCaptureExposureMode"))
                        this.exposureMode = CaptureSource.ExposureMode.values()[ json.getInt("AVCaptureExposureMode") ];

                    if(json.has("AVCaptureWhiteBalanceMode"))
                        this.whiteBalanceMode = CaptureSource.WhiteBalanceMode.values()[ json.getInt("AVCaptureWhiteBalanceMode") ];

                    if(json.has("AVCaptureDevicePosition"))
                        this.devicePosition = json.getInt("AVCaptureDevicePosition");

                    if(json.has("MULTIPLE_CAPTURE_DEVICE_AVAILABLE"))
                        this.multipleCaptureDevicesAvailable = json.getBoolean("MULTIPLE_CAPTURE_DEVICE_AVAILABLE");

                    if(json.has("numberOfAvailableCaptureDevices"))
                        this.captureDeviceCount = json.getInt("numberOfAvailableCaptureDevices");

                    if(json.has("currentCaptureDeviceNumber"))
                        this.currentCaptureDevice = json.getInt("currentCaptureDeviceNumber");

                    if(json.has("captureDeviceNames")) {

                        JSONArray itemsArray = json.getJSONArray("captureDeviceNames");
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < itemsArray.length(); i++) {
                            names.add(itemsArray.getString(i));
                        }
                        this.captureDeviceNames = names;

                    }

                    if( json.has("maxISO") && json.has("minISO") && json.has("currentISO") ) {

                        this.maxIso = json.getInt("maxISO");
                        this.minIso = json.getInt("minISO");
                        this.currentIso = json.getDouble("currentISO");

                    } else {
                        this.maxIso = this.minIso = this.currentIso = 0;
                    }

                    if( json.has("maxExposureDuration") && json.has("minExposureDuration") && json.has("currentExposureDuration")) {
                        maxExposureDuration = json.getDouble("maxExposureDuration");
                        minExposureDuration = json.getDouble("minExposureDuration");
                        currentExposureDuration = json.getDouble("currentExposureDuration");
                    } else {
                        currentExposureDuration = minExposureDuration = maxExposureDuration = 0;
                    }

                    if( json.has("minExposureTargetBias") && json.has("maxExposureTargetBias") && json.has("exposureTargetBias")) {
                        minExposureTargetBias = json.getDouble("minExposureTargetBias");
                        maxExposureTargetBias = json.getDouble("maxExposureTargetBias");
                        currentExposureTargetBias = json.getDouble("exposureTargetBias");
                    } else {
                        currentExposureTargetBias = minExposureTargetBias = maxExposureTargetBias = 0;
                    }


                    if( json.has("maxFocusLensPosition") && json.has("minFocusLensPosition") && json.has("currentFocusLensPosition")) {
                        maxFocusLensPosition = json.getDouble("maxFocusLensPosition");
                        minFocusLensPosition = json.getDouble("minFocusLensPosition");
                        currentFocusLensPosition = json.getDouble("currentFocusLensPosition");
                    } else {
                        currentFocusLensPosition = minFocusLensPosition = maxFocusLensPosition = 0;
                    }


                    if( json.has("currentZoomFactor") && json.has("maxZoomFactor") ) {
                        currentZoomFactor = json.getDouble("currentZoomFactor");
                        maxZoomFactor = json.getDouble("maxZoomFactor");
                    } else {
                        currentZoomFactor = 0;
                        maxZoomFactor = 1;
                    }


                    if( json.has("minWhitebalanceGains") && json.has("maxWhitebalanceGains") && json.has("currentWhitebalanceGains")) {
                        minWhitebalanceGains = json.getDouble("minWhitebalanceGains");
                        maxWhitebalanceGains = json.getDouble("maxWhitebalanceGains");
                        currentWhitebalanceGains = json.getDouble("currentWhitebalanceGains");
                    } else {
                        maxWhitebalanceGains = minWhitebalanceGains = currentWhitebalanceGains = 0;
                    }


                    // zoom factors.
                    if (json.has("zoomFactors")) {
                        JSONArray jsonArray = json.getJSONArray("zoomFactors");
                        this.zoomFactors = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            double factor = jsonArray.getDouble(i);
                            this.zoomFactors.add(factor);
                        }
                    } else {
                        this.zoomFactors = super.getZoomFactors();
                    }

                } catch (Exception e) {
                    DebugLog.logException(e);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the overlay, makes sure a running queue exists, then asks the remote side to switch to
     * targetPosition. The queue is created and started even when url is null, so isReady then
     * fails only on the url check.
     */
    private void startRemoteCamera() {

        DebugLog.logDebugFormat("Start remote camera at %s", this.url);
        showPreview();
        if (connection == null) {
            connection = new CommandQueue();
        }

        if (connection.isStopped()) {
            connection.start();
        }

        if (this.url == null) {
            DebugLog.logDebug("No remote camera URL.");
            return;
        }

        // Locale.US keeps number formatting independent of the device locale. The position comes
        // from the last setCameraIndex call.
        EndpointRequest req = new EndpointRequest(this, url, "switchcamera", String.format(Locale.US, "position=%d", this.targetPosition), data1 -> {
            String data = (String)data1;
            if (connection == null) return;
            // A null reply means no answer: the overlay is shown again, ready is left unchanged
            // and no streaming starts.
            if (data == null) {
                showPreview();
                return;
            }
            // Status is applied before streaming starts and before ready is set, so the listener
            // notified below reads the new devicePosition and ranges.
            applyStatusJson(data);
            startStreaming();
            ready = true;
            if (listener != null)
                listener.onStatusChanged(devicePosition);
        });
        connection.enqueue(req);
    }

    /**
     * Every command reply is parsed as a status update, so setters refresh the cached values once
     * the remote side answers. With no queue, the request is dropped.
     */
    private void sendCommand(String commandName, String parameter) {
        EndpointRequest req = new EndpointRequest(this, url, commandName, parameter, data -> {
            applyStatusJson((String)data);
        });
        if (connection != null) {
            connection.enqueue(req);
        }
    }

    private void showPreview() {
        ((Activity)context).runOnUiThread(() -> {
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void startStreaming() {

        // Streaming means the queue's commandTarget holds a preview request whose frames go to
        // onReceivePreview; stopStreaming sets it back to null. connection must be non-null here.
        PreviewRequest req = new PreviewRequest(this, url, this::onReceivePreview);
        connection.commandTarget = req;

    }
    private void onReceivePreview(Object data) {
        Bitmap bmp = (Bitmap)data;
        if (bmp == null) {

            failedAttempts += 1;
            // The check is greater than 50, so the 51st null frame in a row logs and shows the
            // overlay. Each further null frame repeats this until a frame arrives.
            if (failedAttempts > 50) {
                DebugLog.logDebug("No connection.");
                showPreview();
            }
            return;
        };
        failedAttempts = 0;
        publishFrame(bmp);
    }

    private void stopStreaming() {
        if (connection != null) {
            connection.commandTarget = null;
        }
    }

    @Override
    public float getCurrentZoom() {
        // Reports 1 after attachPreview, and 0 when the last status reply had no zoom keys.
        return (float) this.currentZoomFactor;
    }

    @Override
    public String getCameraLabel(int index) {
        // Returns null when no names have arrived or when the index is past the end of the list.
        if (this.captureDeviceNames == null || this.captureDeviceNames.size() <= index) return null;
        return (String) this.captureDeviceNames.get(index);
    }

    @Override
    public int getMaxExposureCompensation() {
        // The int cast truncates toward zero, so a bias range of -2.7 to 2.7 is reported as -2 and
        // 2.
        return (int) this.maxExposureTargetBias;    }

    @Override
    public float getMaxShutter() {
        // Durations are multiplied by one million on the way out, and setShutterSpeed divides by
        // the same factor. A cached 0.01 therefore reads as 10000, and passing 10000 sends 0.01.
        return (float) this.maxExposureDuration * 1000 * 1000;    }

    @Override
    public int getMaxIso() {
        return (int)this.maxIso;    }

    @Override
    public String getRequiredFeature() {
        return "stopmotion_remotecamera";
    }

    /**
     * Asks for the address of the remote camera, stores it and connects to it.
     */
    public void showConfiguration() {
        final EditText input = new EditText(context);
        input.setText(this.url != null ? this.url : PreferenceStore.getInstance().getString(RemoteCaptureSource.URL_PREFERENCE, "http://"));
        new AlertDialog.Builder(context)
                .setTitle(Localizer.localize("Remote Camera"))
                .setView(input)
                .setPositiveButton(Localizer.localize("OK"), (dialog, which) -> {
                    this.url = input.getText().toString();
                    PreferenceStore.getInstance().putString(RemoteCaptureSource.URL_PREFERENCE, this.url);
                    // The url is saved to preferences before connecting, whatever the outcome of
                    // the connection.
                    startRemoteCamera();
                })
                .setNegativeButton(Localizer.localize("Cancel"), null)
                .show();
    }

    @Override
    public float getMaxFocus() {
        return (float) this.maxFocusLensPosition;
    }

    @Override
    public float getMaxZoom() {
        return (float) this.maxZoomFactor;

    }

    @Override
    public int getMinExposureCompensation() {
        return (int)this.minExposureTargetBias;
    }

    @Override
    public float getMinShutter() {
        return (float) this.minExposureDuration * 1000 * 1000;
    }

    @Override
    public int getMinIso() {
        return (int)this.minIso;
    }

    @Override
    public float getMinFocus() {
        return (float) this.minFocusLensPosition;
    }

    @Override
    public int getCameraCount() {

        // A positive count from the remote side takes precedence. Without one, the
        // multiple-devices flag picks 2 or 1.
        if (this.captureDeviceCount > 0) return this.captureDeviceCount;

        if (this.multipleCaptureDevicesAvailable)
            return 2;
        else
            return 1;

    }

    @Override
    public List getExposureModes() {
        // The field is replaced before the offline check, so it is left empty when null is
        // returned.
        this.exposureModes = new ArrayList();

        if (devicePosition == Integer.MAX_VALUE) return null;   // offline

        // When exposureLockable is set, three modes are offered. Otherwise only continuous auto
        // exposure is offered.
        if (exposureLockable) {
            this.exposureModes.add(ExposureMode.Locked);
            this.exposureModes.add(ExposureMode.ContinuousAutoExposure);
            this.exposureModes.add(ExposureMode.AutoExposure);
        }
        else {
            this.exposureModes.add(ExposureMode.ContinuousAutoExposure);
        }

        return this.exposureModes;
    }

    @Override
    public List getFocusModes() {
        this.focusModes = new ArrayList();

        if (devicePosition == Integer.MAX_VALUE) return null;   // offline

        // When focusLockable is set, three modes are offered. Otherwise only continuous auto focus
        // is offered.
        if (focusLockable) {
            this.focusModes.add(FocusMode.Locked);
            this.focusModes.add(FocusMode.AutoFocus);
            this.focusModes.add(FocusMode.ContinuousAutoFocus);
        }
        else {
            this.focusModes.add(FocusMode.ContinuousAutoFocus);
        }

        return this.focusModes;
    }

    @Override
    public List getWhiteBalanceModes() {
        List modes = new ArrayList();

        if (devicePosition == Integer.MAX_VALUE) return null;   // offline

        Map<Integer, CaptureSource.WhiteBalanceMode> map = kelvinToWhiteBalance();
        // TreeSet orders the temperatures ascending. A preset is offered when its kelvin value
        // lies inside the reported gains range: min 3500 and max 6500 give Sunrise, Fluorescent
        // and Daylight. With the zeroed defaults, the list is empty.
        for (Integer temperature: new TreeSet<>(map.keySet())) {

            boolean ok =
                    ((double)temperature >= this.minWhitebalanceGains) &&
                            ((double)temperature <= this.maxWhitebalanceGains);

            if (ok) {
                modes.add(map.get(temperature));
            }
        }

        return modes;
    }

    @Override
    public List getZoomFactors() {
        return this.zoomFactors;
    }

    @Override
    public void attachPreview(FrameLayout parentView) {
        // Resets every cached range, flag and list before connecting, so values from a previous
        // connection are not reported while the new status is pending.
        super.attachPreview(parentView);

        // Init
        this.devicePosition = Integer.MAX_VALUE;
        this.minIso = this.maxIso = this.currentIso = 0;
        this.minExposureDuration = this.currentExposureDuration = this.maxExposureDuration = 0;
        this.minFocusLensPosition = this.currentFocusLensPosition = this.maxFocusLensPosition = 0;
        this.minExposureTargetBias = this.currentExposureTargetBias = this.maxExposureTargetBias = 0;
        this.minWhitebalanceGains = this.currentWhitebalanceGains = this.maxWhitebalanceGains = 0;
        this.currentZoomFactor = 1;
        this.maxZoomFactor = 1;


        if (this.zoomFactors != null && this.zoomFactors.size() > 0) {
            this.zoomFactors.clear();
        }



        this.deviceName = "";

        this.multipleCaptureDevicesAvailable = false;
        this.captureDeviceCount = 0;
        this.currentCaptureDevice = 0;

        if (this.captureDeviceNames!=null)
            this.captureDeviceNames.clear();

        this.startRemoteCamera();
    }

    @Override
    public boolean isReady() {

        // Readiness requires a running queue and a url before the base class check is consulted.
        // startRemoteCamera and captureImage set the ready state that the base class check reads.
        if (connection == null || connection.isStopped()) return false;
        if (this.url == null) return false;
        return super.isReady();
    }

    @Override
    protected void onInfoRefresh() {
        // A status poll; its reply goes through applyStatusJson like any other command reply.
        sendCommand("status", null);
    }

    @Override
    public void setCameraIndex(int index) {
        // Only stores the index. The switch takes effect at the next startRemoteCamera, run from
        // attachPreview or the configuration dialog.
        targetPosition = index;
    }

    @Override
    public void setExposureCompensation(float value) {
        sendCommand("changeExposureTargetBiasTo", String.format(Locale.US, "bias=%f", value));
    }

    @Override
    public void setShutterSpeed(float value) {
        // The custom-mode command is enqueued ahead of the duration command.
        setExposureMode(ExposureMode.Custom);
        sendCommand("setExposureDuration", String.format(Locale.US, "duration=%f", value / 1000 / 1000));
    }

    @Override
    public void setExposureMode(ExposureMode mode) {

        // Each mode is sent as a fixed number from 0 to 3. Modes outside these four cases send
        // nothing.
        switch(mode) {

            case Locked:
                sendCommand("exposuremode",String.format(Locale.US, "AVCaptureExposureMode=%d", 0));
                break;

            case AutoExposure:
                sendCommand("exposuremode",String.format(Locale.US, "AVCaptureExposureMode=%d", 1));
                break;

            case ContinuousAutoExposure:
                sendCommand("exposuremode",String.format(Locale.US, "AVCaptureExposureMode=%d", 2));
                break;

            case Custom:
                sendCommand("exposuremode",String.format(Locale.US, "AVCaptureExposureMode=%d", 3 ));
                break;
        }
    }

   @Override
    public void captureImage() {

       // Clears ready and pauses streaming until the capture reply arrives. The callback delivers
       // the bitmap, then restores both.
       ready = false;
       stopStreaming();


       SizeD size = this.captureSize;

       CaptureRequest req = new CaptureRequest(this, url, size, (image) -> {
           final Bitmap bmp = (Bitmap)image;

            // Inform the finish
            deliverResult(bmp, null);
            ready = true;
            startStreaming();
        });

        // connection must already exist here; attachPreview creates it through startRemoteCamera.
        connection.enqueue(req);
    }

    @Override
    public void setFocusMode(FocusMode mode) {

        switch(mode) {
            case Locked:
                sendCommand("focusmode",String.format(Locale.US, "AVCaptureFocusMode=%d", 0));
                break;

            case AutoFocus:
                sendCommand("focusmode",String.format(Locale.US, "AVCaptureFocusMode=%d", 1));
                break;

            case ContinuousAutoFocus:
                sendCommand("focusmode",String.format(Locale.US, "AVCaptureFocusMode=%d", 2));
                break;
        }
    }

    @Override
    public boolean focusAtPoint(PointD point) {

        // A locked focus refuses the tap and returns false. Otherwise the point goes through
        // mapPoint before it is sent.
        if (this.getFocusMode() == FocusMode.Locked) return false;

        PointD pt = mapPoint(point);
        sendCommand("focusatpoint",String.format(Locale.US, "X=%f&Y=%f", pt.getX(), pt.getY()));

        return true;
    }

    @Override
    public void setIso(float value) {
        // Like setShutterSpeed, this enqueues the custom exposure mode ahead of the value.
        setExposureMode(ExposureMode.Custom);
        sendCommand("setISO",String.format(Locale.US, "iso=%f",value));
    }

    @Override
    public void setFocus(float value) {
        sendCommand("setLensPosition",String.format(Locale.US, "position=%f", value));
    }

    @Override
    public void setWhiteBalanceMode(WhiteBalanceMode modeProperty) {
        switch(modeProperty) {
            case Locked:
                sendCommand("whitebalancemode",String.format(Locale.US, "AVCaptureWhiteBalanceMode=%d", 0));
                break;

            case AutoWhiteBalance:
                sendCommand("whitebalancemode",String.format(Locale.US, "AVCaptureWhiteBalanceMode=%d", 1));
                break;

            case ContinuousAutoWhiteBalance:
                sendCommand("whitebalancemode",String.format(Locale.US, "AVCaptureWhiteBalanceMode=%d", 2));
                break;

            // A preset mode is sent as gains equal to its kelvin value, found by reverse lookup,
            // so Daylight sends 6000. A mode missing from the map sends nothing.
            default: {
                Map<Integer, CaptureSource.WhiteBalanceMode> map = kelvinToWhiteBalance();
                for (Integer temperature: map.keySet()) {
                    CaptureSource.WhiteBalanceMode wbmode = map.get(temperature);
                    if (Objects.equals(wbmode, modeProperty)) {
                        sendCommand("setWhiteBalanceGains",String.format(Locale.US, "gains=%f", (float)temperature));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void setZoom(float value) {
        sendCommand("setZoomFactor",String.format(Locale.US, "zoom=%f", value));
    }

    @Override
    public void release() {
        // Stops the queue, then clears the streaming target.
        if (connection != null) {
            connection.stop();
        }
        stopStreaming();
    }

    @Override
    public int getCameraIndex() {

        // With a reported device count, the remote index is used. Otherwise position 1 maps to
        // index 0, and any other position, including the offline marker, maps to 1.
        if (this.captureDeviceCount > 0) return this.currentCaptureDevice;

        if (this.devicePosition == 1)
            return 0;
        else
            return 1;
    }

    @Override
    public float getCurrentExposureCompensation() {
        return (float) this.currentExposureTargetBias;
    }

    @Override
    public float getCurrentShutter() {
        return (float) this.currentExposureDuration * 1000 * 1000;
    }

    @Override
    public float getCurrentIso() {
        return (float)this.currentIso;
    }

    @Override
    public float getCurrentFocus() {
        return (float)this.currentFocusLensPosition;
    }

    @Override
    public WhiteBalanceMode getWhiteBalanceMode() {

        Map<Integer, CaptureSource.WhiteBalanceMode> map = kelvinToWhiteBalance();
        // Picks the preset nearest to the cached gains, starting from 3000. Gains of 5600 are 400
        // from 6000 and 600 from 5000, which gives Daylight. Ties go to whichever key the map
        // yields first, and zeroed gains give Incandescent.
        int temperature = 3000;
        for (Integer temp: map.keySet()) {

            double d = Math.abs(this.currentWhitebalanceGains - temp);
            if (d < Math.abs(temperature - this.currentWhitebalanceGains)) {
                temperature = temp;
            }
        }

        return map.get(temperature);
    }

}
