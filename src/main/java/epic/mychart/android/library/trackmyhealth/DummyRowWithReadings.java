/*
 * Placeholder row that only stores the string it is constructed with and returns it.
 */
package epic.mychart.android.library.trackmyhealth;

final class DummyRowWithReadings extends FlowsheetRowWithReadings{
    private String value;

    DummyRowWithReadings(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
