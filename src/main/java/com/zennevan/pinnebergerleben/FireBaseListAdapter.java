/*
 * Binds FireBaseMessage entries to row views for a ListView. It reads the caller's list directly,
 * so the caller's changes appear on the next redraw. getView inflates the layout resource when
 * there is no recycled view. Unless the resource is list_row_cat, it fills in the thumbnail, the
 * attached picture, the HTML content, the author and the date, loading images through the shared
 * Volley ImageLoader.
 */
package com.zennevan.pinnebergerleben;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.FireBaseMessage;

import java.util.List;

public class FireBaseListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FireBaseMessage> newsItems;
    private int resource;
    private boolean activMapIcon;
    /**
     * Fetched when the adapter is created; getView asks again if it was null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public FireBaseListAdapter(Activity activity, List<FireBaseMessage> newsItems, int resource, boolean activMapIcon) {
        this.activity = activity;
        this.newsItems = newsItems;
        this.resource = resource;
        this.activMapIcon = activMapIcon;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int location) {
        return newsItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after sorting an id refers to whatever item now sits at that
        // position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(resource, null);

        FireBaseMessage m = newsItems.get(position);

        // For list_row_cat rows nothing is bound, and the inflated or recycled view is returned as
        // it is.
        if(resource != R.layout.list_row_cat)
        {
            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();

            NetworkImageView thumbnail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);

            NetworkImageView imgmap = (NetworkImageView) convertView
                    .findViewById(R.id.imgmap);

            TextView content = (TextView) convertView.findViewById(R.id.content);
            TextView author = (TextView) convertView.findViewById(R.id.author);
            TextView releaseYear = (TextView) convertView
                    .findViewById(R.id.releaseYear);



            thumbnail.setImageUrl(m.getThumbnailUrl(), imageLoader);
            // Setting the view to GONE when there is no URL keeps a recycled row from showing a
            // picture from an earlier item.
            if (m.getUserpicUrl() != null && m.getUserpicUrl().length() > 0) {
                imgmap.setImageUrl(m.getUserpicUrl(), imageLoader);
                imgmap.setVisibility(View.VISIBLE);
            } else {
                imgmap.setVisibility(View.GONE);
            }

            // Content is parsed as HTML, so any tags in the text show up as formatting.
            content.setText(Html.fromHtml(m.getContent()));
            // Concatenating with "" turns a null author into the text "null".
            author.setText("" + m.getAuthor());
            releaseYear.setText(m.getNewsDate());

        }


        return convertView;
    }

}
