/*
 * Offers two option rows for an animated GIF export, aspect ratio and image size, each preselected
 * from the project's own settings. createItems builds the rows once and caches them, so later
 * calls return the same FormatOption objects whose selected field the chooser changes.
 * createExport then reads the two rows back by index and turns them into a pixel size through
 * computeGifSize.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;

import app.render.RenderFormat;
import app.project.Project;
import app.core.ScreenSizes.VideoResolutionType;
import app.core.Localizer;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.R;
import app.ui.dialogs.RoundedBadgeRenderer;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

class GifFormat extends ShareFormat {
	
	/**
	 * Cached option rows; null until createItems first runs.
	 */
	List items;
	
	public GifFormat(Project project) {
		super(project);
	}

	@Override
	List createItems(Context context) {
		
		// Returning the cached list keeps the user's picks across the chooser's repeated
		// createItems calls.
		if (items!=null)
			return items;
		
		items = new ArrayList();

		// Aspect ratio
		List optionsRatio = ShareFormat.aspectRatioOptions();
		
		String aspectRatioTag = project.getAspectRatioName();
		
		SelectionItem aspectRatio = (SelectionItem)optionsRatio.get(0);
		// There is no break, so if several keys match, the last one wins; with no match the first
		// preset stays selected.
		for (SelectionItem ratio : (List<SelectionItem>)optionsRatio) {
			if (((String)ratio.getKey()).equals(aspectRatioTag)) {
				aspectRatio = ratio;
			}
		}
		
		RoundedBadgeRenderer factory = new RoundedBadgeRenderer(context);
		Bitmap icon = factory.createIcon(R.drawable.mdi_ratio,context.getColor(R.color.color_project_aspect_ratio));
		FormatOption optionAspectRatio = new FormatOption(Localizer.localize("Aspect Ratio"), icon, optionsRatio, aspectRatio);
		items.add(optionAspectRatio);

		// Image size
		List optionsImageSize = new ArrayList();
		
		SelectionItem large = new SelectionItem(VideoResolutionType.HD);
		large.setTitle(Localizer.localize("Large"));
		optionsImageSize.add(large);

		SelectionItem small = new SelectionItem(VideoResolutionType.SD);
		small.setTitle(Localizer.localize("Small"));
		optionsImageSize.add(small);

		VideoResolutionType quality = project.getQuality();
		
		// Falls back to Large when the project quality is neither HD nor SD.
		SelectionItem size = (SelectionItem)optionsImageSize.get(0);
		for (SelectionItem sz : (List<SelectionItem>)optionsImageSize) {
			if (((VideoResolutionType)sz.getKey()) == quality) {
				size = sz;
				break;
			}
		}

		icon = factory.createIcon(R.drawable.mdi_quality_uhdtv,context.getColor(R.color.color_image_dimension));
		
		FormatOption optionImageSize = new FormatOption(Localizer.localize("Image Size"), icon,optionsImageSize,size);
		items.add(optionImageSize);

		return items;
	}

	@Override
	FormatLabel createLabel() {
		return new GifLabel();
	}

	@Override
	RenderFormat createExport() {
		
		// Row 0 holds the aspect ratio as the item value, and row 1 holds the resolution type as
		// the key.
		Double aspectRatio = (Double)((FormatOption)items.get(0)).selected.getValue();
		
		double aspecRatioDouble = (double)aspectRatio;
		
		SizeD size = computeGifSize((VideoResolutionType)((FormatOption)items.get(1)).selected.getKey(),aspectRatio);
		
		return new RenderFormat(Localizer.localizeLabel("Animated GIF"),size,"gif","image.gif");
	}

	/**
	 * Derives sizes from the base height of 160: ratio 1.5 gives 240x160, ratio 1 gives 160x160,
	 * and ratio 0.75 gives 160x213.33. HD then doubles both sides, so 1.5 becomes 480x320.
	 */
	SizeD computeGifSize(VideoResolutionType quality,Double aspectRatio) {
		SizeD sizeHD = new SizeD(320,160);
		SizeD size = sizeHD;
		if (aspectRatio > 1) {
			size = new SizeD(sizeHD.height()*aspectRatio,sizeHD.height());
		}else if (aspectRatio == 1) {
			size = new SizeD(sizeHD.height(),sizeHD.height());
		}else {
			size = new SizeD(sizeHD.height(),sizeHD.height()*1/aspectRatio);
		}
		if (quality==VideoResolutionType.HD) {
			return new SizeD(size.width()*2,size.height()*2);
		}
		return size;
	}

}
