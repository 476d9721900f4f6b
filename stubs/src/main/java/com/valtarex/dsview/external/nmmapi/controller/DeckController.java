// Stands in for the host's API: the base of the controller of a deck. The host sets the
// ControllerData, then calls populateCard before it shows a card and executeSave on "save".
package com.valtarex.dsview.external.nmmapi.controller;

public abstract class DeckController
{
    private ControllerData controllerData;

    /**
     * Null until the host has set it.
     */
    public ControllerData getControllerData()
    {
        return controllerData;
    }

    public void setControllerData(ControllerData data)
    {
        controllerData = data;
    }

    public abstract void populateCard();

    public abstract void executeSave();
}
