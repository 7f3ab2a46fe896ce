/*
 * Offers aspect-ratio and quality rows for an MP4 export, each preselected from the project's
 * settings, and caches them so the chooser's edits persist between createItems calls. createExport
 * reads both rows back by index and sizes the video with computeMovieSize. That method scales a
 * 720-based frame by quality tier, sets its long side with fitSize and aligns it through the
 * encoder.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;

import app.render.RenderFormat;
import app.render.Mp4EncoderRenderer;
import app.project.Project;
import app.core.ScreenSizes;
import app.core.ScreenSizes.VideoResolutionType;
import app.core.Localizer;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.R;
import app.ui.dialogs.RoundedBadgeRenderer;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

class MovieFormat extends ShareFormat {

	List items;
	
	public MovieFormat(Project project) {
		super(project);
	}

	@Override
	List createItems(Context context) {
		
		// The cached rows keep the user's selections across repeated calls.
		if (items!=null)
			return items;
		
		items = new ArrayList();
		
		// Aspect ratio
		List optionsRatio = ShareFormat.aspectRatioOptions();
		
		String aspectRatioTag = project.getAspectRatioName();
		
		SelectionItem aspectRatio = (SelectionItem)optionsRatio.get(0);
		// Without a break the last matching key wins; with no match the first preset stays.
		for (SelectionItem ratio : (List<SelectionItem>)optionsRatio) {
			if (((String)ratio.getKey()).equals(aspectRatioTag)) {
				aspectRatio = ratio;
			}
		}
		
		RoundedBadgeRenderer factory = new RoundedBadgeRenderer(context);
		Bitmap icon = factory.createIcon(R.drawable.mdi_ratio,context.getColor(R.color.color_project_aspect_ratio));
		FormatOption optionAspectRatio = new FormatOption(Localizer.localize("Aspect Ratio"), icon, optionsRatio, aspectRatio);
		items.add(optionAspectRatio);
		
		// Image Quality
		List optionsImageHQ = ShareFormat.defaultQualityOptions();
		
		VideoResolutionType quality = project.getQuality();
		
		// The quality list depends on device support; if the project's quality is not offered, the
		// first entry, SD, is preselected.
		SelectionItem videoResolution = (SelectionItem)optionsImageHQ.get(0);
		for (SelectionItem reso : (List<SelectionItem>)optionsImageHQ) {
			if (((VideoResolutionType)reso.getKey()) == quality) {
				videoResolution = reso;
				break;
			}
		}

		icon = factory.createIcon(R.drawable.mdi_quality_uhdtv,context.getColor(R.color.color_image_dimension));
		
		FormatOption optionHq = new FormatOption(Localizer.localize("Quality"), icon,optionsImageHQ,videoResolution);
		items.add(optionHq);
		
		return items;
	}

	@Override
	FormatLabel createLabel() {
		return new MovieLabel();
	}

	@Override
	RenderFormat createExport() {
		
		Double aspectRatio = (Double)((FormatOption)items.get(0)).selected.getValue();
		
		double aspecRatioDouble = (double)aspectRatio;
		
		SizeD size = computeMovieSize((VideoResolutionType)((FormatOption)items.get(1)).selected.getKey(),aspectRatio);
		
		// The render gets no title here, unlike the other formats.
		return new RenderFormat(null,size,"mp4","public.mpeg-4");
	}

	/**
	 * Starts from 720: ratio 16/9 gives 1280x720 and ratio 0.75 gives 720x960. HD and HQ scale by
	 * 1.5 and fit to 1920, the UHD tiers scale by 3 and fit to 3840, and others fit to 1280. Since
	 * fitSize makes the long side equal its limit, 16/9 at HD gives 1920x1080 and 0.75 at SD gives
	 * 960x1280.
	 */
	SizeD computeMovieSize(VideoResolutionType quality,Double aspectRatio) {
		
		
		SizeD sizeSD = new SizeD(720,720);
		SizeD size = sizeSD;
		
		if (aspectRatio > 1) {
			size = new SizeD(sizeSD.height()*aspectRatio,sizeSD.height());
		}else if (aspectRatio == 1) {
			size = sizeSD;
		}else {
			size = new SizeD(sizeSD.width(),sizeSD.width()*1/aspectRatio);
		}
		
		if (quality==VideoResolutionType.HD || quality==VideoResolutionType.HQ) {
			size = fitSize(1920,1080,new SizeD(size.width()*1.5,size.height()*1.5));
		} else if (quality==VideoResolutionType.UHDTV || quality==VideoResolutionType.UHDTVPLUS) {
			size = fitSize(3840,2880,new SizeD(size.width()*3.0,size.height()*3));
		} else {
			size = fitSize(1280,1080,size);
		}
		
		return Mp4EncoderRenderer.alignSize(size);
	}

}
