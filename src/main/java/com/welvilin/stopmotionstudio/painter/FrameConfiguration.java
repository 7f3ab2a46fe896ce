/*
 * A one-tab configuration panel tied to one frame. While it is open, it follows playhead moves:
 * the onion skin is shown fully only when the playhead is on that frame, and the done button is
 * enabled except on capture frames. The onion skin value in effect when the panel was created is
 * restored when the panel is confirmed or dismissed, and dismissing also selects the frame again
 * in the timeline. Its tab shows a FrameInfoView that is built once and reused.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.LocalBroadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import app.project.Frame;
import app.project.Project;

import java.util.Hashtable;

public class FrameConfiguration extends ConfigurationContent  {
    
    private final Project project;
    private final String title;
    private final int tabIconRes;
    private final Frame frame;
    private final CAOnionskinController onionskin;
    private final float onionskinValue;
    private FrameInfoView frameInfoView;

	public FrameConfiguration(Context context, AttributeSet attrs, Project project, Frame frame, CAOnionskinController onionskinController, String title, int tabIconRes) {
		super(context, attrs);
		this.project = project;
		this.title = title;
		this.tabIconRes = tabIconRes;
		this.frame = frame;
		this.onionskin = onionskinController;
		// Saved so that unregisterMoveListener can put the onion skin back.
		this.onionskinValue = this.onionskin.getValue();
		LocalBroadcaster.addObserver(this, this.getContext(),
				"NotificationDidMovePlayhead", 
				new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> userInfo = (Hashtable<String, Object>)intent.getSerializableExtra(
						"USER_DATA");
				Frame frame = (Frame)userInfo.get("FRAME");
				
				// Identity comparison: only this exact frame object counts.
				if	(frame == FrameConfiguration.this.frame) {
					FrameConfiguration.this.onionskin.setValue(1f);
				} else {
					FrameConfiguration.this.onionskin.setValue(0f);
				}

				doneButton.setEnabled(frame.getFrameType() != Frame.FrameType.FrameTypeCapture);
				
			}
		});

	}
	
	
	/**
	 * Both close paths call this, so the listener is removed and the onion skin restored whichever
	 * way the panel ends.
	 */
	private void unregisterMoveListener() {
		LocalBroadcaster.removeObservers(this, this.getContext());
		this.onionskin.setValue(this.onionskinValue);
	}


	@Override
	public void onConfirm() {
		this.unregisterMoveListener();
	}


	@Override
	public void onDismiss() {
		this.project.getTimeline().selectFrame(this.frame);
		this.unregisterMoveListener();
	}


	@Override
	public int getTabCount() {
		return 1;
	}


	@Override
	public int getTabIconRes(int orientation) {
		return this.tabIconRes;
	}


	@Override
	public String getConfigurationID() {
		return "Configuration-Frame";
	}


	@Override
	public ViewGroup createTabView(int orientation) {
		// Built on the first request and reused for every orientation.
		if	(this.frameInfoView == null) {
			this.frameInfoView = new FrameInfoView(this.getContext(), null, project, this.title);
		}
		return this.frameInfoView;
	}

}
