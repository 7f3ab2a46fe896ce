/*
 * Contract: report the accepted mime type, and get or set the chosen media name.
 */
package com.welvilin.stopmotionstudio.painter;

/**
 * A layer whose picture comes from a project media file chosen by name.
 */
public interface MediaSource {

	String getSupportedMimeType();

	String getMediaName();

	void setMediaWithName(String name);
}
