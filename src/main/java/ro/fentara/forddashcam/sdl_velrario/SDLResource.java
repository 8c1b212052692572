/*
 * Appends "_V1.png" to a base name, e.g. "rec" gives "rec_V1.png"; null returns null.
 */
package ro.fentara.forddashcam.sdl_velrario;

public class SDLResource
{
    public static String name(String baseName) {
        if(null != baseName) {
            return baseName+"_V1.png";
        }
        return null;
    }
}
