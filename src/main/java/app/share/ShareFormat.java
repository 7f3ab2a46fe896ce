/*
 * Shared groundwork for the share formats: builders for the aspect-ratio and quality choice lists
 * that subclasses place into option rows, and fitSize, which scales a frame so its long side meets
 * a limit. Subclasses supply the label, the rows, and the RenderFormat built from the selections.
 */
package app.share;

import android.content.Context;

import app.render.RenderFormat;
import app.project.Project;
import app.core.ScreenSizes.VideoResolutionType;
import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.SizeD;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.AspectRatioPresets;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base for one share format. It builds the option rows and turns the chosen options into
 * RenderFormat. Formats without options keep the empty list from createItems.
 */
abstract class ShareFormat {
	
	/**
	 * Project whose aspect ratio name and quality preselect the subclasses' options.
	 */
	Project project;
	
	public ShareFormat(Project project) {
		this.project = project;
	}
	
	/**
	 * Each item's key is the preset name and its value the Double ratio, in the order getNames
	 * returns; subclasses read the ratio back from the selected item's value.
	 */
	static List aspectRatioOptions() {
		List result = new ArrayList();
		Map ratios = new AspectRatioPresets().getRatiosByName();
		List<String> ratioKeys = Arrays.asList(new AspectRatioPresets().getNames());
		for (String ratioKey : ratioKeys) {
			SelectionItem item = new SelectionItem(ratioKey);
			item.setValue((Double)ratios.get(ratioKey));
			item.setTitle(Localizer.localize(ratioKey));
			result.add(item);
		}
		return result;
	}
	
	/**
	 * SD is always first, so it is the fallback at index 0. HD and HQ appear only on full-HD
	 * devices, and the two 4K entries only with UHD support. HQ and both 4K entries are locked,
	 * which the chooser gates behind the feature pack.
	 */
	static List defaultQualityOptions() {
		List result = new ArrayList();
		SelectionItem item;
		
		item = new SelectionItem(VideoResolutionType.SD);
		item.setTitle(Localizer.localize("Low Quality"));
		item.setSubtitle("SD");
		item.setIconResId(R.drawable.mdi_quality_sd);
		result.add(item);

		if (DeviceInfo.isFullHdSupported()) {
			item = new SelectionItem(VideoResolutionType.HD);
			item.setTitle(Localizer.localize("Full HD Quality"));
			item.setSubtitle("HD");
			item.setIconResId(R.drawable.mdi_quality_hd);
			result.add(item);
			
			item = new SelectionItem(VideoResolutionType.HQ);
			item.setTitle(Localizer.localize("Best HD Quality"));
			item.setSubtitle("HQ");
			item.setIconResId(R.drawable.mdi_quality_hq);
			item.locked = true;
			result.add(item);

		}

		if (DeviceInfo.supportsUhd()) {
			item = new SelectionItem(VideoResolutionType.UHDTV);
			item.setTitle(Localizer.localize("UHDTV 4k Quality"));
			item.setSubtitle("4K");
			item.setIconResId(R.drawable.mdi_quality_uhdtv);
			item.locked = true;
			result.add(item);
			
			item = new SelectionItem(VideoResolutionType.UHDTVPLUS);
			item.setTitle(Localizer.localize("UHDTV 4k+ Quality"));
			item.setSubtitle("4K+");
			item.setIconResId(R.drawable.mdi_quality_uhdtv);
			item.locked = true;
			result.add(item);

		}
		
		return result;
	}
	
	/**
	 * Returns a fresh empty list on each call, so formats without rows keep no selection state.
	 */
	List createItems(Context context) {
		List result = new ArrayList();
		return result;
	}
	
	abstract FormatLabel createLabel();
	
	abstract RenderFormat createExport();
	
	
	/**
	 * Keeps the ratio and ends with the long side exactly at size, shrinking or enlarging as
	 * needed: width for ratios above 1, height otherwise. With size 1280, 1920x1080 becomes
	 * 1280x720 and 720x960 becomes 960x1280.
	 */
	SizeD fitSize(int size, int sizeHqHd, SizeD imageSize) {
		
			SizeD newSize = imageSize;
			double aspectRatio = imageSize.width()/imageSize.height();
			
			if (imageSize.width() > size) {
				newSize = new SizeD(size,size*1/aspectRatio);
			}
			
			if (imageSize.height() > size) {
				newSize = new SizeD(size*aspectRatio,size);
			}
			
			if (aspectRatio > 1.0) {
				if (newSize.width()!=size) {
					newSize = new SizeD(size,size*1/aspectRatio);
				}
			}
			else {
				if (newSize.height()!=size) {
					newSize = new SizeD(size*aspectRatio,size);
				}	
			}
			
			return newSize;
		
	}
}
