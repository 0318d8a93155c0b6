/*
 * Ranks how well a menu item matched a search, from 1, where the item's text starts with the
 * search, to 7, no match. A lower getValue means a better match, and each kind of match in the
 * item outranks the same kind in a synonym.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

/**
 * How well a menu item matched a search, best first.
 */
public enum SearchRating {
    START_OF_ITEM(1),
    START_OF_SYNONYM(2),
    WORD_IN_ITEM(3),
    WORD_IN_SYNONYM(4),
    TEXT_IN_ITEM(5),
    TEXT_IN_SYNONYM(6),
    NO_MATCH(7);

    private final int _value;

    SearchRating(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
