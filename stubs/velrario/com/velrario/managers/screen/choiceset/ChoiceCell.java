/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.choiceset;

/**
 * One entry of a ChoiceSet: its text and an optional second line.
 */
public class ChoiceCell {

    private final String text;
    private final String secondaryText;

    public ChoiceCell(String text, String secondaryText) {
        this.text = text;
        this.secondaryText = secondaryText;
    }

    public String getText() {
        return text;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
