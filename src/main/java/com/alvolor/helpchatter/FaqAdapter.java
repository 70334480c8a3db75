/*
 * Lists FAQ questions in a RecyclerView and reports taps. The shown rows come from setItems, which
 * may be a filtered list such as FaqCache.filterItems(), while the index a tap reports is looked
 * up in FaqCache's full list. A tap on a search result therefore gives the same number the
 * unfiltered list would, and that number can be passed on, for example to
 * Helpchatter.openFaqContent.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** FAQ rows; a tap reports the item's position in the full cached list, also while a search filters. */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.Holder> {

    /**
     * Receives the item's position in FaqCache.faqItems, or -1 if the tapped item is no longer in
     * that list.
     */
    public interface OnFaqClickListener {
        void onFaqClick(int index);
    }

    private final LayoutInflater inflater;
    private List<FaqItem> items = new ArrayList<>();
    private OnFaqClickListener listener;

    public FaqAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself rather than a copy, and nothing here asks the view to redraw.
     */
    public void setItems(List<FaqItem> items) {
        this.items = items;
    }

    public void setOnFaqClickListener(OnFaqClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.hc_faq_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FaqItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.itemView.setOnClickListener(v -> {
            // indexOf compares by identity, because FaqItem does not override equals. Example:
            // with cache [A, B, C] and a search that shows only [C], tapping row 0 reports 2.
            if (listener != null) listener.onFaqClick(FaqCache.getInstance().faqItems.indexOf(item));
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.hc_faq_row_title);
        }
    }
}
