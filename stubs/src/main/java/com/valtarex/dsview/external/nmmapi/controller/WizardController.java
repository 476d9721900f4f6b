// Stands in for the host's API: the base of the controller of a wizard. The host sets the
// ControllerData, calls populateCard before it shows a card and execute when a control is pressed.
package com.valtarex.dsview.external.nmmapi.controller;

public class WizardController
{
    private ControllerData controllerData;

    public ControllerData getControllerData()
    {
        return controllerData;
    }

    public void setControllerData(ControllerData data)
    {
        controllerData = data;
    }

    /**
     * A card the controller does not fill is shown with the values its form already holds.
     */
    public void populateCard()
    {
    }

    /**
     * The default step: validate the card and, when it has no errors, go to the next card.
     */
    public void execute()
    {
        controllerData.performDefaultCardValidation();
        if (controllerData.getErrorCount() == 0)
        {
            controllerData.performDefaultCardTransition();
        }
    }
}
