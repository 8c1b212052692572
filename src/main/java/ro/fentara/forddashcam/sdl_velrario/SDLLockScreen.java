/*
 * An empty class with no fields, methods or behaviour.
 */
package ro.fentara.forddashcam.sdl_velrario;

public class SDLLockScreen
{
}
