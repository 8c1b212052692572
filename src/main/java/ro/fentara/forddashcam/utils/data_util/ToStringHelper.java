/*
 * Renders lists, maps and sets as delimited text and prints them to standard output. The separator
 * and arrow are static, so either constructor changes them for every later call across the
 * program, not for one instance.
 */
package ro.fentara.forddashcam.utils.data_util;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToStringHelper {
    private static String separator = "\n";
    private static String arrow = "->";

    public ToStringHelper(String separator) {
        ToStringHelper.separator = separator;
    }

    public ToStringHelper(String separator, String arrow) {
        ToStringHelper.separator = separator;
        ToStringHelper.arrow = arrow;
    }




    /* toString */

    public static String toString(List<?> list) {
        if (list == null) return null;
        StringBuilder builder = new StringBuilder("(");
        // Empty before the first element and the separator afterwards, so [1, 2] with the default
        // "\n" becomes "(1\n2)" and an empty list "()".
        String s = "";
        for (Object o : list) {
            builder.append(s).append(o.toString());
            s = separator;
        }
        return builder.append(")").toString();
    }

    public static String toString(Map<?,?> map) {
        if (map == null) return null;
        StringBuilder builder = new StringBuilder("[");
        String s = "";
        for (Object key : map.keySet()) {
            // Each entry is written as key, arrow, value, e.g. "a->1" by default, with values
            // looked up by key in keySet order.
            builder.append(s).append(key.toString()).append(arrow).append(map.get(key).toString());
            s = separator;
        }
        return builder.append("]").toString();
    }

    public static String toString(Set<?> set) {
        if (set == null) return null;
        StringBuilder builder = new StringBuilder("{");
        String s = "";
        for (Object o : set) {
            builder.append(s).append(o.toString());
            s = separator;
        }
        return builder.append("}").toString();
    }



    /* print */

    public static void print(List<?> list) {
        // A null list prints the text "null".
        System.out.println(toString(list));
    }

    public static void print(Map<?,?> map) {
        System.out.println(toString(map));
    }

    public static void print(Set<?> set) {
        System.out.println(toString(set));
    }


}
