/*
 * Stores values in one process-wide map keyed by name plus patient identifier, so the same name
 * kept for two patients stays apart. Both access methods synchronize on the class.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps to-do data that screens hand to each other, per patient.
 */
public final class ToDoDataHolder {

    private static final Map<String, Object> DATA = new HashMap<>();

    private ToDoDataHolder() {
    }

    private static String key(String key, String patientIdentifier) {
        // For example, key "tasks" with patient "42" gives "tasks#42", and a null patient gives
        // "tasks#null".
        return key + "#" + patientIdentifier;
    }

    public static synchronized void putData(String key, Object value, String patientIdentifier) {
        DATA.put(key(key, patientIdentifier), value);
    }

    public static synchronized Object getData(String key, String patientIdentifier) {
        return DATA.get(key(key, patientIdentifier));
    }
}
