/*
 * Single-method callback reporting a user action named by a string, with a boolean flag.
 */
package ro.fentara.forddashcam.sdl_velrario;

public interface SDLViewAction
{
    public void userAction(String actionView, boolean actionFlag);
}
