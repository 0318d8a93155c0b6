package epic.mychart.android.library.general;
public class CustomStrings { public enum StringType {} }
