/*
 * Immutable pairing of a drawable resource id with a title string, set once in the constructor and
 * read through getters.
 */
package ro.fentara.forddashcam.ui.adapters;

public class Item {
    private String mTitle;
    private int mDrawableRes;

    public Item(int drawableRes, String title) {
        mDrawableRes = drawableRes;
        mTitle = title;
    }

    public int getDrawableResource() {
        return mDrawableRes;
    }

    public String getTitle() {
        return mTitle;
    }
}
