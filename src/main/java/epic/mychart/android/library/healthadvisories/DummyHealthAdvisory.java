/*
 * Supplies the header rows that mark each group in the advisory list: four shared instances, each
 * with exactly one of the overdue, due, other or pending flags set, reached through static
 * accessors. Because it extends HealthAdvisory, a header can sit in the same List<HealthAdvisory>
 * as real advisories. A row can be told apart by checking its type and then which flag is true.
 */
package epic.mychart.android.library.healthadvisories;

/**
 * Dummy health advisories representing header rows for sub-lists within the list.
 */
public class DummyHealthAdvisory extends HealthAdvisory
{
    private boolean overdue;
    private boolean due;
    private boolean other;
    private boolean pending;

    /**
     * Private, so only the four static instances exist, and each passes true for a single flag.
     */
    private DummyHealthAdvisory(boolean overdue, boolean due, boolean other, boolean pending) {
        this.overdue = overdue;
        this.due = due;
        this.other = other;
        this.pending = pending;
    }

    private static final DummyHealthAdvisory OVERDUE_HEADER = new DummyHealthAdvisory(true, false, false, false);
    public static DummyHealthAdvisory overdueHeader()
    {
        return OVERDUE_HEADER;
    }

    private static final DummyHealthAdvisory DUE_HEADER = new DummyHealthAdvisory(false, true, false, false);
    public static DummyHealthAdvisory dueHeader()
    {
        return DUE_HEADER;
    }

    private static final DummyHealthAdvisory OTHER_HEADER = new DummyHealthAdvisory(false, false, true, false);
    public static DummyHealthAdvisory otherHeader() { return OTHER_HEADER; }

    private static final DummyHealthAdvisory PENDING_HEADER = new DummyHealthAdvisory(false, false, false, true);
    public static DummyHealthAdvisory pendingHeader() { return PENDING_HEADER; }

    public boolean isDue()
    {
        return due;
    }

    public boolean isOther()
    {
        return other;
    }

    public boolean isOverdue()
    {
        return overdue;
    }

    public boolean isPending() { return pending; }
}
