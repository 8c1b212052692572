/*
 * Debounces a boolean input. Each debounce call feeds the raw value to an Ied and restarts the
 * timer on every edge. The output takes the raw value only after it has held without an edge for
 * longer than the threshold for that direction. The output changes only on a call that sees no
 * edge, so callers must keep polling.
 */
package ro.fentara.forddashcam.utils.debounce;

import ro.fentara.forddashcam.utils.date_util.DateUtil;

public class Idb {
    private Ied _edgeDetector = new Ied();
    /**
     * Time of the last edge in milliseconds; it stays 0 until the first edge is seen.
     */
    private long _edge_date;
    private long _time_0_to_1;
    private boolean _state;
    private long _time_1_to_0;

    public Idb(boolean initial_state, long held_1_to_held_0_time, long held_0_to_hold_1_time) {
        _edgeDetector.setState(initial_state);
        _state = initial_state;
        _time_0_to_1 = held_0_to_hold_1_time;
        _time_1_to_0 = held_1_to_held_0_time;
    }

    public boolean debounce(boolean value) {
        _edgeDetector.setState(value);
        switch (_edgeDetector.edge) {
            case EDGE_0_TO_1:
                _edge_date = System.currentTimeMillis();
                break;
            case EDGE_1_TO_0:
                _edge_date = System.currentTimeMillis();
                break;
            case EDGE_NONE:
            default:
                long now = System.currentTimeMillis();
                // The threshold follows the raw value: true waits on _time_0_to_1 and false on
                // _time_1_to_0. The test is strict, so a hold exactly equal to the threshold does
                // not switch.
                if (DateUtil.secondsDiff(_edge_date, now) > (value ? _time_0_to_1 : _time_1_to_0))
                    _state = value;
                break;
        }
        return _state;
    }
}
