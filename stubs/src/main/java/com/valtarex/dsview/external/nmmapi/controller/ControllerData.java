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
    /** the deck's cards; a card's "...SaveToFlash" variant follows it */
    private final List cardIds;
    /** the cards of a wizard's default transition, in order (none in a deck of cards) */
    private final List steps;
    private String cardId;
    private String controlId;
    /** card id -> FormData; a card's "...SaveToFlash" variant (the same card with a save-to-flash
     * button) shares its form */
    private final Map cardForms = new HashMap();
    /** card id -> List of the fields that must have a value when the card is validated */
    private final Map requiredFields = new HashMap();
    private FormData deckForm = new FormData();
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
    public ControllerData(String deckId, String deckLabel, List cardIds, List steps)
    {
        this.deckId = deckId;
        this.deckLabel = deckLabel;
        this.cardIds = new ArrayList(cardIds);
        this.steps = new ArrayList(steps);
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

    public void setCardForm(String card, FormData form, List required)
    {
        cardForms.put(formKey(card), form);
        requiredFields.put(formKey(card), required);
    }

    /**
     * A wizard keeps one form for all of its cards.
     */
    public void setDeckForm(FormData form)
    {
        deckForm = form;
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
     * Adds an error for each required field of the card that has no value (or only an empty one).
     */
    public void performDefaultCardValidation()
    {
        List required = (List) requiredFields.get(formKey(cardId));
        for (int i = 0; required != null && i < required.size(); i++)
        {
            String value = getCardForm().getPropertyValue((String) required.get(i));
            if (value == null || value.trim().length() == 0)
            {
                addError((String) required.get(i), "A value is required.");
            }
        }
    }

    /**
     * Moves a wizard on to its next step in order (a "...SaveToFlash" card too); the last step, a
     * card that is no step, and any card of a deck stay.
     */
    public void performDefaultCardTransition()
    {
        int next = steps.indexOf(cardId) + 1;
        if (next > 0 && next < steps.size())
        {
            cardId = (String) steps.get(next);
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

    /**
     * The card must be one that the deck declares.
     */
    public void setCardId(String card)
    {
        if (!cardIds.contains(card))
        {
            throw new IllegalArgumentException("no card " + card + " in deck " + deckId);
        }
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
