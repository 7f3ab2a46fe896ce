/*
 * Builds a template category from item_template views added directly into templateContentLayout.
 * The inherited grid gets a null list and stays empty. Each item shows a 400 by 200 thumbnail, an
 * icon on a background parsed from the template's color string, the title and the text. A tap
 * forwards that template to the inherited learn listener.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import template.TemplateInfo;

import app.core.FileManager;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

import java.util.List;

public class TemplateGridView extends CategoryGridView {

    public TemplateGridView(Context context, AttributeSet attrs, String title, List<TemplateInfo> templates) {
        // Passing null leaves the inherited RecyclerView with no items.
        super(context, attrs, title, null);

        for (TemplateInfo templateInfo: templates) {
            LinearLayout group = (LinearLayout) findViewById(R.id.templateContentLayout);
            // Inflated without attaching, so group.addView below adds it exactly once.
            final View item = LayoutInflater.from(context).inflate(R.layout.item_template, this, false);

            final ImageView image = (ImageView) item.findViewById(R.id.project_item_image);
            // A fixed 400 by 200 size, independent of the inherited thumbnailSize.
            Bitmap thumb = FileManager.getInstance().loadAssetBitmap(templateInfo.imageName, new SizeD(400,200));
            image.setImageBitmap(thumb);

            final ImageView iconImage = (ImageView) item.findViewById(R.id.icon_image);
            iconImage.setImageResource(templateInfo.iconResource);
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            iconImage.setBackgroundColor(Color.parseColor(templateInfo.color));

            final TextView textView = (TextView) item.findViewById(R.id.project_item_name);
            textView.setText(templateInfo.title);

            final TextView txtView = (TextView) item.findViewById(R.id.project_item_description);
            txtView.setText(templateInfo.text);

            item.setOnClickListener((View view) -> {
                if (learnListener != null) {
                    learnListener.onTemplateSelected(templateInfo);
                }
            });

            group.addView(item);
        }
    }
}
