package ro.fentara.forddashcam.sdl_velrario;

public interface SDLCompletation
{
    /**
     * Called once when the SDL operation it was handed to has finished.
     */
    public void onComplete(boolean success);
}
