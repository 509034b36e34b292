package com.zennevan.pinnebergerleben;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The tiles of the main screen: picture and title of each GridItem.
 */
public class GridViewAdapter extends ArrayAdapter<GridItem> {

    private Context mContext;
    private int layoutResourceId;
    private ArrayList<GridItem> mGridData;

    public GridViewAdapter(Context mContext, int layoutResourceId, ArrayList<GridItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);

        GridItem item = mGridData.get(position);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.grid_item_title);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
        titleTextView.setText(Html.fromHtml(item.getTitle()));
        if (item.getImageWidth() > 0)
            Picasso.with(mContext).load(item.getImage()).resize(item.getImageWidth(), item.getImageWidth()).into(imageView);
        else
            Picasso.with(mContext).load(item.getImage()).into(imageView);
        return convertView;
    }
}
