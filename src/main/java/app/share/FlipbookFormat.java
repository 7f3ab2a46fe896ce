package app.share;

import app.export.ExportSettings;
import app.project.Project;
import app.util.CameraDefaults.VideoResolutionType;
import app.util.Localizer;
import app.util.Size2;

/**
 * Uses the GIF option rows and sizing, but exports a PDF.
 */
class FlipbookFormat extends GifFormat {

	public FlipbookFormat(Project project) {
		super(project);
	}

	@Override
	FormatLabel createLabel() {
		return new FlipbookLabel();
	}
	
	/**
	 * Same size as an Animated GIF with the same choices. Only the label, extension and type
	 * differ.
	 */
	@Override
	ExportSettings createExport() {
		Double aspectRatio = (Double)((FormatOption)items.get(0)).selected.getValue();
		
		double aspecRatioDouble = (double)aspectRatio;
		
		Size2 size = computeGifSize((VideoResolutionType)((FormatOption)items.get(1)).selected.getKey(),aspectRatio);
		
		return new ExportSettings(Localizer.localizeLabel("Flipbook"),size,"pdf","application.pdf");
	}

}
