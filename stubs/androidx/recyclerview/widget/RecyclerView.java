// Stand-in for androidx's RecyclerView, part of the vivo plugin's stand-in (the served AAR needs
// its own resources linked): a plain container with the ViewHolder the plugin's adapters bind.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    public RecyclerView(Context context) {
        super(context);
    }

    /** One item's views. */
    public abstract static class ViewHolder {
        public final View itemView;

        protected ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
