/*
 * Each default method calls the next in a ring, from matches to isSameType to isSameGroup and back
 * to matches, so overriding any one of them gives all three the same answer.
 */
package com.brivitra.patientengagement.todo.models;

/**
 * An entry of the to-do lists that can be grouped with the entries beside it. Implementations
 * answer one of the three questions; the others follow from it.
 */
public interface Groupable extends ToDoItem {

    default boolean matches(Groupable other) {
        return isSameType(other);
    }

    default boolean isSameType(Groupable other) {
        return isSameGroup(other);
    }

    default boolean isSameGroup(Groupable other) {
        return matches(other);
    }
}
