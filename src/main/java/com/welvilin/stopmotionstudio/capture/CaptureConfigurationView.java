/*
 * Supplies the tabs of the capture settings panel for one capture source. buildConfigurationItems
 * decides which tabs exist from the source's reported capabilities and the stored camera mode; the
 * list order is the tab order, and Source always comes first. createTabView creates each tab's
 * view on first request and caches it. setCaptureSource swaps the source, rebuilds the list, drops
 * every cached view and asks the content listener to reload. Two local broadcasts, one for a
 * selected source and one for an initialised source, feed setCaptureSource, and their observers
 * are removed when the panel is dismissed or confirmed.
 */
package com.welvilin.stopmotionstudio.capture;

import app.project.Project;
import app.core.LocalBroadcaster;
import app.core.DebugLog;
import app.core.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.camera.CaptureSourceManager;
import app.camera.CaptureSourceView;
import app.camera.ExposureCompensationView;
import app.camera.FocusView;
import app.camera.IsoView;
import app.camera.ShutterView;
import app.camera.ZoomView;
import app.chromakey.ChromaKeyBackgroundView;
import app.chromakey.ChromaKeySettings;
import app.chromakey.ChromaKeySensitivityView;

public class CaptureConfigurationView extends ConfigurationContent {

    /**
     * Only the items that buildConfigurationItems adds ever appear as tabs, so Audio, Position and
     * Grid are never shown.
     */
    private enum ConfigurationItem {
        Audio,
        WhiteBalance,
        Exposure,
        Focus,
        Iso,
        Shutter,
        Position,
        Source,
        Grid,
        Zoom,
        Mode,
        Chroma_Sensitivity,
        Chroma_Backdrop,
        Rotation,
        ;
    }

    /**
     * Holds ConfigurationItem values in a raw list, where index i is tab i for getTabCount,
     * getTabIconRes and createTabView. It is always replaced by a freshly built list and never
     * edited in place.
     */
    private List configurationItems;

    /**
     * The source the tabs bind to; when it is null, only the Source tab exists.
     */
    private CaptureSource captureDevice;

    // Views
    private CaptureSourceView sourceView;
    private CameraModeSelectionView modeView;
    private WhiteBalanceSelectionView whiteBalanceView;
    private ExposureCompensationView exposureView;
    private IsoView isoView;
    private ShutterView shutterView;
    private FocusView focusView;
    private ZoomView zoomView;
    private ChromaKeySensitivityView chromaSensitivityView;
    private ChromaKeyBackgroundView chromaBackdropView;
    private OrientationSelectionView rotationView;


    // Remove events [notifications]
    private void unregisterNotifications() {
        // Both onDismiss and onConfirm call this, which removes the observers registered under
        // this view in the constructor.
        LocalBroadcaster.removeObservers(this, getContext());
    }

