package app.station2;

import android.view.View;

import app.recycler.BaseViewHolder;

public abstract class RowViewHolder extends BaseViewHolder {

    public RowViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Station station);

}
