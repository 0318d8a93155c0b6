package epic.mychart.android.library.utilities;

public class CustomAsyncTask<T> {
    public enum Namespace {
        MyChart_2010_Service(""),
        MyChart_2011_Service("_2011"),
        MyChart_2012_Service("_2012"),
        MyChart_2013_Service("_2013"),
        MyChart_2014_Service("_2014"),
        MyChart_2015_Service("_2015"),
        MyChart_2016_Service("_2016"),
        MyChart_2017_Service("_2017"),
        MyChart_2018_Service("_2018"),
        MyChart_2019_Service("_2019"),
        MyChart_2020_Service("_2020"),
        MyChart_2021_Service("_2021");

        private final String mSuffix;

        Namespace(String suffix) {
            mSuffix = suffix;
        }

        public String get() {
            return mSuffix;
        }
    }
    public CustomAsyncTask(ResponseCallback<T> callback) {}
    public CustomAsyncTask(android.content.Context c, ResponseCallback<T> callback) {}
    public CustomAsyncTask(android.content.Context c, String s, ResponseCallback<T> callback) {}
}
