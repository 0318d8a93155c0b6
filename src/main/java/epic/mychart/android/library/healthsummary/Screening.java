/*
 * Gson model for a screening row. SerializedName maps the JSON keys onto the private fields, and
 * it maps the server's codes "1" to "5" onto the enum constants. The class has only getters, so
 * nothing in it changes a field after parsing.
 */
package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

/**
 * A screening the patient is asked to complete (TB or immunization history), with its status and
 * the web template that completes it.
 */
public class Screening extends HealthSummaryItem {

    public enum ScreeningType {
        @SerializedName("1")
        TB(1),
        @SerializedName("2")
        Immunizations(2);

        private final int value;

        ScreeningType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by numeric value: 2 gives Immunizations, and a value with no constant,
         * such as 3, gives null, which callers must check for.
         */
        public static ScreeningType getEnum(int value) {
            for (ScreeningType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * A status code outside these five leaves status null after parsing, because Gson maps an
     * unknown enum value to null.
     */
    public enum ScreeningStatus {
        @SerializedName("1")
        NotStarted,
        @SerializedName("2")
        DocumentationRequired,
        @SerializedName("3")
        DocumentationSubmitted,
        @SerializedName("4")
        FollowUpNeeded,
        @SerializedName("5")
        Completed
    }

    @SerializedName("Type")
    private ScreeningType type;

    @SerializedName("Status")
    private ScreeningStatus status;

    @SerializedName("Title")
    private String title;

    @SerializedName("Instructions")
    private String instructions;

    @SerializedName("Template")
    private String template;

    /**
     * A missing IsActionable key leaves this false.
     */
    @SerializedName("IsActionable")
    private boolean isActionable;

    public ScreeningType getType() {
        return type;
    }

    public ScreeningStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getTemplate() {
        return template;
    }

    public boolean isActionable() {
        return isActionable;
    }
}
