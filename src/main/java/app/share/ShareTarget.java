/*
 * Base for a destination that receives a rendered file. Subclasses implement launch with the file
 * path and report through the callback set beforehand.
 */
package app.share;

import android.content.Context;

import app.render.RenderFormat;
import app.project.Project;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareTarget {

	private String key;
	private String title;
	private int iconResId;
	/**
	 * Type tags the target accepts, starting with the constructor's tag.
	 */
	private List tags = new ArrayList();

	public boolean previewable;
	
	protected ShareCallback callback;
	
	public ShareTarget(String key, String title, int iconResId, String tag) {
		super();
		this.tags.add(tag);
		this.iconResId = iconResId;
		this.title = title;
		this.key = key;
	}
	
	/**
	 * Returns the live list, so callers can add tags to it.
	 */
	public List getTags() {
		return this.tags;
	}
	
	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}
	
	public abstract void launch(Context context, Project project, RenderFormat settings, String filepath);
	
	public interface ShareCallback {
		void onSuccess(String filepath);
		void onError(Exception e);
	}
}
