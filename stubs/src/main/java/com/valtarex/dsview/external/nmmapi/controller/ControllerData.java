// Stands in for the host's API: what the host hands the controller of a deck (a screen of cards,
// or a wizard) for one request: the card shown, its form, the control pressed, the unit and
// target maps, and the errors the controller reports back.
package com.valtarex.dsview.external.nmmapi.controller;

import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControllerData
{
    private final String deckId;
    private String deckLabel;
    /** the deck's cards, in the order of the wizard */
    private final List cardIds;
    private String cardId;
    private String controlId;
    /** card id -> FormData; a card's "...SaveToFlash" variant (the same card with a save-to-flash
     * button) shares its form */
    private final Map cardForms = new HashMap();
    private final FormData deckForm = new FormData();
    /** property name (null for the card itself) -> List of messages */
    private final Map errors = new LinkedHashMap();
    private Map controllerEntityMap;
    private Map targetEntityMap;
    private List targetResourceList = new ArrayList();
    private final Map auxDataMap = new HashMap();
    private DeckRedirection redirection;

    /**
     * The deck starts on its first card.
     */
    public ControllerData(String deckId, String deckLabel, List cardIds)
    {
        this.deckId = deckId;
        this.deckLabel = deckLabel;
        this.cardIds = new ArrayList(cardIds);
        this.cardId = cardIds.isEmpty() ? null : (String) cardIds.get(0);
    }

    // ---- called by the host

    /**
     * Starts a request on the current card: clears the errors and the redirection of the last one.
     */
    public void beginRequest(String control)
    {
        controlId = control;
        errors.clear();
        redirection = null;
    }

    public void setCardForm(String card, FormData form)
    {
        cardForms.put(formKey(card), form);
    }

    public void setControllerEntityMap(Map map)
    {
        controllerEntityMap = map;
    }

    public void setTargetEntityMap(Map map)
    {
        targetEntityMap = map;
    }

    public void setTargetResourceList(List list)
    {
        targetResourceList = list;
    }

    /**
     * The redirection the controller asked for in this request, or null.
     */
    public DeckRedirection getRedirection()
    {
        return redirection;
    }

    // ---- called by the controllers

    public void addError(String property, String message)
    {
        List list = (List) errors.get(property);
        if (list == null)
        {
            list = new ArrayList();
            errors.put(property, list);
        }
        list.add(message);
    }

    /**
     * The messages for one property (null: for the card itself).
     */
    public List getErrors(String property)
    {
        List list = (List) errors.get(property);
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    public int getErrorCount()
    {
        int count = 0;
        for (Iterator i = errors.values().iterator(); i.hasNext();)
        {
            count += ((List) i.next()).size();
        }
        return count;
    }

    /**
     * Adds an error for each required property of the card form that has no value.
     */
    public void performDefaultCardValidation()
    {
        for (Iterator i = getCardForm().getMissingRequiredProperties().iterator(); i.hasNext();)
        {
            addError((String) i.next(), "A value is required.");
        }
    }

    /**
     * Moves on to the next card of the deck; the last card stays.
     */
    public void performDefaultCardTransition()
    {
        int index = cardIds.indexOf(cardId);
        if (index >= 0 && index + 1 < cardIds.size())
        {
            cardId = (String) cardIds.get(index + 1);
        }
    }

    /**
     * The form of the current card (an empty one when the host defined none).
     */
    public FormData getCardForm()
    {
        FormData form = (FormData) cardForms.get(formKey(cardId));
        if (form == null)
        {
            form = new FormData();
            cardForms.put(formKey(cardId), form);
        }
        return form;
    }

    /**
     * The form shared by all cards of the deck.
     */
    public FormData getDeckForm()
    {
        return deckForm;
    }

    private static String formKey(String card)
    {
        return card == null ? null : card.replaceFirst("SaveToFlash$", "");
    }

    public String getCardId()
    {
        return cardId;
    }

    public void setCardId(String card)
    {
        cardId = card;
    }

    public String getControlId()
    {
        return controlId;
    }

    public String getDeckId()
    {
        return deckId;
    }

    public String getDeckLabel()
    {
        return deckLabel;
    }

    public void setDeckLabel(String label)
    {
        deckLabel = label;
    }

    public Map getControllerEntityMap()
    {
        return controllerEntityMap;
    }

    public Map getTargetEntityMap()
    {
        return targetEntityMap;
    }

    public List getTargetResourceList()
    {
        return targetResourceList;
    }

    public Map getAuxDataMap()
    {
        return auxDataMap;
    }

    public void redirect(DeckRedirection deckRedirection)
    {
        redirection = deckRedirection;
    }
}
