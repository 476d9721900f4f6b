// Stands in for the host's API: asks the host to show a deck (or card) by its id.
package com.valtarex.dsview.external.nmmapi.redirection;

public class DeckRedirection
{
    private final String deckId;

    public DeckRedirection(String deckId)
    {
        this.deckId = deckId;
    }

    public String getDeckId()
    {
        return deckId;
    }
}
