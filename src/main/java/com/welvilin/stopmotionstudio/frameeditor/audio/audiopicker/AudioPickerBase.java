/*
 * Declares an empty abstract class with no members.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

public abstract class AudioPickerBase {

}
