/*
 * Binds a list of dashcam media files to rows that show a thumbnail, name, size, date, hour, a
 * saved marker and a selection checkmark, reusing each inflated row through a holder stored as its
 * tag. A batch-mode flag set from outside decides whether checkmarks are visible the next time
 * rows are drawn. An inner touch listener drags a holder's main view sideways by changing its
 * margins and, past a distance threshold, removes the item from the adapter. It uses the list view
 * given through setListView to stop the list from taking over the drag.
 */
package ro.fentara.forddashcam.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;

public class BrowseLocalFiles_ListViewAdapter extends ArrayAdapter<DashcamMediaFile> {
    private Context mContext;
    private int layoutResourceId;
    /**
     * Same list handed to the superclass; getView reads each row's file from it by position.
     */
    private ArrayList<DashcamMediaFile> data = null;
    /**
     * Stays null until setListView is called, and the swipe listener skips all intercept handling
     * while it is null.
     */
    private ListView listView;
    /**
     * Read only in getView, so a change shows once the list redraws its rows.
     */
    private boolean isInBatchMode;

    public BrowseLocalFiles_ListViewAdapter(Context c, int layoutResourceId, ArrayList<DashcamMediaFile> list) {
        super(c, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        mContext = c;

        data = list;
    }

    public void setInBatchMode(boolean mode) {
        isInBatchMode = mode;
    }

    /**
     * Reuses a recycled row when one is passed in; otherwise it inflates the layout and caches the
     * child views in a holder stored as the row's tag, so later calls skip findViewById.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewsHolder holder = null;

        if (rowView == null) {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewsHolder();
            holder.imageThumbnail = (ImageView) rowView.findViewById(R.id.imageThumbnail);
            holder.imageGPSAvailable = (ImageView) rowView.findViewById(R.id.imageGPSAvailable);
            holder.imageCheckmark = (ImageView) rowView.findViewById(R.id.imageCheckmark);
            holder.imageFileSaved = (ImageView) rowView.findViewById(R.id.imageFileSaved);
            holder.labelFileSize = (TextView) rowView.findViewById(R.id.labelFileSize);
            holder.labelFileName = (TextView) rowView.findViewById(R.id.labelFileName);
            holder.labelFileDate = (TextView) rowView.findViewById(R.id.labelFileDate);
            holder.labelFileHour = (TextView) rowView.findViewById(R.id.labelFileHour);
            holder.progressView = (ProgressBar) rowView.findViewById(R.id.progressView);

            rowView.setTag(holder);
        } else {
            holder = (ViewsHolder) rowView.getTag();
        }

        DashcamMediaFile sdCardFile = data.get(position);
        // Rows are filled in only for files with a local path; for other files the row's
        // contents are cleared.
        if (sdCardFile.getLocalFilePath() != null) {

            // Names containing "image" in any letter case get their preview bitmap set directly;
            // all others are loaded asynchronously through Glide from assetPreview1.
            if (sdCardFile.getRemoteFileName().toLowerCase().contains("image"))
                holder.imageThumbnail.setImageBitmap(sdCardFile.assetPreview());
            else {
                Glide.with(AppHolder.getContext())
                        .load(sdCardFile
                                .assetPreview1())
                        .into(holder.imageThumbnail);
            }

            holder.labelFileName.setText(sdCardFile.getRemoteFileName());
            holder.labelFileSize.setText(sdCardFile.getFriendlySize());
            holder.labelFileHour.setText(sdCardFile.getFileHour());
            holder.labelFileDate.setText(sdCardFile.getFormatedFileDate());


            holder.progressView.setVisibility(View.INVISIBLE);
            // Together with the call below, this has the same net effect as one call with the
            // item's selection state, since the holder only changes the drawable when its stored
            // flag differs.
            holder.setIsSelectedForDownload(false);
            holder.imageGPSAvailable.setVisibility(View.INVISIBLE);
            holder.imageFileSaved.setImageResource(R.drawable.img_file_saved);
            holder.imageFileSaved.setVisibility(View.VISIBLE);

            holder.setIsSelectedForDownload(sdCardFile.isSelected());

            // Checkmark visibility follows the adapter-wide batch flag, not the item's own
            // selection.
            if (isInBatchMode)
                holder.imageCheckmark.setVisibility(View.VISIBLE);
            else
                holder.imageCheckmark.setVisibility(View.INVISIBLE);

        } else {
            // Clears the recycled row so it doesn't keep the previous file's thumbnail and text;
            // the progress bar and GPS icon are left as they were.
            holder.imageThumbnail.setImageDrawable(null);
            holder.labelFileName.setText(null);
            holder.labelFileSize.setText(null);
            holder.labelFileHour.setText(null);
            holder.labelFileDate.setText(null);
            holder.imageCheckmark.setVisibility(View.INVISIBLE);
            holder.imageFileSaved.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }


    public void setListView(ListView listV) {
        this.listView = listV;
    }


    /**
     * Touch listener for one row: records the press x, drags the holder's main view with the
     * finger, and on release either removes the row's item or snaps the view back. The position is
     * fixed when the listener is created.
     */
    public class SwipeDetector implements View.OnTouchListener {
        private ViewsHolder holder;
        private int position;
        private float downX, upX;
        /**
         * Horizontal travel in pixels beyond which releasing removes the item; MIN_LOCK_DISTANCE
         * is the travel after which the parent list stops intercepting.
         */
        private static final int MIN_DISTANCE = 300;
        private static final int MIN_LOCK_DISTANCE = 30;
        /**
         * Keeps requestDisallowInterceptTouchEvent(true) from being sent more than once per
         * gesture; it is reset on release.
         */
        private boolean motionInterceptDisallowed = false;

        public SwipeDetector(ViewsHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    return true;
                case MotionEvent.ACTION_UP:

                    upX = event.getX();
                    float deltaX = upX - downX;
                    // Example: pressed at x=500 and released at x=150 gives deltaX=-350, past 300,
                    // so the item is removed; released at x=300 gives -200, so the view snaps back
                    // with swipe(0).
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        swipeRemove();
                    } else
                        swipe(0);

                    if (listView != null) {
                        listView.requestDisallowInterceptTouchEvent(false);
                        motionInterceptDisallowed = false;
                    }


                    holder.deleteView.setVisibility(View.VISIBLE);

                    return true;
                case MotionEvent.ACTION_MOVE:

                    upX = event.getX();
                    float deltaX2 = downX - upX;
                    // Once the finger travels more than 30 pixels either way, the list is asked to
                    // stop intercepting so it won't turn the gesture into a scroll.
                    if (Math.abs(deltaX2) > MIN_LOCK_DISTANCE && listView != null && !motionInterceptDisallowed) {
                        listView.requestDisallowInterceptTouchEvent(true);
                        motionInterceptDisallowed = true;
                    }
                    // Dragging left of the press point hides the delete view; dragging right shows
                    // it.
                    if (deltaX2 > 0)
                        holder.deleteView.setVisibility(View.GONE);
                    else
                        holder.deleteView.setVisibility(View.VISIBLE);
                    // Example: press at 400 and now at 250 gives deltaX2=150, so swipe(-150) sets
                    // leftMargin -150 and rightMargin 150, moving the main view 150 pixels left.
                    swipe(-(int) deltaX2);
                    return true;
                // Only restores the delete view; returning false reports the event as not
                // consumed.
                case MotionEvent.ACTION_CANCEL:
                    holder.deleteView.setVisibility(View.VISIBLE);
                    return false;
            }

            return true;
        }

