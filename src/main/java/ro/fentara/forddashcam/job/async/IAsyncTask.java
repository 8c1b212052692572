/*
 * Callback interface that receives a list of objects when a task finishes.
 */
package ro.fentara.forddashcam.job.async;

import java.util.ArrayList;

public interface IAsyncTask {
    void IAmFinished(ArrayList<Object> result);
}
