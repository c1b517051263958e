/*
 * Binds CrossPromoItem entries to rows of the layout resource given to the constructor, which
 * getView inflates itself, since ArrayAdapter's own binding fills only a single TextView. Each
 * call sets both the title and the icon, because a reused row still shows the previous item's
 * values.
 */
package pl.oblevia.fluffyball.crosspromo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import pl.oblevia.fluffyball.free.R;

/**
 * List rows of cross promo items: the title, and the icon from ico_url through the image loader,
 * or the ico_local drawable when no url is given.
 */
public class CrossPromoListViewAdapter extends ArrayAdapter<CrossPromoItem> {
    private final int resource;

    public CrossPromoListViewAdapter(Context context, int resource, List<CrossPromoItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot false leaves adding the row to the ListView, which owns it from then on.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        CrossPromoItem item = getItem(position);
        ImageView icon = row.findViewById(R.id.icon);
        ((TextView) row.findViewById(R.id.title)).setText(item.title);
        // An empty url is treated like null, so the item falls back to its local drawable.
        if (item.ico_url != null && item.ico_url.length() > 0) {
            ImageLoader.getInstance().displayImage(item.ico_url, icon);
        } else {
            // A reused row's ImageView may still have a download pending for an earlier item's
            // url; cancelling it keeps that image from replacing the local drawable set next.
            ImageLoader.getInstance().cancelDisplayTask(icon);
            icon.setImageResource(item.ico_local);
        }
        return row;
    }
}
