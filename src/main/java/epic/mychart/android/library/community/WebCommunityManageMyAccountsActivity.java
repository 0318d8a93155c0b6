package epic.mychart.android.library.community;

public class WebCommunityManageMyAccountsActivity {
}
