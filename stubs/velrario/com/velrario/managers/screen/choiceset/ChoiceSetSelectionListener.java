/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.choiceset;

import com.velrario.proxy.rpc.enums.TriggerSource;

public interface ChoiceSetSelectionListener {

    /**
     * rowIndex is the cell's position in ChoiceSet.getChoices().
     */
    void onChoiceSelected(ChoiceCell choiceCell, TriggerSource triggerSource, int rowIndex);

    /**
     * The set closed without a pick: the driver cancelled it or it timed out.
     */
    void onError(String error);
}
