/*
 * Declares a final class with no fields, methods or state of its own.
 */
package epic.mychart.android.library.general;

public final class ReservedStubOne{}
