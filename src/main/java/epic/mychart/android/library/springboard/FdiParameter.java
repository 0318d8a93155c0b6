/*
 * Immutable holder of one typed, named value and a flag saying whether the value is already
 * encrypted.
 */
package epic.mychart.android.library.springboard;

/**
 * One context value passed to an extensible link: its type, name, value and whether the value is
 * already encrypted.
 */
public class FdiParameter {

    private final String type;
    private final String name;
    private final String value;
    /**
     * Set only at construction; nothing here encrypts or decrypts the value.
     */
    private final boolean encrypted;

    /**
     * Values built this way are marked as not encrypted.
     */
    public FdiParameter(String type, String name, String value) {
        this(type, name, value, false);
    }

    public FdiParameter(String type, String name, String value, boolean encrypted) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.encrypted = encrypted;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
