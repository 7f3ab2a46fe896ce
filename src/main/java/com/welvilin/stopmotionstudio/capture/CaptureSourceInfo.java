/*
 * Abstract description of a capture source. The key and title are fixed at construction and have
 * no setters. Subclasses must supply createController and may override the description, which
 * defaults to null, and the source type, which defaults to LocalCamera.
 */
package com.welvilin.stopmotionstudio.capture;

/**
 * Describes a capture source by key and title and creates its controller. By default it is a local
 * camera with no description.
 */
public abstract class CaptureSourceInfo {

    private String key;
    private String title;

    public CaptureSourceInfo(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public abstract CaptureSource createController();

    public String getDescription() {
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public CaptureSource.CaptureSourceType getSourceType() {
        return CaptureSource.CaptureSourceType.LocalCamera;
    }
}
