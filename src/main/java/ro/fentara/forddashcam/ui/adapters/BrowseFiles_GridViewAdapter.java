/*
 * Binds remote dashcam files to grid cells that show a thumbnail, date, hour, selection checkmark,
 * saved badge and circular progress ring. A cell is inflated only when none is handed back for
 * reuse, and its child views are cached in a ViewsHolder kept as the view tag. Each getView call
 * then sets the cell's visuals from the DashcamFile, so a recycled cell drops the state of the
 * previous file. The batch-mode flag from setInBatchMode is read during binding, so a change
 * appears only when the grid next redraws its cells, for example after notifyDataSetChanged.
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

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;

public class BrowseFiles_GridViewAdapter extends ArrayAdapter<DashcamFile> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<DashcamFile> data = null;

    /**
     * When true, every cell shows its checkmark. When false, the checkmark is hidden, though its
     * check or uncheck image still follows the file's selection.
     */
    private boolean isInBatchMode;

    public BrowseFiles_GridViewAdapter(Context mContext, int layoutResourceId, ArrayList<DashcamFile> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    public void setInBatchMode(boolean inBatchMode) {
        isInBatchMode = inBatchMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewsHolder holder;

        if (convertView == null) {
            // The context is cast to Activity, so an application context would throw
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewsHolder();
            holder.imageThumbnail = (ImageView) row.findViewById(R.id.imageThumbnail);
            holder.imageCheckmark = (ImageView) row.findViewById(R.id.imageCheckmark);
            holder.imageFileSaved = (ImageView) row.findViewById(R.id.imageFileSaved);
            holder.labelFileDate = (TextView) row.findViewById(R.id.labelDate);
            holder.labelFileHour = (TextView) row.findViewById(R.id.labelHour);
            holder.progressView = (CircularProgressBar) row.findViewById(R.id.progressView);
            holder.labelProgress=(TextView)row.findViewById(R.id.labelProgress);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewsHolder) row.getTag();
        }

        DashcamFile file = data.get(position);
        holder.imageThumbnail.setImageBitmap(file.getThumbImage());
        holder.labelFileHour.setText(file.getFileHour());
        holder.labelFileDate.setText(file.getFileDate());
        if (isInBatchMode)
            holder.imageCheckmark.setVisibility(View.VISIBLE);
        else
            holder.imageCheckmark.setVisibility(View.INVISIBLE);
        // Downloading and exporting share this branch. downloadProgress is treated as a fraction
        // and turned into a whole percent by truncation, so 0.456 shows as 45.
        if (file.isDownloading ||file.isExporting) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress((int) (file.downloadProgress * 100.0));
            // While the file is only downloading, both the ring and the numeric percent label are
            // shown.
            if(!file.isExporting){
                holder.labelProgress.setVisibility(View.VISIBLE);
                holder.labelProgress.setText(String.valueOf((int) (file.downloadProgress * 100.0)));
            }
            else {
                // When exporting, the ring is hidden again even though it was just made visible
                // above, and the exporting text replaces the number.
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.labelProgress.setVisibility(View.VISIBLE);
                holder.labelProgress.setText(mContext.getString(R.string.exporting));
            }
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.labelProgress.setVisibility(View.INVISIBLE);
        }
        // The check or uncheck image is refreshed on every bind, whether or not the checkmark is
        // currently visible.
        holder.setIsSelectedForDownload(file.isSelected);
        // Only saved files show the badge. Unsaved files hide it so a recycled cell does not keep
        // the previous file's badge.
        if (file.isSaved()) {
            holder.imageFileSaved.setImageResource(R.drawable.img_file_saved2);
            holder.imageFileSaved.setVisibility(View.VISIBLE);
        } else {
            holder.imageFileSaved.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    /**
     * Caches one cell's child views. isSelectedForDownload records the last value applied, but
     * this holder's setter always reassigns the image without comparing against it.
     */
    private static class ViewsHolder {
        ImageView imageThumbnail;
        ImageView imageCheckmark;
        TextView labelFileHour;
        ImageView imageFileSaved;
        TextView labelFileDate;
        TextView labelProgress;
        CircularProgressBar progressView;
        private
        boolean isSelectedForDownload;


        public void setIsSelectedForDownload(boolean isSelectedForDownload) {
            if (isSelectedForDownload)
                this.imageCheckmark.setImageResource(R.drawable.img_check);
            else
                this.imageCheckmark.setImageResource(R.drawable.img_uncheck);

            this.isSelectedForDownload = isSelectedForDownload;
        }


    }

}
