// Stand-in for the wearable support library's WearableListView, kept to its ViewHolder (a RecyclerView.ViewHolder).
package android.support.wearable.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class WearableListView {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
