package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * An object that is read from XML and can be passed in a Parcel.
 */
public interface IParcelable extends XmlParsable, Parcelable {
}
