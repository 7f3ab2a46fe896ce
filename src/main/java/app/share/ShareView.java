/*
 * Runs a share flow: showShare opens a sheet with the format chooser, and Next dismisses it and
 * calls startShare with the chosen RenderFormat. startShare clears the render cache and renders
 * the project in a RenderTask. When the file is ready, it installs an error-showing callback on
 * the target and then gives it the path.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.render.RenderFormat;
import app.render.RenderRequest;
import app.render.RenderTask;
import app.render.Renderer;
import app.project.Project;
import app.ui.dialogs.PopupContainer;
import app.core.Cancellable;
import app.core.AppUtils;

import app.ui.dialogs.CardListView;

public class ShareView extends CardListView {

	/**
	 * Cancellable handle for the running render, replaced by each startShare.
	 */
	Cancellable shareTask;
	
	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	public void showShare(final Project project, final ShareTarget target) {
		
		final ShareFormatChooser chooser = new ShareFormatChooser(getContext(),null, project);
		final PopupContainer sheet = new PopupContainer(getContext(),null,chooser);
		sheet.tag = "CAShareView 30";
		chooser.setShareFormatChooserListener(new ShareFormatChooser.FormatChooserListener() {
			
			@Override
			public void onShare(RenderFormat settings) {
				sheet.dismiss();
				startShare(project,target,settings);
			}
			
			@Override
			public void onCancel() {
				sheet.dismiss();
				
			}
		});
		sheet.show();
		
	}
	
	public void startShare(Project project, ShareTarget target, RenderFormat settings) {
		// Outputs of an earlier export may hold frames the project no longer has.
		Renderer.clearRenderCache();

		// The context must be an Activity; the cast fails otherwise.
		final RenderTask task = new RenderTask((Activity)getContext()," CAShareRender");
		task.setOnFinished((filepath) -> {
			// The callback is set just before launch and replaces any earlier one on the same
			// target.
			target.setCallback(new ShareTarget.ShareCallback() {

				@Override
				public void onError(Exception e) {
					AppUtils.showError(getContext(),e,"Share",166);
				}

				@Override
				public void onSuccess(String filepath) {
					
				}
			});					
			target.launch(getContext(),project,settings,filepath);
		});

		shareTask = task.start(new RenderRequest(project,settings));
	}
	
}
