/*
 * Builds the share options for exporting the project as an animated GIF and turns the chosen
 * options into a render payload. getOptions creates two option groups once, aspect ratio first and
 * image size second. It preselects the entries that match the project and caches the groups in the
 * options field. The option popovers change the selected item inside those cached groups, and
 * createPayload later reads the selections back by position, so getOptions must run before
 * createPayload. computeGifSize turns the chosen ratio and size into pixel dimensions.
 */
package app.share;

import app.core.Localizer;
import app.core.ScreenSizes;
import app.core.SizeD;
import app.render.RenderFormat;
import app.ui.dialogs.RoundedBadgeRenderer;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import app.project.Project;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

class AnimatedGifFormat extends ShareFormat {

    /**
     * Cached option groups, null until the first getOptions call; index 0 is the aspect-ratio
     * group and index 1 the image-size group, which createPayload relies on.
     */
    List options;

    public AnimatedGifFormat(Project project) {
        super(project);
    }

    @Override
    ShareFormatLabel createLabel() {
        return new AnimatedGifLabel();
    }

    @Override
    List getOptions(Context context) {
        // Returning the cached list keeps the groups whose selected item the option popovers
        // change, so later calls see those choices; the context passed on later calls is not used.
        if (options != null) {
            return options;
        }
        options = new ArrayList();

        List aspectRatios = getAspectRatios();
        String projectRatioName = project.getAspectRatioName();
        // Falls back to the first ratio when none matches the project's ratio name; get(0) throws
        // if the ratio list is empty.
        SelectionItem ratioSelected = (SelectionItem) aspectRatios.get(0);

        // There is no break, so if several items share the project's ratio name the last one is
        // selected.
        for (Object aspectRatioObject : aspectRatios) {
            SelectionItem aspectRatio = (SelectionItem) aspectRatioObject;
            if (aspectRatio.getValue().equals(projectRatioName)) {
                ratioSelected = aspectRatio;
            }
        }

        RoundedBadgeRenderer renderer = new RoundedBadgeRenderer(context);
        Bitmap icon1 = renderer.createIconBadge(R.drawable.aspect_ratio, context.getColor(R.color.colorBlue1));
        ShareOptionGroup aspectRatioGroup = new ShareOptionGroup(
                Localizer.translate("Aspect Ratio"),
                icon1,
                aspectRatios,
                ratioSelected);
        options.add(aspectRatioGroup);

        List qualityOptions = new ArrayList();

        // Large carries HD and Small carries SD; computeGifSize doubles the dimensions only for
        // HD.
        SelectionItem largeItem = new SelectionItem(ScreenSizes.VideoResolutionType.HD);
        largeItem.setLabel(Localizer.translate("Large"));
        qualityOptions.add(largeItem);

        SelectionItem smallItem = new SelectionItem(ScreenSizes.VideoResolutionType.SD);
        smallItem.setLabel(Localizer.translate("Small"));
        qualityOptions.add(smallItem);

        ScreenSizes.VideoResolutionType currentQuality = project.getQuality();
        // Defaults to Large when the project's quality is neither HD nor SD; enum values are
        // compared by identity.
        SelectionItem qualitySelected = (SelectionItem) qualityOptions.get(0);
        for (Object qualityOptionObject : qualityOptions) {
            SelectionItem qualityOption = (SelectionItem) qualityOptionObject;
            if ((ScreenSizes.VideoResolutionType)qualityOption.getValue() == currentQuality) {
                qualitySelected = qualityOption;
                break;
            }
        }

        Bitmap icon2 = renderer.createIconBadge(R.drawable.quality_uhdtv, context.getColor(R.color.colorBlue3));
        ShareOptionGroup qualityGroup = new ShareOptionGroup(
                Localizer.translate("Image Size"),
                icon2,
                qualityOptions,
                qualitySelected);
        options.add(qualityGroup);

        return options;
    }

    @Override
    RenderFormat createPayload() {
        // Assumes getOptions has already filled options; if it has not, options is null and this
        // throws NullPointerException.
        ShareOptionGroup ratioOption = (ShareOptionGroup) options.get(0);
        ShareOptionGroup sizeOption = (ShareOptionGroup) options.get(1);

        Double aspectRatio = (Double) ratioOption.selected.getRatio();
        ScreenSizes.VideoResolutionType quality = (ScreenSizes.VideoResolutionType) sizeOption.selected.getValue();

        SizeD movieSize = computeGifSize(quality, aspectRatio);

        return new RenderFormat(
                Localizer.translateName("Animated GIF"),
                movieSize,
                "gif",
                "image.gif"
        );
    }

    /**
     * Keeps the short side at 160 and scales the long side by the ratio, then doubles both for HD.
     * For example ratio 1.5 gives 240 x 160, or 480 x 320 for HD; ratio 0.75 gives 160 x 213.3;
     * ratio 1.0 gives 160 x 160. A null ratio throws when it is unboxed in the first comparison.
     */
    SizeD computeGifSize(ScreenSizes.VideoResolutionType quality, Double ratio) {
        SizeD baseSize = new SizeD(320, 160);
        if (ratio > 1.0) {
            baseSize = new SizeD((ratio * 160), 160);
        } else if (ratio == 1.0) {
            baseSize = new SizeD(160, 160);
        } else {
            baseSize = new SizeD(160, (1.0 / ratio)  * 160);
        }

        if (quality == ScreenSizes.VideoResolutionType.HD) {
            baseSize = new SizeD(baseSize.getWidth() * 2, baseSize.getHeight() * 2);
        }

        return baseSize;
    }
}
