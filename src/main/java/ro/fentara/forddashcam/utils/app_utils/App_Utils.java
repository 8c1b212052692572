package ro.fentara.forddashcam.utils.app_utils;

import android.content.res.Resources;

import ro.fentara.forddashcam.app.AppHolder;

public class App_Utils extends Utils {

    /**
     * The entry name of a resource, e.g. "sdl_res_cr" for R.drawable.sdl_res_cr. An id with no
     * resource (such as the -88 the SDL view uses for the thumbnail) has no name and gives "", so
     * callers can still compare and build names from it.
     */
    public static String getReousrceNameFromID(int resID) {
        try {
            return AppHolder.getContext().getResources().getResourceEntryName(resID);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
