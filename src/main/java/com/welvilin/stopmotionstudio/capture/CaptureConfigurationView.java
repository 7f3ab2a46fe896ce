package com.welvilin.stopmotionstudio.capture;

import project.Project;
import util.BroadcastRegistry;
import util.Logger;
import util.Preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import captureconfig.CaptureSourceManager;
import captureconfig.CaptureSourceView;
import captureconfig.ExposureView;
import captureconfig.FocusView;
import captureconfig.IsoView;
import captureconfig.ShutterView;
import captureconfig.ZoomView;
import capturesources.NoSensitivityCaptureSource;
import chromakey.ChromaKeyBackdropView;
import chromakey.ChromaKeyCaptureSource;
import chromakey.ChromaKeySensitivityView;

/**
 * Tabbed settings panel for the current capture source. One tab is created per entry in
 * configurationItems, in list order. Broadcast observers stay registered until the panel is
 * dismissed or confirmed.
 */
public class CaptureConfigurationView extends ConfigurationContent {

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

    private List configurationItems;

    private CaptureSettings captureSourceListener;

    // Views
    private CaptureSourceView sourceView;
    private CameraModeSelectionView modeView;
    private WhiteBalanceView whiteBalanceView;
    private ExposureView exposureView;
    private IsoView isoView;
    private ShutterView shutterView;
    private FocusView focusView;
    private ZoomView gridView;
    private ChromaKeySensitivityView chromaSensitivityView;
    private ChromaKeyBackdropView chromaBackdropView;
    private RotationView rotationView;


    // Remove events [notifications]
    private void unregisterNotifications() {
        // Removes every observer registered under this view, both broadcast receivers from the
        // constructor included.
        BroadcastRegistry.removeObservers(this, getContext());
    }

