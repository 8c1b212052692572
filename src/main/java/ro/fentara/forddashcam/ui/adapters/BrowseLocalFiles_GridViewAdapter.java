/*
 * Binds media files saved on the phone to grid cells that show a thumbnail, date, hour, checkmark
 * and saved badge. A cell is inflated only when none is handed back for reuse, and its child views
 * are cached in a ViewsHolder tag. On each bind, files treated as still images get their bitmap
 * set directly, while all others have a preview loaded asynchronously through Glide. The progress
 * ring is hidden and the saved badge shown on every bind, and the checkmark is visible only in
 * batch mode.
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

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;

public class BrowseLocalFiles_GridViewAdapter extends ArrayAdapter<DashcamMediaFile> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<DashcamMediaFile> data = null;

    private boolean isInBatchMode;

    public BrowseLocalFiles_GridViewAdapter(Context mContext, int layoutResourceId, ArrayList<DashcamMediaFile> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    /**
     * Read during binding, so a change shows once the grid redraws its cells.
     */
    public void setInBatchMode(boolean inBatchMode) {
        isInBatchMode = inBatchMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewsHolder holder;

        if (convertView == null) {
            // The context is cast to Activity, so an application context would throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewsHolder();
            holder.imageThumbnail = (ImageView) row.findViewById(R.id.imageThumbnail);
            holder.imageCheckmark = (ImageView) row.findViewById(R.id.imageCheckmark);
            holder.imageFileSaved = (ImageView) row.findViewById(R.id.imageFileSaved);
            holder.labelFileDate = (TextView) row.findViewById(R.id.labelDate);
            holder.labelFileHour = (TextView) row.findViewById(R.id.labelHour);
            holder.progressView = (CircularProgressBar) row.findViewById(R.id.progressView);
            holder.labelProgress = (TextView) row.findViewById(R.id.labelProgress);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewsHolder) row.getTag();
        }

        DashcamMediaFile file = data.get(position);
            // A file counts as a still image when its remote name contains "image" in any letter
            // case; for example, "IMAGE_01.jpg" takes this branch.
            if(file.getRemoteFileName().toLowerCase().contains("image")==true) {
                // Clearing cancels any Glide request still loading into this recycled view, so an
                // earlier video preview cannot land on top of the bitmap set next.
                Glide.with(AppHolder.getContext()).clear(holder.imageThumbnail);
                holder.imageThumbnail.setImageBitmap(file.assetPreview());
            }else{
                // Glide loads the preview asynchronously and delivers it into the view, replacing
                // any earlier request made for that same view.
                Glide
                        .with(AppHolder.getContext())
                        .load(file.assetPreview1())
                        .into(holder.imageThumbnail);
            }
        holder.labelFileHour.setText(file.getFileHour());
        holder.labelFileDate.setText(file.getFormatedFileDate());
        holder.progressView.setVisibility(View.INVISIBLE);
        // The selection is first reset and then set from the file, so the checkmark image ends up
        // matching file.isSelected().
        holder.setIsSelectedForDownload(false);
        // Every local file is shown as saved, so the badge image is set and shown on each bind.
        holder.imageFileSaved.setImageResource(R.drawable.img_file_saved2);
        holder.imageFileSaved.setVisibility(View.VISIBLE);
        holder.setIsSelectedForDownload(file.isSelected());
        if (isInBatchMode)
            holder.imageCheckmark.setVisibility(View.VISIBLE);
        else
            holder.imageCheckmark.setVisibility(View.INVISIBLE);
        return row;
    }

    /**
     * Caches one cell's child views. This setIsSelectedForDownload always reassigns the check or
     * uncheck image, whatever the stored flag holds.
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
