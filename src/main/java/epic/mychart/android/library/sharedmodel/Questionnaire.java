package epic.mychart.android.library.sharedmodel;

public class Questionnaire {
}
