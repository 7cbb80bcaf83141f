package com.belrazo.cards.Util;

/**
 * Stand-in for the card library's definitions: the kinds of button a card can carry. The
 * stand-in renderer draws no buttons, so no kind is listed.
 */
public final class CardsDef {
    private CardsDef() {
    }

    public enum ButtonType {
    }
}
