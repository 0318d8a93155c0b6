/*
 * Row view model wrapping a LocalizedText whose string is resolved again with the given Context
 * each time getText is called.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.customobjects.LocalizedText;

public class ResourceTextViewModel implements ListItemViewModel {

    @NonNull
    private LocalizedText content;

    public ResourceTextViewModel(@NonNull LocalizedText content){
        this.content = content;
    }

    public String getText(@NonNull Context context){
        return content.getString(context);
    }
}
