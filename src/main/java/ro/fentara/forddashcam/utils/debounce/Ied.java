/*
 * Tracks a boolean and, on each setState, records in edge whether it rose, fell or stayed; it
 * starts false, so a first setState(true) reports EDGE_0_TO_1.
 */
package ro.fentara.forddashcam.utils.debounce;

public class Ied {
    enum EDGE {
        EDGE_0_TO_1,
        EDGE_1_TO_0,
        EDGE_NONE
    }

    private boolean _state;
    public EDGE edge;

    public boolean state() {
        return _state;
    }

    public void setState(boolean state) {
        if (_state != state) {
            _state = state;
            if (state)
                edge = EDGE.EDGE_0_TO_1;
            else
                edge = EDGE.EDGE_1_TO_0;
        } else
            edge = EDGE.EDGE_NONE;
    }
}