    public CaptureConfigurationView(Context context, AttributeSet attrs, CaptureSettings source, Project project) {
        super(context, attrs);

        this.project = project;

        this.captureSourceListener = source;

        // Arma la lista de configuraciones posibles para esta fuente.
        this.configurationItems = buildConfigurationItems(source);

        // Receive notification "DidSelectCaptureSourceNotification"
        BroadcastRegistry.addObserver(this, getContext(),"DidSelectCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String, Object> params = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");

                if (params != null) {

                    String isCaptureSource = (String)params.get("CAPTURESOURCE");

                    captureSource = CaptureSourceManager.getInstance().getCaptureSource(isCaptureSource);
                    captureSourceListener = null;

                    setCaptureSource(captureSourceListener);
                }
            }
        });

        // Receive notification "DidInitCaptureSourceNotification"
        BroadcastRegistry.addObserver(this, getContext(),"DidInitCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String, Object> params = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");

                if (params != null) {

                    CaptureSettings isCaptureSource = (CaptureSettings)params.get("CAPTURESOURCE");
                    captureSource = null;

                    setCaptureSource(isCaptureSource);
                }
            }
        });
    }


    private CaptureContext captureSource;
    private Project project;

    /**
     * CameraMode is stored as an index into ExposureProgram.values(). Manual offers everything but
     * Exposure, AutoLocked only Exposure, and Program only white balance and Exposure. Any other
     * mode offers none of the checked items. Zoom, Source, Mode, chroma and rotation tabs skip
     * this check.
     */
    private boolean isAvailableInMode(ConfigurationItem item) {
        boolean result = false;
        int modeIndex = Preferences.getInstance().getInt("CameraMode",0);
        CaptureSettings.ExposureProgram mode = CaptureSettings.ExposureProgram.values()[modeIndex];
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
    private List buildConfigurationItems(CaptureSettings source) {

        List result = new ArrayList<ConfigurationItem>();

        // Siempre incluye esta opcion.
        result.add(ConfigurationItem.Source);

        if (source == null || source.isReady() == false) {
            Logger.log("Capture source is not ready yet.");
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
        if (source.getMaxExposure() != source.getMinExposure()) {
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
        if (source.getMaxZoom() != source.getMinZoom()) {
            result.add(ConfigurationItem.Zoom);
        }

        // Add chroma sensitivity
        if (source instanceof ChromaKeyCaptureSource && !(source instanceof NoSensitivityCaptureSource)) {
            result.add(ConfigurationItem.Chroma_Sensitivity);

            if (((ChromaKeyCaptureSource)source).usesBackdrop()) {
                result.add(ConfigurationItem.Chroma_Backdrop);
            }
        }

        // Rotation if options
        if (source instanceof CaptureOptions) {
            result.add(ConfigurationItem.Rotation);
        }

        return result;
    }

    /**
     * The Mode tab exists only for a ready, non-null source. Changing the mode changes which tabs
     * isAvailableInMode allows, so the whole list and all views are rebuilt.
     */
    private void setCameraMode(CaptureSettings.ExposureProgram mode) {
        this.captureSourceListener.setCameraMode(mode);
        this.setCaptureSource(captureSourceListener);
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

        // Audio, Position and Grid are never added by buildConfigurationItems, so they have no
        // icon.
        ConfigurationItem item = (ConfigurationItem)this.configurationItems.get(index);

        switch (item) {
            case WhiteBalance:
                return 2131231039;
            case Exposure:
                return 2131231036;
            case Focus:
                return 2131231065;
            case Iso:
                return 2131231104;
            case Shutter:
                return 2131231163;
            case Mode:
                return 2131231040;
            case Source:
                return 2131231035;
            case Zoom:
                return 2131231197;
            case Chroma_Sensitivity:
                return 2131231075;
            case Chroma_Backdrop:
                return 2131231023;
            case Rotation:
                return 2131231116;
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

        // Toggles and middle tabs are reset on every call. Each tab view that needs them
        // reattaches them below, which is why those calls sit outside the null checks.
        this.toggleOne.setVisibility(View.INVISIBLE);
        this.toggleTwo.setVisibility(View.INVISIBLE);
        this.tabLayout.removeAllTabs();
        this.tabLayout.clearOnTabSelectedListeners();

        // Views are created lazily and cached until setCaptureSource drops them. The chroma casts
        // are backed by the instanceof checks in buildConfigurationItems.
        switch(item) {
            case WhiteBalance:
                if (this.whiteBalanceView == null) {
                    this.whiteBalanceView = new WhiteBalanceView(getContext(), null);
                    this.whiteBalanceView.setCaptureSource(this.captureSourceListener);
                }
                return this.whiteBalanceView;
            case Exposure:

                if (this.exposureView == null) {
                    this.exposureView = new ExposureView(getContext(), null);
                    this.exposureView.setConfigurationContentViewListener(this.contentListener);
                    this.exposureView.setCaptureSource(this.captureSourceListener);
                }
                return this.exposureView;
            case Focus:

                if (this.focusView == null) {
                    this.focusView = new FocusView(getContext(), null);
                    this.focusView.setConfigurationContentViewListener(this.contentListener);
                    this.focusView.setCaptureSource(this.captureSourceListener);
                }
                return this.focusView;
            case Iso:

                if (this.isoView == null) {
                    this.isoView = new IsoView(getContext(), null);
                    this.isoView.setConfigurationContentViewListener(this.contentListener);
                    this.isoView.setCaptureSource(this.captureSourceListener);
                }
                return this.isoView;
            case Shutter:

                if (this.shutterView == null) {
                    this.shutterView = new ShutterView(getContext(), null);
                    this.shutterView.setConfigurationContentViewListener(this.contentListener);
                    this.shutterView.setCaptureSource(this.captureSourceListener);
                }
                return this.shutterView;

            case Source:

                if (this.sourceView == null) {
                    this.sourceView = new CaptureSourceView(getContext(), null);
                    this.sourceView.setCaptureSource(this.captureSourceListener, this.captureSource);
                }
                this.sourceView.setConfigButton(this.toggleOne);
                this.sourceView.setMiddleTab(this.tabLayout);
                return this.sourceView;

            case Zoom:

                if (this.gridView == null) {
                    this.gridView = new ZoomView(getContext(), null);
                    this.gridView.setConfigurationContentViewListener(this.contentListener);
                    this.gridView.setCaptureSource(this.captureSourceListener);
                }
                this.gridView.setMiddleTab(this.tabLayout);
                return this.gridView;

            case Mode:

                if (this.modeView == null) {
                    this.modeView = new CameraModeSelectionView(getContext(), null);
                    this.modeView.setCaptureSource(this.captureSourceListener);
                }


                // Replaced on every call so the mode view always reports to this panel.
                this.modeView.setCameraModeSelectionViewListener(value -> setCameraMode(value));

                return this.modeView;

            case Rotation:
                if (this.rotationView == null) {

                    this.rotationView = new RotationView(getContext(), null);
                }
                 this.rotationView.setCaptureOptions((CaptureOptions)this.captureSourceListener);

                return this.rotationView;

            case Chroma_Backdrop:
                if (this.chromaBackdropView == null) {
                    this.chromaBackdropView = new ChromaKeyBackdropView(getContext(), null);
                    this.chromaBackdropView.setProject(this.project);
                }
                this.chromaBackdropView.setMiddleTab(this.tabLayout);
                this.chromaBackdropView.setImportButton(this.toggleTwo);
                this.chromaBackdropView.setCaptureSource((ChromaKeyCaptureSource)this.captureSourceListener);
                return this.chromaBackdropView;
            case Chroma_Sensitivity:

                if (this.chromaSensitivityView == null) {
                    this.chromaSensitivityView = new ChromaKeySensitivityView(getContext(), null);
                    this.chromaSensitivityView.setConfigurationContentViewListener(this.contentListener);
                    this.chromaSensitivityView.setCaptureSource((ChromaKeyCaptureSource)this.captureSourceListener);
                }

                // Toggling the backdrop adds or removes its tab, so a change in list size triggers
                // a full rebuild.
                this.chromaSensitivityView.setChromaKeySensitivityViewListener(sensitivity -> {
                    // Si cambia el estado de usar fondo..
                    List newConfigurationItems = buildConfigurationItems(captureSourceListener);
                    if (newConfigurationItems.size() != configurationItems.size()) {
                        configurationItems = newConfigurationItems;
                        setCaptureSource(captureSourceListener);
                    }
                });

                this.chromaSensitivityView.setMiddleTab(this.tabLayout);

                return this.chromaSensitivityView;
            default:

        }

        // Reached only for items buildConfigurationItems never adds.
        return null;
    }

    /**
     * Accepts null, which leaves only the Source tab. Cached views hold the previous source, so
     * all are dropped and recreated on the next createTabView.
     */
    public void setCaptureSource(CaptureSettings value) {
        Logger.log("Update Configuration");

        if (value == null) {
            Logger.log("Capture source is null.");
        }

        // Arma la lista de configuraciones posibles para esta fuente.
        this.captureSourceListener = value;
        this.configurationItems = buildConfigurationItems(value);
        this.sourceView = null;

        this.modeView = null;

        this.exposureView = null;
        this.whiteBalanceView = null;
        this.isoView = null;
        this.shutterView = null;
        this.focusView = null;
        this.gridView = null;
        this.chromaSensitivityView = null;
        this.chromaBackdropView = null;
        this.rotationView = null;
        // The listener may still be unset when this runs during a notification.
        if (this.contentListener != null) {
            this.contentListener.reloadContent();
        }
    }

}
