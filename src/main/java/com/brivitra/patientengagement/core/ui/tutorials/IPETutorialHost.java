/*
 * Lets the tutorial controller ask whether a tutorial may show, tell the host whether one is
 * active, report closing, and fill placeholders in tutorial text.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import java.util.HashMap;

/**
 * The screen that shows tutorials from the {@link PETutorialController}.
 */
public interface IPETutorialHost {

    void setHasActiveTutorial(boolean hasActiveTutorial);

    boolean isTutorialSuppressed(String tutorialId);

    boolean isHostAvailable();

    void onTutorialClosed(String tutorialId);

    /**
     * The values put in place of the placeholders in the tutorial text, by placeholder.
     */
    HashMap<String, CharSequence> getReplacements();
}
