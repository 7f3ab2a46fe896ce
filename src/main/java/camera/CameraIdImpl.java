/*
 * Immutable value pairing a camera ID string with a CameraConfigId, with value equality and
 * hashing so it can serve as a map key or be compared with any other CacheDirProvider.CameraId.
 */
package camera;

import cameraimpl.CameraConfigId;

final class CameraIdImpl extends CacheDirProvider.CameraId {
    private final String cameraIdString;
    private final CameraConfigId cameraConfigId;

    /**
     * Both parts are required: null for either throws NullPointerException, so the getters, equals
     * and hashCode never see null.
     */
    CameraIdImpl(String cameraIdString, CameraConfigId cameraConfigId) {
        if (cameraIdString == null) {
            throw new NullPointerException("Null cameraIdString");
        }
        this.cameraIdString = cameraIdString;
        if (cameraConfigId == null) {
            throw new NullPointerException("Null cameraConfigId");
        }
        this.cameraConfigId = cameraConfigId;
    }

    @Override
    public CameraConfigId getCameraConfigId() {
        return this.cameraConfigId;
    }

    @Override
    public String getCameraIdString() {
        return this.cameraIdString;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares through the interface getters, so it matches any CameraId implementation with
        // equal parts, not only this class.
        if (obj instanceof CacheDirProvider.CameraId) {
            CacheDirProvider.CameraId other = (CacheDirProvider.CameraId) obj;
            return this.cameraIdString.equals(other.getCameraIdString()) && this.cameraConfigId.equals(other.getCameraConfigId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the two field hashes with the multiplier 1000003; it uses the same two fields as
        // equals, so equal ids hash alike.
        return (((this.cameraIdString.hashCode() ^ 1000003) * 1000003) ^ this.cameraConfigId.hashCode());
    }

    @Override
    public String toString() {
        return "CameraId{cameraIdString=" + this.cameraIdString + ", cameraConfigId=" + this.cameraConfigId + "}";
    }
}
