/*
 * Holds the title and sort priority shared by springboard items and moves them through a Parcel.
 * Subclasses pair writeToParcel with the Parcel constructor.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;

/**
 * Base springboard item
 */
public abstract class AbstractSpringboardItem implements SpringboardItem {
    private String title;
    private int priority;

    public AbstractSpringboardItem(String title, int priority) {
        this.title = title;
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(priority);
    }

    /**
     * Reads the string first and then the int, the same order writeToParcel writes them; changing
     * the order on only one side would misread the parcel.
     */
    protected AbstractSpringboardItem(Parcel in) {
        title = in.readString();
        priority = in.readInt();
    }
}
