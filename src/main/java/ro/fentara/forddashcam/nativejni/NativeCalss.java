/*
 * Two native int functions, one instance and one static, each needing its native library loaded
 * before calls.
 */
package ro.fentara.forddashcam.nativejni;

public class NativeCalss {


    public native int sum_instance(int i, int j);

    public static native int example(int i, int j);

}
