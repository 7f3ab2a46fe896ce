/*
 * Immutable value object whose name, size, extension and identifier are set once in the
 * constructor and only read afterwards.
 */
package app.render;

import app.core.SizeD;

/**
 * An output format: display name, frame size, file extension and the identifier (UTI) that
 * RendererFactory matches renderers on.
 */
public class RenderFormat {
    private final String name;
    private final SizeD size;
    private final String extension;
    private final String identifier;

    public RenderFormat(String name, SizeD size, String extension, String identifier) {
        this.name = name;
        this.size = size;
        this.extension = extension;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public SizeD getSize() {
        return size;
    }

    public String getExtension() {
        return extension;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the same identifier field as getIdentifier; the two getters never differ.
     */
    public String getUti() {
        return identifier;
    }
}
