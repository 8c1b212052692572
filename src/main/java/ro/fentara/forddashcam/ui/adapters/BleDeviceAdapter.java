/*
 * Binds a list of BLE peripherals to rows that show a name, a connection state, signal strength
 * and an icon. getView inflates a row only when none is handed back for reuse, caches the row's
 * child views in a Views holder stored as the row's tag, and reuses that holder when the list
 * recycles the row. Each bind restyles the row from the peripheral at that position. Connected
 * peripherals get the signal bar, highlight colors and the blue icon; all others get hidden signal
 * widgets, plain text color and the off icon.
 */
package ro.fentara.forddashcam.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fo.ion.ble_library.drivers.ble.ble_model.BlePeripheral;

import java.util.List;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.ble_scanner.SignalBar;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;

/**
 * The type bound is BlePeripheral, but getView casts each item to BleDashcamPeripheral, so every
 * element must be that subtype or binding throws ClassCastException.
 */
public class BleDeviceAdapter<T extends BlePeripheral> extends ArrayAdapter<T> {

    private int layoutResourceId;
    private Context mContext;
    private List<T> data = null;

    public BleDeviceAdapter(Context mContext, int layoutResourceId, List<T> data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Views holder;

        if (convertView == null) {
            // The context is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity and not an application context.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Passing the parent with attachToRoot false gives the row the list's layout params
            // without adding the row to the parent here.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Views();
            holder.ble_name = (TextView) row.findViewById(R.id.tvDashCamName);
            holder.ble_description = (TextView) row.findViewById(R.id.tvDashCamState);
            holder.rssi = (TextView) row.findViewById(R.id.tvItemRssi);
            holder.signalBar = (SignalBar) row.findViewById(R.id.signalBar);
            holder.deviceImage = (ImageView) row.findViewById(R.id.ivDeviceIcon);
            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Views) row.getTag();
        }

        BleDashcamPeripheral p = (BleDashcamPeripheral) data.get(position);

        holder.ble_name.setText(p.getName());
        holder.ble_description.setText(p.getConnectionStateString());
        Logs.i("BleDeviceAdapter", "adaptor p Hash: : " + p.hashCode() + "\n"
                + p);
            // Visibility, text colors and the icon are set in both branches because a recycled row
            // keeps the styling of whichever peripheral it showed last.
            if (p.isConnected()) {
                holder.signalBar.setVisibility(View.VISIBLE);
                holder.rssi.setVisibility(View.GONE);
                    holder.ble_name.setTextColor(AppHolder.getContext().getResources().getColor(R.color.ford_blue));
                    holder.ble_description.setTextColor(AppHolder.getContext().getResources().getColor(R.color.ford_text_color));
                    holder.deviceImage.setImageResource(R.drawable.img_dashcam_blue);
                // -900 marks an unknown RSSI
                holder.rssi.setText(p.getRSSI() == -900
                        ? ""
                        : String.valueOf(p.getRSSI()) + "dB");
                // setState gets whether the RSSI is unknown together with the pairing flag.
                // setRssi then gets the raw value, which is -900 when unknown.
                holder.signalBar.setState(p.getRSSI() == -900, p.isPaired());
                holder.signalBar.setRssi(p.getRSSI());
                // This runs after the colors above, so a failed authentication turns the
                // description red on top of them. The match compares localized text, so it only
                // works if the state string comes from that same resource.
                if (p.getConnectionStateString().equals(getContext().getString(R.string.authentication_fail))) {
                    holder.ble_description.setTextColor(Color.RED);
                }
            } else {
                holder.signalBar.setVisibility(View.INVISIBLE);
                holder.rssi.setVisibility(View.INVISIBLE);
                holder.ble_name.setTextColor(AppHolder.getContext().getResources().getColor(R.color.ford_text_color));
                holder.ble_description.setTextColor(AppHolder.getContext().getResources().getColor(R.color.ford_text_color));
                holder.deviceImage.setImageResource(R.drawable.img_dashcam_off);
            }
        return row;
    }

    private static class Views {
        TextView ble_name;
        TextView ble_description;
        TextView rssi;
        SignalBar signalBar;
        ImageView deviceImage;
    }
}
