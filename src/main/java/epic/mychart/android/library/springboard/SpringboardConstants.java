/*
 * Has no members, and being final it cannot be subclassed.
 */
package epic.mychart.android.library.springboard;

public final class SpringboardConstants {}
