/*
 * Binds scan results to rows showing a name, a description, signal text, a paired icon and a
 * SignalBar view, reusing a holder stored in each row's tag. Each item's scanSignal feeds both the
 * text label and the bar, and the paired flag drives the icon and the bar's state.
 */
package ro.fentara.forddashcam.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.drivers.ble.ble_scanner.SignalBar;

public class ScanAdapter extends ArrayAdapter<ScanItem> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<ScanItem> data = null;

    public ScanAdapter(Context c, int layoutResourceId, ArrayList<ScanItem> list) {
        super(c, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        mContext = c;

        data = list;
    }


    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        Views views = null;
        if (rowView == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
            views = new Views();
            views.name = (TextView) rowView.findViewById(R.id.scanItemName);
            views.description = (TextView) rowView.findViewById(R.id.scanItemDescription);
            views.rssi = (TextView) rowView.findViewById(R.id.scanItemRssi);
            views.signalBar = (SignalBar) rowView.findViewById(R.id.signalBar);
            views.pairedImage = (ImageView) rowView.findViewById(R.id.pairedIcon);

            rowView.setTag(views);
        } else {
            views = (Views) rowView.getTag();
        }

        ScanItem item = data.get(position);
        // Uses GONE rather than INVISIBLE, so unpaired rows don't reserve the icon's space.
        views.pairedImage.setVisibility(item.scanPaired ? View.VISIBLE : View.GONE);
        views.name.setText(item.scanName);
        views.description.setText(item.scanDescription);
        // A signal of exactly -900 shows an empty label and is passed to setState as true; any
        // other value is shown with a dB suffix, e.g. -67 becomes "-67dB".
        views.rssi.setText(item.scanSignal == -900 ? "" : String.valueOf(item.scanSignal) + "dB");
        views.signalBar.setState(item.scanSignal == -900, item.scanPaired);

        // The raw value goes to the bar even when the label is blank.
        views.signalBar.setRssi(item.scanSignal);

        return rowView;
    }

    private static class Views {
        TextView name;
        TextView description;
        TextView rssi;
        SignalBar signalBar;
        ImageView pairedImage;
    }
}
