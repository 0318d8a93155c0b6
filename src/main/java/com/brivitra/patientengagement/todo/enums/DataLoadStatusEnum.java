/*
 * Four states of a data load, with no fields or behaviour, compared directly by the callers.
 */
package com.brivitra.patientengagement.todo.enums;

/**
 * Where a screen's data load stands.
 */
public enum DataLoadStatusEnum {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    ERROR
}
