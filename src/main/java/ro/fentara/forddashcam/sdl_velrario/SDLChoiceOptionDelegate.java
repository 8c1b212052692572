package ro.fentara.forddashcam.sdl_velrario;

public interface SDLChoiceOptionDelegate
{
    /**
     * The driver picked the cell at index i, counted in the order the cells were added.
     */
    public void choice(SDLChoiceOption sdlChoiceOption, int i);

    /**
     * The choice set closed without a pick: the driver cancelled it or it timed out.
     */
    public void choiceDidFail(String s);
}
