/*
 * Declares the web request that updates people's personal preferences, a two-method result
 * callback, and a static helper that runs the request. update builds a UserContext from the
 * current server and user, fetches the service from PersonalizeServiceProvider, attaches
 * completion and error listeners, and then runs it. Every path through update ends in exactly one
 * call to onSuccess or onFailure.
 */
package epic.mychart.android.library.personalize;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.List;

public interface PersonalizeWebService
{
    interface UpdateCallback
    {
        void onSuccess();
        void onFailure();
    }
    
    // The service used to update the personal preferences of the given people
    @WebRequest
    IWebService<PersonalizeUpdateResponse> requestUpdate(@Context UserContext context, List<EditablePerson> items);
    
    class PersonalizeUpdater
    {
        public static void update(List<EditablePerson> saveItems, final UpdateCallback callback)
        {
            // When no user context can be built, the failure is reported immediately and no
            // request is made.
            UserContext userContext = ContextProvider.getInstance().createUserContext(ServiceLocator.getServer(), ServiceLocator.getUser());
            if (userContext == null)
            {
                callback.onFailure();
                return;
            }

            IWebService<PersonalizeUpdateResponse> service = PersonalizeServiceProvider.getService().requestUpdate(userContext, saveItems);

            // The listeners are attached before run so that no outcome is missed.
            service.setCompleteListener(new OnWebServiceCompleteListener()
            {
                @Override
                public void onWebServiceComplete(Object result)
                {
                    PersonalizeUpdateResponse response = (PersonalizeUpdateResponse) result;

                    // A null response or an unsuccessful one both count as failure. Only
                    // isSuccessful leads to onSuccess.
                    if (response == null)
                    {
                        callback.onFailure();
                        return;
                    }

                    if (response.isSuccessful())
                    {
                        callback.onSuccess();
                    }
                    else
                    {
                        callback.onFailure();
                    }
                }
            });

            // Transport errors reach the same onFailure as a rejected update, so callers cannot
            // tell the two apart.
            service.setErrorListener(new OnWebServiceErrorListener()
            {
                @Override
                public void onWebServiceError(WebServiceFailedException ex)
                {
                    callback.onFailure();
                }
            });

            service.run();
        }
    }
}
