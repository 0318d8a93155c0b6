package epic.mychart.android.library.community;

public class CommunityUpdateResponse {
}
