/*
 * Binds a list of SelectionItems to option_cell rows for the carousel. Each row shows the item's
 * label, and the first and last rows mark the matching side of their slider cell as disabled. Row
 * clicks go to the listener given to setItemClickListener, along with the row's adapter position.
 * The list is kept by reference, so the caller must call the usual notify methods after changing
 * it.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;

import java.util.List;

import recycler.ItemClickListener;
import recycler.ClickableAdapter;

/**
 * The item list is a raw List, so any element that is not a SelectionItem fails with a
 * ClassCastException when it is bound.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> implements ClickableAdapter {

    private List                    items;
    private LayoutInflater          inflater;
    private ItemClickListener       listener;

    /**
     * Adapter initialize.
     */

    OptionAdapter(Context context, List items) {
        this.inflater   =   LayoutInflater.from(context);
        this.items      =   items;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view   = inflater.inflate(R.layout.option_cell, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, final int position) {
        // The cast requires every element to be a SelectionItem.
        SelectionItem item  =   (SelectionItem) this.items.get(position);
        holder.title.setText(item.getLabel());
        // A list with one item disables both halves of that cell.
        holder.slider.leftDisabled   =   position == 0;
        holder.slider.rightDisabled    =   position == this.items.size() - 1;
    }

    /**
     * Set listener.
     */

    @Override
    public void setItemClickListener(ItemClickListener listener) {
        this.listener   =   listener;
    }

    /**
     * Get item count.
     * @return item count.
     */

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView                    title;
        CASliderCaruselCell       slider;

        OptionViewHolder(View itemView) {
            super(itemView);
            this.title      =   (TextView)                  itemView.findViewById(R.id.lblOptionCellTitle);
            this.slider     =   (CASliderCaruselCell)     itemView.findViewById(R.id.imageSlider);
            // The whole row receives the click, not only the title or the slider.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until setItemClickListener is called.
            if (OptionAdapter.this.listener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row has no
                // current position, and that value is passed to the listener unchanged.
                OptionAdapter.this.listener.onItemClick(v, this.getAdapterPosition());
            }
        }
    }
}
