/*
 * Base RecyclerView holder for rows; each subclass fills its view from a Station in bind.
 */
package app.station2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RowViewHolder extends RecyclerView.ViewHolder {

    public RowViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Station station);

}
