package epic.mychart.android.library.community;

public enum CommunityUpdateStatus {
}
