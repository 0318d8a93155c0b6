/*
 * Placeholder reading that always reports itself as editable and not abnormal, with a string value
 * holding its text, which is "-" when no text is given.
 */
package epic.mychart.android.library.trackmyhealth;

class DummyReading extends FlowsheetReading {

    private String text;


    public DummyReading(String text) {
        this.text = text;
    }

    public DummyReading() {
        this("-");
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isAbnormal() {
        return false;
    }

    @Override
    public FlowsheetRowValueType getValueType() {
        return FlowsheetRowValueType.STRING;
    }

    @Override
    public String getStringValue() {
        return text;
    }
}
