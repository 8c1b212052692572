/*
 * Binds remote dashcam files to list rows that show a thumbnail, name, size, date and hour, plus a
 * checkmark, a saved badge and a horizontal progress bar. A row is inflated only when none is
 * handed back for reuse, its child views are cached in a ViewsHolder tag, and each getView call
 * refreshes the row from its DashcamFile. While a file downloads or exports, the date label is
 * reused as a progress line. The inner SwipeDetector is a touch listener that slides a row's main
 * view sideways and removes the item after a long enough horizontal drag. It uses the ListView
 * passed to setListView to keep the list from taking over the gesture.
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

import java.util.ArrayList;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;

public class BrowseFiles_ListViewAdapter extends ArrayAdapter<DashcamFile> {
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<DashcamFile> data = null;
    /**
     * Read by SwipeDetector to stop the list from intercepting touches during a swipe. While this
     * is null, a swipe still moves the row, but the list may claim the gesture.
     */
    private ListView listView;

    private boolean isInBatchMode;

    public BrowseFiles_ListViewAdapter(Context mContext, int layoutResourceId, ArrayList<DashcamFile> data) {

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
            // The context is cast to Activity, so the adapter must be built with an Activity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewsHolder();
            holder.imageThumbnail = (ImageView) row.findViewById(R.id.imageThumbnail);
            holder.imageGPSAvailable = (ImageView) row.findViewById(R.id.imageGPSAvailable);
            holder.imageCheckmark = (ImageView) row.findViewById(R.id.imageCheckmark);
            holder.imageFileSaved = (ImageView) row.findViewById(R.id.imageFileSaved);
            holder.labelFileSize = (TextView) row.findViewById(R.id.labelFileSize);
            holder.labelFileName = (TextView) row.findViewById(R.id.labelFileName);
            holder.labelFileDate = (TextView) row.findViewById(R.id.labelFileDate);
            holder.labelFileHour = (TextView) row.findViewById(R.id.labelFileHour);
            holder.progressView = (ProgressBar) row.findViewById(R.id.progressView);


            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewsHolder) row.getTag();
        }

        DashcamFile file = data.get(position);
        holder.imageThumbnail.setImageBitmap(file.getThumbImage());
        holder.labelFileName.setText(file.getFileName());
        holder.labelFileSize.setText(file.getFriendlySize());
        holder.labelFileHour.setText(file.getFileHour());
        // The date is written before the progress block, so a recycled row that showed progress
        // text gets its date back once its file is no longer transferring.
        holder.labelFileDate.setText(file.getFileDate());
        if (isInBatchMode)
            holder.imageCheckmark.setVisibility(View.VISIBLE);
        else
            holder.imageCheckmark.setVisibility(View.INVISIBLE);
        if (file.isSaved()) {
            holder.imageFileSaved.setImageResource(R.drawable.img_file_saved);
            holder.imageFileSaved.setVisibility(View.VISIBLE);
        } else
            holder.imageFileSaved.setVisibility(View.INVISIBLE);

        // This check runs after the saved badge is set, so a transfer hides the badge even for a
        // file that is already saved.
        if (file.isDownloading || file.isExporting) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress((int) (file.downloadProgress * 100.0));
            holder.imageFileSaved.setVisibility(View.INVISIBLE);
            if (file.isExporting) {
                holder.labelFileDate.setText(mContext.getResources().getString(R.string.exporting_file_to_media_library_browsecardviewcontroller));
            } else {
                // Builds "percent % (done MB from total MB)". The byte counts are divided by
                // 1024*1024 and truncated to whole numbers. For example, progress 0.5,
                // downloadSize 10485760 and a size of 20971520 give "50 % (10 MB from 20 MB)".
                holder.labelFileDate.setText(String.valueOf((int) (file.downloadProgress * 100.0)) + " % (" + String.valueOf(file.downloadSize / (1024 * 1024)) + " MB from " + String.valueOf(file.getFileSizeInBytes() / (1024 * 1024)) + " MB)");
            }

        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
        }
        // The GPS icon is hidden on every row, whatever the file.
        holder.imageGPSAvailable.setVisibility(View.INVISIBLE);

        holder.setIsSelectedForDownload(file.isSelected);
        return row;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Tracks one horizontal drag on a row. ACTION_DOWN records the start x, ACTION_MOVE shifts the
     * row's main view by the drag distance, and ACTION_UP either removes the item or snaps the
     * view back. The holder and position are fixed when the detector is built, so each instance
     * belongs to one row binding.
     */
    public class SwipeDetector implements View.OnTouchListener {
        /**
         * These thresholds are compared with MotionEvent.getX values, which are in pixels, so
         * their physical size changes with screen density.
         */
        private static final int MIN_DISTANCE = 300;
        private static final int MIN_LOCK_DISTANCE = 30; // disallow motion intercept
        private int position;
        private float downX, upX;
        private ViewsHolder holder;
        private boolean motionInterceptDisallowed = false;

        public SwipeDetector(ViewsHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    // Returning true claims the gesture, so the later MOVE and UP events reach
                    // this listener.
                    return true; // allow other events like Click to be processed
                }
                case MotionEvent.ACTION_MOVE: {
                    upX = event.getX();
                    // The value is positive when the finger has moved left. For example, a down at
                    // 400 and a current x of 350 give 50.
                    float deltaX = downX - upX;

                    // Mark as swiping
                    if (Math.abs(deltaX) > MIN_LOCK_DISTANCE && listView != null && !motionInterceptDisallowed) {
                        // Once the drag passes 30 px, the list is asked not to intercept, so
                        // vertical scrolling does not steal the swipe. The flag limits this to one
                        // request per gesture.
                        listView.requestDisallowInterceptTouchEvent(true);
                        motionInterceptDisallowed = true;
                    }
                    // The delete view is hidden while dragging left and shown while dragging
                    // right.
                    if (deltaX > 0)
                        holder.deleteView.setVisibility(View.GONE);
                    else
                        holder.deleteView.setVisibility(View.VISIBLE);
                    // The value is negated so the view follows the finger: a left drag of 50
                    // becomes swipe(-50).
                    swipe((int) -deltaX);
                    return true;
                }

                case MotionEvent.ACTION_CANCEL:
                    holder.deleteView.setVisibility(View.VISIBLE);
                    return false;

                case MotionEvent.ACTION_UP: {
                    upX = event.getX();

                    // Only the total distance from down to up counts, in either direction. For
                    // example, a down at 500 and an up at 150 is 350, which exceeds 300, so the
                    // item is removed; a 200 drag snaps back.
                    if (Math.abs(upX - downX) > MIN_DISTANCE) {
                        swipeRemove();
                    } else {
                        swipe(0);
                    }
                    // Lets the list intercept again and clears the flag, so the next swipe can
                    // make its own request.
                    if (listView != null) {
                        listView.requestDisallowInterceptTouchEvent(false);
                        motionInterceptDisallowed = false;
                    }
                    holder.deleteView.setVisibility(View.VISIBLE);
                    return true;
                }
            }
            return true;


        }

        /**
         * Moves the main view sideways by giving it equal and opposite left and right margins,
         * which keeps its width. Passing 0 resets both margins. The cast requires the view's
         * parent to be a RelativeLayout.
         */
        private void swipe(int distance) {
            View animationView = holder.mainView;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
            params.rightMargin = -distance;
            params.leftMargin = distance;
            animationView.setLayoutParams(params);
        }

        /**
         * ArrayAdapter.remove drops the item at the stored position from the adapter's list, and
         * the list is then told to redraw.
         */
        private void swipeRemove() {
            remove(getItem(position));
            notifyDataSetChanged();
        }

    }

    private static class ViewsHolder {
        ImageView imageThumbnail;
        ImageView imageGPSAvailable;
        ImageView imageCheckmark;
        TextView labelFileSize;
        TextView labelFileHour;
        TextView labelFileName;
        ImageView imageFileSaved;
        TextView labelFileDate;
        ProgressBar progressView;

        /**
         * SwipeDetector reads mainView and deleteView, so both must be assigned before it receives
         * touch events.
         */
        public LinearLayout mainView;
        public RelativeLayout deleteView;
        public RelativeLayout downloadView;

        private boolean isSelectedForDownload;

        public void setIsSelectedForDownload(boolean isSelectedForDownload) {

            // Skips the image change when the value is unchanged. The flag starts false, so
            // binding an unselected file to a fresh holder leaves the checkmark's drawable as the
            // layout inflated it.
            if( this.isSelectedForDownload == isSelectedForDownload)
                return;

            if (isSelectedForDownload)
                this.imageCheckmark.setImageResource(R.drawable.img_check);
            else
                this.imageCheckmark.setImageResource(R.drawable.img_uncheck);

            this.isSelectedForDownload = isSelectedForDownload;
        }
    }
}
