/*
 * Orders categories by name ignoring case and falls back to an exact id comparison on a tie. Null
 * names and ids count as empty strings, so they sort first.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;

import java.util.Comparator;

/**
 * Orders categories by name, ignoring case, and then by id, so categories with the same name stay
 * apart.
 */
public class CategoryComparator implements Comparator<Category> {
    @Override
    public int compare(Category first, Category second) {
        String firstName = first.getName() == null ? "" : first.getName();
        String secondName = second.getName() == null ? "" : second.getName();
        // For example, "dental" against "Dental" gives 0 here, so the ids decide; ids "12" and "7"
        // put "12" first, because strings compare '1' with '7'.
        int result = firstName.compareToIgnoreCase(secondName);
        if (result != 0) {
            return result;
        }
        String firstId = first.getId() == null ? "" : first.getId();
        String secondId = second.getId() == null ? "" : second.getId();
        // The result is 0 only when both the name, ignoring case, and the id match.
        return firstId.compareTo(secondId);
    }
}
