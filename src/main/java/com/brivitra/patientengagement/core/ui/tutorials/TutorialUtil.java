/*
 * Declares an empty, final class with no members in the tutorials package.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

public final class TutorialUtil {
}
