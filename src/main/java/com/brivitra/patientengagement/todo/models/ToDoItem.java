package com.brivitra.patientengagement.todo.models;

/**
 * An entry shown in the to-do lists.
 */
public interface ToDoItem {
}
