/*
 * Hands out one shared personalize web service, created on the first call to getService and reused
 * afterwards. Its update call builds a request that carries the whole list of edited people and is
 * typed to parse a PersonalizeUpdateResponse.
 */
package epic.mychart.android.library.personalize;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import java.util.List;

public class PersonalizeServiceProvider {

    private static PersonalizeWebService instance;

    public static PersonalizeWebService getService() {
        if (instance == null) {
            instance = new DefaultPersonalizeWebService();
        }
        return instance;
    }

    private static class DefaultPersonalizeWebService implements PersonalizeWebService {
        @Override
        public IWebService<PersonalizeUpdateResponse> requestUpdate(UserContext context, List<EditablePerson> items) {
            WebService<PersonalizeUpdateResponse> service = WebServiceRequestFactory.createService(context, "2019", "personalize/update", PersonalizeUpdateResponse.class);
            service.addParameter("Items", items);
            return service;
        }
    }
}
