/*
 * A panel that inflates the frame info layout, hands the project to its frame-by-frame strip and
 * shows the given title, unchanged, in the time label.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameByFrameView;

import app.project.Project;

public class FrameInfoView extends LinearLayout {

	public FrameInfoView(Context context, AttributeSet attrs, Project project, String title) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_painter_frame_info, this);
		CAFrameByFrameView frameByFrame = (CAFrameByFrameView)findViewById(R.id.ui_frame_by_frame);
		frameByFrame.setProject(project);
		
		TextView labelTime = (TextView)findViewById(R.id.ui_lbl_time);
		labelTime.setText(title);
	}

}
