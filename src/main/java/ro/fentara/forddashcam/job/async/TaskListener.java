/*
 * Callback interface that receives a list of photo path strings on success.
 */
package ro.fentara.forddashcam.job.async;

import java.util.ArrayList;

public interface TaskListener {
    void onSuccess(ArrayList<String> photoPaths);
}
