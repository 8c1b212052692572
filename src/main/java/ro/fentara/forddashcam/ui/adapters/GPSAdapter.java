/*
 * Binds GPSItem entries to two-label rows, colouring each row by its signal-to-noise value and
 * completeness flag and showing the value as "SNR = n[dB]". Rows reuse a holder stored in the
 * row's tag.
 */
package ro.fentara.forddashcam.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ro.fentara.forddashcam.R;

public class GPSAdapter extends ArrayAdapter<GPSItem> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<GPSItem> data = null;

    public GPSAdapter(Context c, int layoutResourceId, ArrayList<GPSItem> list) {
        super(c, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        mContext = c;

        data = list;
    }


    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        Views views = null;
        if (rowView == null) {
            // Requires an Activity context for the inflater cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
            views = new Views();
            views.title = (TextView) rowView.findViewById(R.id.tvTextLabel);
            views.detail = (TextView) rowView.findViewById(R.id.tvDetailLabel);

            rowView.setTag(views);
        } else {
            views = (Views) rowView.getTag();
        }

        GPSItem item = data.get(position);

        // Complete items above 30 are white, 22 to 30 yellow and below 22 red; incomplete items
        // are always red. Example: detail 30 is yellow, 31 white, 21 red.
        if(item.complete){
            if(item.detail > 30){
                views.title.setTextColor(Color.WHITE);
                views.detail.setTextColor(Color.WHITE);
            } else if(item.detail >= 22){
                views.title.setTextColor(Color.YELLOW);
                views.detail.setTextColor(Color.YELLOW);
            } else {
                views.title.setTextColor(Color.RED);
                views.detail.setTextColor(Color.RED);
            }
        } else {
            views.title.setTextColor(Color.RED);
            views.detail.setTextColor(Color.RED);
        }

        views.title.setText(item.title);
        // Colours are set on every call, so recycled rows never keep a previous item's colour.
        views.detail.setText("SNR = " + item.detail + "[dB]");


        return rowView;
    }

    private static class Views {
        TextView title;
        TextView detail;
    }
}
