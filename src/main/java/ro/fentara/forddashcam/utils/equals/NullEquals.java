/*
 * Null-aware comparison helpers: both return true for two nulls and false when only one is null.
 * checkNullEquals calls equals only when asked, and checkNullAndClass needs the exact same runtime
 * class, so a subclass instance does not match.
 */
package ro.fentara.forddashcam.utils.equals;

public class NullEquals {
    public static boolean checkNullEquals(Object lhs, Object rhs, boolean checkValue) {
        if ((lhs == null) || (rhs == null))
            return lhs == rhs; //if any object is null both must be null
        else if (checkValue)
            return lhs.equals(rhs);
        else
            return true;
    }

    public static boolean checkNullAndClass(Object lhs, Object rhs) {
        if (checkNullEquals(lhs, rhs, false)) {
            if (lhs != null)
                return lhs.getClass() == rhs.getClass();
            else
                return true;
        } else
            return false;
    }
}
