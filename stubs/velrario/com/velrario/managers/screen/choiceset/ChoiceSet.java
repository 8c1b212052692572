/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.choiceset;

import java.util.List;

/**
 * A list of cells the driver picks one from, shown with ScreenManager.presentChoiceSet.
 */
public class ChoiceSet {

    private final String title;
    private final List<ChoiceCell> choices;
    private final ChoiceSetSelectionListener choiceSetSelectionListener;

    public ChoiceSet(String title, List<ChoiceCell> choices, ChoiceSetSelectionListener listener) {
        this.title = title;
        this.choices = choices;
        this.choiceSetSelectionListener = listener;
    }

    public String getTitle() {
        return title;
    }

    public List<ChoiceCell> getChoices() {
        return choices;
    }

    public ChoiceSetSelectionListener getChoiceSetSelectionListener() {
        return choiceSetSelectionListener;
    }
}
