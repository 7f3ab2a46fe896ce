/*
 * A selection list that mirrors CaptureSourceManager's sources: it loads the current list at
 * construction, then adds an item on each added-source broadcast and removes one on each
 * removed-source broadcast. Picking an item broadcasts DidSelectCaptureSourceNotification with the
 * source key. After setDeviceAndSource, setConfigButton marks the current selection and shows a
 * configure button for remote devices. setMiddleTab builds one tab per camera of the device;
 * choosing a tab broadcasts the same notification plus the camera index.
 */
package app.camera;

import app.core.LocalBroadcaster;
import app.core.Localizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;
import com.google.android.material.tabs.TabLayout;

import app.camera.remote.RemoteCameraCapture;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CaptureSourceView extends SelectionView {

    /**
     * Set only through setDeviceAndSource; either may be null.
     */
    private CaptureSource captureDevice;
    private CaptureSourceInfo selectedSource;


    @Override
    protected String getItemLabel(SelectionItem item) {
        // Every item's data must be a CaptureSourceInfo; loadSources and the added observer both set
        // it so.
        CaptureSourceInfo source = (CaptureSourceInfo)item.getData();
        return source.getDescription();
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
        // The bitmap has the item's size; the title is drawn on it as white text.
        Bitmap originalBitmap = Bitmap.createBitmap(this.getItemWidth(), this.getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        // The text starts at a quarter of the item height, for example 40 for a height of 160.
        textPaint.setTextSize(this.getItemHeight() * 0.25f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        float textWidth = textPaint.measureText(item.getTitle());
        // Text wider than the bitmap is allowed because the StaticLayout below wraps it at the
        // canvas width; only text over twice that width is shrunk, one unit at a time.
        while (textWidth > originalBitmap.getWidth() * 2) {
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            textWidth = textPaint.measureText(item.getTitle());
        }
        int x = (canvas.getWidth() / 2) ;
        StaticLayout textLayout = new StaticLayout(item.getTitle(), textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                false);

        canvas.save();
        // With the paint's CENTER alignment each line is centred on the layout's left edge, so
        // shifting by half the width centres it horizontally; the vertical shift centres the whole
        // block.
        canvas.translate(x, (canvas.getHeight() - textLayout.getHeight()) / 2);
        textLayout.draw(canvas);
        canvas.restore();
        return originalBitmap;
    }

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return "";
    }

    /**
     * The identifier is the source key, as both loadSources and the added observer create items
     * with the key.
     */
    @Override
    protected void onItemSelected(SelectionItem item) {

        LocalBroadcaster.sendWithData(getContext(), "DidSelectCaptureSourceNotification",new Hashtable() {{
            put("CAPTURESOURCE", item.getIdentifier());
        }});
    }

    public CaptureSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The broadcast carries only the key, so the source is looked up in the manager and turned
        // into an item with key, data and title.
        LocalBroadcaster.addObserver(this, context, "NOTIFICATION_CAPTURESOURCE_ADDED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String, String> data = (Hashtable<String, String>) intent.getSerializableExtra("USER_DATA");
                String sourceId = data.get("source id");

                CaptureSourceInfo source = CaptureSourceManager.getInstance().findSource(sourceId);
                SelectionItem item = new SelectionItem(source.getKey());
                item.setData(source);
                item.setTitle(source.getTitle());

                addItem(item);
            }
        });

        // Matches the identifier exactly, case-sensitive; with no match the list stays as it is.
        LocalBroadcaster.addObserver(this, context, "NOTIFICATION_CAPTURESOURCE_REMOVED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String, String> data = (Hashtable<String, String>) intent.getSerializableExtra("USER_DATA");
                String sourceId = data.get("source id");

                SelectionItem item = null;

                // items is the list held by SelectionView.
                for (SelectionItem candidate : (List<SelectionItem>) items) {

                    if (sourceId.equals(candidate.getIdentifier())) {
                        item = candidate;
                        break;
                    }
                }

                if (item!=null) {
                    removeItem(item);
                }
            }
        });

        // Loads the sources known now; later ones arrive through the observer above.
        this.loadSources();

    }

    /**
     * Replaces all items with one per manager source, in the manager's order.
     */
    private void loadSources() {
        List<CaptureSourceInfo> sources = CaptureSourceManager.getInstance().getSources();

        List<SelectionItem> items = new ArrayList<SelectionItem>();

        for (CaptureSourceInfo item : sources) {
            SelectionItem i = new SelectionItem(item.getKey());
            i.setData(item);
            i.setTitle(item.getTitle());

            items.add(i);

        }

        this.setSelectionItems(items);
    }

    /**
     * Only stores the values; setConfigButton and setMiddleTab read them, so this call comes
     * first.
     */
    public void setDeviceAndSource(CaptureSource device, CaptureSourceInfo source) {
        this.captureDevice = device;
        this.selectedSource = source;
    }

    public void setConfigButton(CAToggleButton toggleButton) {

        // A chosen source wins and returns early, leaving the toggle button as it was.
        if(this.selectedSource != null) {
            this.setSelectedIdentifier(this.selectedSource.getKey());
            return;
        }

        if (this.captureDevice == null) {
            return;
        }

        // With no chosen source, the device's source key serves as the identifier.
        this.setSelectedIdentifier(this.captureDevice.getSourceKey());

        // Only a remote device gets a visible button, which opens its configuration; any other
        // device hides it.
        if (captureDevice instanceof RemoteCameraCapture) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.tintAlways = false;
            toggleButton.setTintColor(ContextCompat.getColor(getContext(), R.color.accent));
            toggleButton.setText(Localizer.localize("Configure"));
            toggleButton.setOnClickListener((v) -> {
                RemoteCameraCapture remoteDevice = (RemoteCameraCapture) this.captureDevice;
                remoteDevice.showConfiguration();
            });
        } else {
            toggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a device or when it reports fewer than two cameras.
     */
    public void setMiddleTab(TabLayout tabLayout) {
        if (this.captureDevice == null) {
            return;
        }

        // Tabs are added only when the device reports two or more cameras.
        if (this.captureDevice.getCameraCount() < 2) {
            return;
        }

        for (int i = 0; i < this.captureDevice.getCameraCount(); i++ ){
            TabLayout.Tab tab = tabLayout.newTab();

            // A device label is localized; without one, two cameras get "Rear" for index 0 and
            // "Front" for index 1, and more get one-based names, for example three unlabeled
            // cameras give "Camera 1", "Camera 2", "Camera 3".
            String txt = this.captureDevice.getCameraLabel(i);
            if (txt != null) {
                txt = Localizer.localize(txt);
            }
            if(txt == null) {
                if (this.captureDevice.getCameraCount() == 2) {
                    if (i == 0) {
                        txt = Localizer.localize("Rear");
                    } else {
                        txt = Localizer.localize("Front");
                    }
                } else {
                    txt = String.format(Locale.US, Localizer.localize("Camera %d"), i + 1);
                }
            }

            tab.setText(txt);

            // The tag holds the camera index, sent later as "DEVICE".
            tab.setTag(i);
            // Added without selecting, so only the tab matching getCameraIndex is selected below.
            tabLayout.addTab(tab, false);
            // The tab whose index equals getCameraIndex() is preselected.
            if (i == this.captureDevice.getCameraIndex()) {
                tab.select();
            }
        }

        // Added after the preselection above, so that select call sends no broadcast.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                LocalBroadcaster.sendWithData(getContext(), "DidSelectCaptureSourceNotification",new Hashtable() {{
                    put("CAPTURESOURCE", captureDevice.getSourceKey());
                    put("DEVICE", tab.getTag());
                }});
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
}
