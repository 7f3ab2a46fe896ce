/*
 * Immutable snapshot of zoom values: current, maximum and minimum zoom ratio plus a linear zoom
 * value. Equality and hashing cover all four, so an instance equals any ZoomState reporting the
 * same numbers.
 */
package camera;

final class ImmutableZoomState extends ZoomState {
    private final float zoomRatio;
    private final float maxZoomRatio;
    private final float minZoomRatio;
    private final float linearZoom;

    /**
     * Values are stored as given; nothing checks that min is at most current and current at most
     * max, or limits the range of linearZoom.
     */
    ImmutableZoomState(float zoomRatio, float maxZoomRatio, float minZoomRatio, float linearZoom) {
        this.zoomRatio = zoomRatio;
        this.maxZoomRatio = maxZoomRatio;
        this.minZoomRatio = minZoomRatio;
        this.linearZoom = linearZoom;
    }

    @Override
    public float getMaxZoomRatio() {
        return this.maxZoomRatio;
    }

    @Override
    public float getMinZoomRatio() {
        return this.minZoomRatio;
    }

    @Override
    public float getZoomRatio() {
        return this.zoomRatio;
    }

    @Override
    public float getLinearZoom() {
        return this.linearZoom;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ZoomState) {
            ZoomState zoomState = (ZoomState) obj;
            // Comparing floatToIntBits rather than using == makes NaN equal to NaN and keeps 0.0f
            // and -0.0f distinct, matching the hash below.
            return Float.floatToIntBits(this.zoomRatio) == Float.floatToIntBits(zoomState.getZoomRatio()) && Float.floatToIntBits(this.maxZoomRatio) == Float.floatToIntBits(zoomState.getMaxZoomRatio()) && Float.floatToIntBits(this.minZoomRatio) == Float.floatToIntBits(zoomState.getMinZoomRatio()) && Float.floatToIntBits(this.linearZoom) == Float.floatToIntBits(zoomState.getLinearZoom());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the bit patterns of the four fields in the same order as equals, each step
        // multiplied by 1000003, so equal states give equal hashes.
        return ((((((Float.floatToIntBits(this.zoomRatio) ^ 1000003) * 1000003) ^ Float.floatToIntBits(this.maxZoomRatio)) * 1000003) ^ Float.floatToIntBits(this.minZoomRatio)) * 1000003) ^ Float.floatToIntBits(this.linearZoom);
    }

    @Override
    public String toString() {
        return "ImmutableZoomState{zoomRatio=" + this.zoomRatio + ", maxZoomRatio=" + this.maxZoomRatio + ", minZoomRatio=" + this.minZoomRatio + ", linearZoom=" + this.linearZoom + "}";
    }
}