        private void swipe(int distance) {
            View animationView = holder.mainView;
            // The main view's layout params must be RelativeLayout params, or this cast fails;
            // opposite margins slide the view by distance pixels, and 0 puts it back in place.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
            params.rightMargin = -distance;
            params.leftMargin = distance;
            animationView.setLayoutParams(params);
        }

        private void swipeRemove() {
            // Removes by the position captured at construction, so it takes whatever item sits at
            // that index when the swipe finishes.
            BrowseLocalFiles_ListViewAdapter.this.remove(getItem(position));
            BrowseLocalFiles_ListViewAdapter.this.notifyDataSetChanged();
        }
    }


    /**
     * Caches a row's child views; mainView and deleteView are read by the swipe listener.
     */
    private static class ViewsHolder {
        ImageView imageThumbnail;
        ImageView imageGPSAvailable;
        ImageView imageCheckmark;
        ImageView imageFileSaved;
        TextView labelFileSize;
        TextView labelFileName;
        TextView labelFileDate;
        TextView labelFileHour;
        ProgressBar progressView;

        public LinearLayout mainView;
        public RelativeLayout deleteView;
        public RelativeLayout downloadView;

        /**
         * Last state applied to the checkmark; it starts false, so a first call with false leaves
         * the layout's own drawable in place.
         */
        private boolean isSelectedForDownload;

        public void setIsSelectedForDownload(boolean isSelected) {
            if (this.isSelectedForDownload != isSelected) {
                if (isSelected)
                    this.imageCheckmark.setImageResource(R.drawable.img_check);
                else
                    this.imageCheckmark.setImageResource(R.drawable.img_uncheck);
            }

            this.isSelectedForDownload = isSelected;
        }

    }
}
