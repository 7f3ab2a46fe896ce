/*
 * Maps a numeric selector to a newly constructed filter, so every call gets its own instance and
 * per-instance state, such as a noise table, is not shared between calls. Numbers 1 to 31 are
 * recognized; anything else is logged and yields null, so callers must check the result before
 * applying it.
 */
package filters;

import app.core.DebugLog;

public abstract class FilterFactory {

	public static PixelFilter create(int f) {
		switch(f) {
		case 1: return new GrayscaleFilter();
		case 2: return new GrayTintFilter();
		// The only filter given a constructor argument here.
		case 3: return new PosterizeFilter(4);
		case 4: return new RedBlueSwapFilter();
		case 5: return new GradientMapFilter();
		case 6: return new NegativeGrayFilter();
		case 7: return new DitherFilter();
		case 8: return new SepiaFilter();
		case 9: return new ThresholdFilter();
		case 10: return new FoldHorizontalFilter();
		case 11: return new FoldVerticalFilter();
		case 12: return new VerticalFlipFilter();
		case 13: return new HorizontalFlipFilter();
		case 14: return new NegativeFilter();
		case 15: return new LevelsFilter();
		case 16: return new ChannelShiftFilter();
		case 17: return new  NoiseFilter();
		case 18: return new GammaFilter();
		case 19: return new LuminanceBoostFilter();
		case 20: return new OverlayFilter();
		case 21: return new ContrastFilter();
		case 22: return new SoftLightFilter();
		case 23: return new VividFilter();
		case 24: return new ColorPopFilter();
		case 25: return new SaturationFilter();
		case 26: return new ColorBoostFilter();
		case 27: return new VintageFilter();
		case 28: return new WarmContrastFilter();
		case 29: return new ChannelGainFilter();
		case 30: return new ClampFilter();
		case 31: return new ShadowFilter();

		// Zero, negatives and values above 31 land here.
		default:
			DebugLog.logDebugFormat("Unkown filter selected [%d].", f);

			return null;
		}// case

	}
}
