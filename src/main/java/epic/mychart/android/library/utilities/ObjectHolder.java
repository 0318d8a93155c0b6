package epic.mychart.android.library.utilities;

/**
 * This class provides a holder for an object.
 */

public class ObjectHolder {

    /**
     * The value is untyped and may be null; callers cast it on read.
     */
    private Object value;

    public ObjectHolder(Object value) {
        setValue(value);
    }
    public Object getValue(){
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
