package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.ScreenSizes.VideoResolutionType;

import org.junit.Test;

public class ScreenSizesTest {

    @Test
    public void qualitySizesAreFreshStandardSizes() {
        assertTrue(ScreenSizes.sdSize().equalsSize(new SizeD(1280, 720)));
        assertTrue(ScreenSizes.hdSize().equalsSize(new SizeD(1920, 1080)));
        assertTrue(ScreenSizes.uhdSize().equalsSize(new SizeD(3840, 2160)));
        SizeD size = ScreenSizes.hdSize();
        size.setWidth(size.width() / 2);
        assertEquals(960, size.getWidth(), 0);
        assertEquals(1920, ScreenSizes.hdSize().getWidth(), 0);
        assertFalse(ScreenSizes.empty().isPositive());
    }

    @Test
    public void storedQualityValuesRoundTripAndUnknownIsHd() {
        for (VideoResolutionType type : VideoResolutionType.values()) {
            assertEquals(type, VideoResolutionType.fromValue(type.getValue()));
        }
        assertEquals(VideoResolutionType.HD, VideoResolutionType.fromValue(99));
    }
}
