package com.brivitra.patientengagement.todo.component;

/**
 * A patient whose to-do list this component can show.
 */
public interface IPEToDoPatient {
}