    public CaptureConfigurationView(Context context, AttributeSet attrs, CaptureSource source, Project project) {
        super(context, attrs);

        this.project = project;

        this.captureDevice = source;

        // Arma la lista de configuraciones posibles para esta fuente.
        this.configurationItems = buildConfigurationItems(source);

        // Receive notification "DidSelectCaptureSourceNotification"
        LocalBroadcaster.addObserver(this, getContext(),"DidSelectCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The payload is a Hashtable under USER_DATA; when it is missing the panel is left
                // unchanged.
                Hashtable<String, Object> params = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");

                if (params != null) {

                    String isCaptureSource = (String)params.get("CAPTURESOURCE");

                    // A selection carries the source's identifier string. Its info is looked up
                    // and the device cleared, so setCaptureSource(null) shrinks the tabs to Source
                    // alone until an init broadcast supplies a device.
                    captureSource = CaptureSourceManager.getInstance().findSource(isCaptureSource);
                    captureDevice = null;

                    setCaptureSource(captureDevice);
                }
            }
        });

        // Receive notification "DidInitCaptureSourceNotification"
        LocalBroadcaster.addObserver(this, getContext(),"DidInitCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String, Object> params = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");

                if (params != null) {

                    // Here the payload holds the initialised CaptureSource itself; the looked-up
                    // info is cleared and the full tab list is rebuilt for the new device.
                    CaptureSource isCaptureSource = (CaptureSource)params.get("CAPTURESOURCE");
                    captureSource = null;

                    setCaptureSource(isCaptureSource);
                }
            }
        });
    }


    /**
     * Info for a source chosen through the selection broadcast; it is handed to the Source tab
     * together with the device.
     */
    private CaptureSourceInfo captureSource;
    private Project project;

    private boolean isAvailableInMode(ConfigurationItem item) {
        boolean result = false;
        // The stored CameraMode preference is an ordinal of CaptureSource.CameraMode, defaulting
        // to 0.
        int modeIndex = PreferenceStore.getInstance().getInt("CameraMode",0);
        CaptureSource.CameraMode mode = CaptureSource.CameraMode.values()[modeIndex];
        // Manual allows everything but Exposure, AutoLocked allows only Exposure, Program allows
        // only White Balance and Exposure, and any other mode allows none. Only WhiteBalance,
        // Exposure, Focus, Iso and Shutter are checked here, so in Program a source with a focus
        // range still gets no Focus tab.
        switch(mode) {
            case Manual:
                result = item != ConfigurationItem.Exposure;
                break;
            case AutoLocked:
                result = item == ConfigurationItem.Exposure;
                break;
            case Program:
                result = (item == ConfigurationItem.WhiteBalance ||
                        item == ConfigurationItem.Exposure);
                break;
            default:
                break;
        }
        return result;
    }

    // Arma la lista de opciones que admite la fuente de captura.
    private List buildConfigurationItems(CaptureSource source) {

        List result = new ArrayList<ConfigurationItem>();

        // Siempre incluye esta opcion.
        result.add(ConfigurationItem.Source);

        if (source == null || source.isReady() == false) {
            DebugLog.log("Capture source is not ready yet.");
            return result;
        }


        // Add cameramode
        if (source.getExposureModes() != null || source.getFocusModes() != null || source.getWhiteBalanceModes() != null) {
            result.add(ConfigurationItem.Mode);
        }

        // Add white balance
        if (source.getWhiteBalanceModes() != null && source.getWhiteBalanceModes().size() > 2) {
            if (isAvailableInMode(ConfigurationItem.WhiteBalance)) {
                result.add(ConfigurationItem.WhiteBalance);
            }
        }

        // Exposure
        if (source.getMaxExposureCompensation() != source.getMinExposureCompensation()) {
            if (isAvailableInMode(ConfigurationItem.Exposure)) {
                result.add(ConfigurationItem.Exposure);
            }
        }

        // Si puede ajustar el foco..
        if (source.getMaxFocus() != source.getMinFocus()) {
            if (isAvailableInMode(ConfigurationItem.Focus)) {
                result.add(ConfigurationItem.Focus);
            }
        }

        // Iso
        if (source.getMaxIso() != source.getMinIso()) {
            if (isAvailableInMode(ConfigurationItem.Iso)) {
                result.add(ConfigurationItem.Iso);
            }
        }

        // Shutter
        if (source.getMaxShutter() != source.getMinShutter()) {
            if (isAvailableInMode(ConfigurationItem.Shutter)) {
                result.add(ConfigurationItem.Shutter);
            }
        }

        // Zoom
        if (source.getMaxZoom() != 1.0f) {
            result.add(ConfigurationItem.Zoom);
        }

        // Add chroma sensitivity
        if (source instanceof ChromaKeySettings) {
            result.add(ConfigurationItem.Chroma_Sensitivity);

            if (((ChromaKeySettings)source).isEnabled()) {
                result.add(ConfigurationItem.Chroma_Backdrop);
            }
        }

        // Rotation if options
        if (source instanceof CameraController) {
            result.add(ConfigurationItem.Rotation);
        }

        return result;
    }

    private void setCameraMode(CaptureSource.CameraMode mode) {
        // The mode decides which tabs are allowed, so the whole list and all cached views are
        // rebuilt after the mode changes.
        this.captureDevice.setCameraMode(mode);
        this.setCaptureSource(captureDevice);
    }


    // Overrides

    @Override
    public boolean isCloseable() {
        return false;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        unregisterNotifications();
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        unregisterNotifications();
    }

    @Override
    public int getTabCount() {
        return this.configurationItems.size();
    }

    @Override
    public int getTabIconRes(int index) {

        ConfigurationItem item = (ConfigurationItem)this.configurationItems.get(index);

        switch (item) {
            case WhiteBalance:
                return R.drawable.ic_config_white_balance;
            case Exposure:
                return R.drawable.ic_config_exposure;
            case Focus:
                return R.drawable.ic_config_focus;
            case Iso:
                return R.drawable.ic_config_iso;
            case Shutter:
                return R.drawable.ic_config_shutter;
            case Mode:
                return R.drawable.ic_config_mode;
            case Source:
                return R.drawable.ic_config_source;
            case Zoom:
                return R.drawable.ic_config_zoom;
            case Chroma_Sensitivity:
                return R.drawable.ic_config_chroma_sensitivity;
            case Chroma_Backdrop:
                return R.drawable.ic_config_chroma_backdrop;
            case Rotation:
                return R.drawable.ic_config_rotation;
            // Built lists never hold these items, so the 0 fallback is reached only for them.
            case Audio:
            case Position:
            case Grid:
            default:
                return 0;
        }
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Capture";
    }

    @Override
    public ViewGroup createTabView(int index) {

        ConfigurationItem item = (ConfigurationItem)this.configurationItems.get(index);

        // The parent panel's shared controls are hidden and the middle tab strip emptied before
        // each tab is built, so each tab re-attaches only what it uses. Source takes toggleOne and
        // the strip, Chroma Backdrop takes toggleTwo and the strip, and Zoom and Chroma
        // Sensitivity take the strip.
        this.toggleOne.setVisibility(View.INVISIBLE);
        this.toggleTwo.setVisibility(View.INVISIBLE);
        this.tabLayout.removeAllTabs();
        this.tabLayout.clearOnTabSelectedListeners();

        switch(item) {
            case WhiteBalance:
                // Most views are created and bound once per source; setCaptureSource clears these
                // caches so the next call binds the new device.
                if (this.whiteBalanceView == null) {
                    this.whiteBalanceView = new WhiteBalanceSelectionView(getContext(), null);
                    this.whiteBalanceView.populate(this.captureDevice);
                }
                return this.whiteBalanceView;
            case Exposure:

                if (this.exposureView == null) {
                    this.exposureView = new ExposureCompensationView(getContext(), null);
                    this.exposureView.setConfigurationContentViewListener(this.contentListener);
                    this.exposureView.bindDevice(this.captureDevice);
                }
                return this.exposureView;
            case Focus:

                if (this.focusView == null) {
                    this.focusView = new FocusView(getContext(), null);
                    this.focusView.setConfigurationContentViewListener(this.contentListener);
                    this.focusView.bindDevice(this.captureDevice);
                }
                return this.focusView;
            case Iso:

                if (this.isoView == null) {
                    this.isoView = new IsoView(getContext(), null);
                    this.isoView.setConfigurationContentViewListener(this.contentListener);
                    this.isoView.bindDevice(this.captureDevice);
                }
                return this.isoView;
            case Shutter:

                if (this.shutterView == null) {
                    this.shutterView = new ShutterView(getContext(), null);
                    this.shutterView.setConfigurationContentViewListener(this.contentListener);
                    this.shutterView.bindDevice(this.captureDevice);
                }
                return this.shutterView;

            case Source:

                if (this.sourceView == null) {
                    this.sourceView = new CaptureSourceView(getContext(), null);
                    // The Source tab receives both the device and the looked-up info, and either
                    // may be null after a broadcast.
                    this.sourceView.setDeviceAndSource(this.captureDevice, this.captureSource);
                }
                this.sourceView.setConfigButton(this.toggleOne);
                this.sourceView.setMiddleTab(this.tabLayout);
                return this.sourceView;

            case Zoom:

                if (this.zoomView == null) {
                    this.zoomView = new ZoomView(getContext(), null);
                    this.zoomView.setConfigurationContentViewListener(this.contentListener);
                    this.zoomView.bindDevice(this.captureDevice);
                }
                this.zoomView.setMiddleTab(this.tabLayout);
                return this.zoomView;

            case Mode:

                if (this.modeView == null) {
                    this.modeView = new CameraModeSelectionView(getContext(), null);
                    this.modeView.populate(this.captureDevice);
                }


                // The mode listener is set on every visit, not only on creation; a chosen mode
                // goes to setCameraMode, which rebuilds all tabs.
                this.modeView.setCameraModeSelectionViewListener(value -> setCameraMode(value));

                return this.modeView;

            case Rotation:
                if (this.rotationView == null) {

                    this.rotationView = new OrientationSelectionView(getContext(), null);
                }
                 // Populated on every visit; the cast matches the CameraController check that
                 // admits Rotation to the list.
                 this.rotationView.populate((CameraController)this.captureDevice);

                return this.rotationView;

            case Chroma_Backdrop:
                if (this.chromaBackdropView == null) {
                    this.chromaBackdropView = new ChromaKeyBackgroundView(getContext(), null);
                    this.chromaBackdropView.setProject(this.project);
                }
                this.chromaBackdropView.setMiddleTab(this.tabLayout);
                this.chromaBackdropView.setImportButton(this.toggleTwo);
                // Bound on every visit, unlike the sensitivity view, which is bound only when it
                // is created.
                this.chromaBackdropView.bindSettings((ChromaKeySettings)this.captureDevice);
                return this.chromaBackdropView;
            case Chroma_Sensitivity:

                if (this.chromaSensitivityView == null) {
                    this.chromaSensitivityView = new ChromaKeySensitivityView(getContext(), null);
                    this.chromaSensitivityView.setConfigurationContentViewListener(this.contentListener);
                    this.chromaSensitivityView.bindSettings((ChromaKeySettings)this.captureDevice);
                }

                // After a sensitivity change the list is rebuilt from the current device. A
                // different size, such as the backdrop tab appearing when chroma keying turns on,
                // triggers a full reload; a same-sized list is left in place.
                this.chromaSensitivityView.setChromaKeySensitivityViewListener(sensitivity -> {
                    // Si cambia el estado de usar fondo..
                    List newConfigurationItems = buildConfigurationItems(captureDevice);
                    if (newConfigurationItems.size() != configurationItems.size()) {
                        configurationItems = newConfigurationItems;
                        setCaptureSource(captureDevice);
                    }
                });

                this.chromaSensitivityView.setMiddleTab(this.tabLayout);

                return this.chromaSensitivityView;
            default:

        }

        // Only Audio, Position and Grid fall through to here, and built lists never contain them.
        return null;
    }

    public void setCaptureSource(CaptureSource value) {
        DebugLog.log("Update Configuration");

        // A null source is logged but still applied: the list shrinks to the Source tab and all
        // cached views are dropped.
        if (value == null) {
            DebugLog.log("Capture source is null.");
        }

        // Arma la lista de configuraciones posibles para esta fuente.
        this.captureDevice = value;
        // Each cached view was bound to the previous device, so all are cleared and rebuilt lazily
        // by createTabView.
        this.configurationItems = buildConfigurationItems(value);
        this.sourceView = null;

        this.modeView = null;

        this.exposureView = null;
        this.whiteBalanceView = null;
        this.isoView = null;
        this.shutterView = null;
        this.focusView = null;
        this.zoomView = null;
        this.chromaSensitivityView = null;
        this.chromaBackdropView = null;
        this.rotationView = null;
        // Without a content listener, the new list and the cleared caches still take effect at the
        // next createTabView call.
        if (this.contentListener != null) {
            this.contentListener.reloadContent();
        }
    }

}
