/*
 * Keeps the enabled content-source flags in a shared singleton and answers whether an education
 * type is among them. Until setContentSourceFlags runs, the list is empty and every type reads as
 * disabled. Both methods lock the instance, so the flags can be replaced while other threads check
 * them.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.ArrayList;
import java.util.List;

public class InlineEducationContextProvider {
    public enum InlineEducationType {
        LAB_RESULTS(1, "LRR"),
        MEDICATIONS(2, "ERX"),
        ALLERGIES(3, "ELG"),
        IMMUNIZATIONS(4, "LIM"),
        PROCEDURES(5, "EAP"),
        DIAGNOSES(6, "EDG"),
        /**
         * The keyword types reuse the INI of their plain counterparts but keep their own values, 7
         * and 8.
         */
        KEYWORD_LAB_RESULTS(7, "LRR"),
        KEYWORD_DIAGNOSES(8, "EDG");

        private final int mValue;
        private final String mINI;

        InlineEducationType(int value, String ini) {
            mValue = value;
            mINI = ini;
        }

        public int getValue() {
            return mValue;
        }

        public String getINI() {
            return mINI;
        }
    }

    private static final InlineEducationContextProvider sInstance = new InlineEducationContextProvider();

    private final List<String> mContentSourceFlags = new ArrayList<>();

    public static InlineEducationContextProvider getInstance() {
        return sInstance;
    }

    /**
     * Only checks for nulls, so any non-null type and patient counts as supported.
     */
    public static boolean isEducationTypeSupported(InlineEducationType type, IPEPatient patient) {
        return type != null && patient != null;
    }

    /**
     * Replaces the flags rather than adding to them; a null list leaves them empty.
     */
    public synchronized void setContentSourceFlags(List<String> contentSourceFlags) {
        mContentSourceFlags.clear();
        if (contentSourceFlags != null) {
            mContentSourceFlags.addAll(contentSourceFlags);
        }
    }

    public synchronized boolean isEducationEnabled(InlineEducationType type) {
        if (type == null) {
            return false;
        }
        for (String flag : mContentSourceFlags) {
            if (flag == null) {
                continue;
            }
            String trimmed = flag.trim();
            // After trimming, a flag matches by enum name in any case or by the exact number: "
            // medications " or "2" each enable MEDICATIONS.
            if (trimmed.equalsIgnoreCase(type.name()) || trimmed.equals(String.valueOf(type.getValue()))) {
                return true;
            }
        }
        return false;
    }
}
