package ro.fentara.forddashcam.sdl_velrario;

import com.velrario.managers.CompletionListener;
import com.velrario.managers.SdlManager;
import com.velrario.managers.screen.choiceset.ChoiceCell;
import com.velrario.managers.screen.choiceset.ChoiceSet;
import com.velrario.managers.screen.choiceset.ChoiceSetSelectionListener;
import com.velrario.proxy.rpc.enums.TriggerSource;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of options shown on the head unit as a choice set. Cells are collected with addCell,
 * then shown with show() or uploaded ahead with preload(). The answer goes to the delegate.
 */
public class SDLChoiceOption {

    /**
     * Second line of a selected cell, so a selected and an unselected cell with the same text are
     * different cells on the head unit.
     */
    private static final String SELECTED_MARK = "\u2713";

    /**
     * Free for the owner to name the list shown; the delegate reads it back to route the answer.
     */
    public String TAG = "SDLChoiceOption";

    private SdlManager sdlManager;
    private SDLChoiceOptionDelegate delegate;
    private List<ChoiceCell> cells;

    public SDLChoiceOption(SdlManager sdlManager, SDLChoiceOptionDelegate delegate) {
        this.sdlManager = sdlManager;
        this.delegate = delegate;
        this.cells = new ArrayList<>();
    }

    /**
     * Starts a new list. The list handed to the head unit before stays as it was.
     */
    public void reset() {
        cells = new ArrayList<>();
    }

    public void addCell(String text, boolean selected) {
        cells.add(new ChoiceCell(text, selected ? SELECTED_MARK : null));
    }

    /**
     * Presents the cells under title. A pick calls delegate.choice with the cell's index in add
     * order; a cancel or timeout calls delegate.choiceDidFail.
     */
    public void show(String title) {
        ChoiceSet choiceSet = new ChoiceSet(title, cells, new ChoiceSetSelectionListener() {
            @Override
            public void onChoiceSelected(ChoiceCell choiceCell, TriggerSource triggerSource, int rowIndex) {
                delegate.choice(SDLChoiceOption.this, rowIndex);
            }

            @Override
            public void onError(String error) {
                delegate.choiceDidFail(error);
            }
        });
        sdlManager.getScreenManager().presentChoiceSet(choiceSet);
    }

    /**
     * Uploads the cells added so far, so that later lists made of them show at once.
     */
    public void preload(final SDLCompletation completation) {
        sdlManager.getScreenManager().preloadChoices(cells, new CompletionListener() {
            @Override
            public void onComplete(boolean success) {
                if (completation != null) {
                    completation.onComplete(success);
                }
            }
        });
    }
}
