/*
 * Reuses the GIF option rows and size rules, but renders a PDF labelled Flipbook. It reads the
 * aspect-ratio row at index 0 and the size row at index 1, so createItems must run before
 * createExport.
 */
package app.share;

import app.render.RenderFormat;
import app.project.Project;
import app.core.ScreenSizes.VideoResolutionType;
import app.core.Localizer;
import app.core.SizeD;

class FlipbookFormat extends GifFormat {

	public FlipbookFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new FlipbookLabel();
	}
	
	@Override
	RenderFormat createExport() {
		Double aspectRatio = (Double)((FormatOption)items.get(0)).selected.getValue();
		
		double aspecRatioDouble = (double)aspectRatio;
		
		SizeD size = computeGifSize((VideoResolutionType)((FormatOption)items.get(1)).selected.getKey(),aspectRatio);
		
		return new RenderFormat(Localizer.localizeLabel("Flipbook"),size,"pdf","application.pdf");
	}

}
