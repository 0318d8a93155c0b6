package epic.mychart.android.library.prelogin.phonebook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.LoginPrefs;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.CustomAsyncTask;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Manages asynchronous retrieval of and caching of the phonebook (visible web servers), the rules
 * that describe which organization IDs correspond to which web servers, and the list of organization
 * identifiers that should be recognized as corresponding to this application.
 */
public final class PhonebookCache {

    /**
     * Listener interface for clients of the PhonebookCache
     */
    public interface Listener {
        /**
         * Called when the phonebook has been successfully loaded asynchronously.
         * @param webServers The list of web servers for the current environment.
         * @param fromCache Whether this list of servers was retrieved from the cache (true)
         *                  or was fetched from the original source (false).
         */
        void onPhonebookLoaded(ItemList<WebServer> webServers, boolean fromCache);

        /**
         * Called when loading the phonebook asynchronously fails.
         * @param serviceError Details about why the loading failed.
         */
        void onPhonebookLoadFailed(ServiceError serviceError);
    }

    /*---------------------*
     * Private constants
     *---------------------*/

    private static final String PHONEBOOK_CACHE_KEY = "PHONEBOOK_CACHE_KEY";
    /**
     * Stores the filename the cached phonebook belongs to, so a cache from a different environment
     * is never merged into.
     */
    private static final String PHONEBOOK_CACHE_DATE_UPDATED_KEY = "PHONEBOOK_CACHE_DATE_UPDATED_KEY";
    private static final String PHONEBOOK_CACHE_FILENAME_KEY = "PHONEBOOK_CACHE_FILENAME_KEY";
    /**
     * Timeout for the direct URL fetch, which is the fallback path when the phonebook web service
     * fails.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Org IDs are persisted under this key as one string joined with '^', oldest first.
     */
    private static final String LOGIN_ORGINFOSET_PREF_KEY = "KeyLoginOrganizationIdList";

    /*----------------------*
     * Private variables
     *----------------------*/

    private static final List<String> loginOrganizationIds = new ArrayList<>();
    /**
     * Guards loadLoginOrganizationIds so the stored list is only read once per process; a second
     * read would append duplicates.
     */
    private static boolean initialized = false;

    /**
     * Add the current organization ID to the the list of organization IDs that are known to
     * correspond to the application.
     */
    public static void updateLoginOrganizationList() {
        // Add this to our list if it's not already in the list, or move it to the end if it is
        // already in the list.
        String orgId = CustomStrings.getOrgId();
        // Removing before adding keeps each org ID once and moves it to the end, so the last entry
        // is always the most recently used one. getMatchingOrgId relies on this order.
        loginOrganizationIds.remove(orgId);
        loginOrganizationIds.add(orgId);
        // The whole list is rewritten each time; an org ID that itself contains '^' would split
        // into two entries on the next load.
        PreferenceStore.putString(LOGIN_ORGINFOSET_PREF_KEY,
                TextUtils.join("^", loginOrganizationIds));
    }

    /**
     * Clears the date updated value and the cached phonebook when the filename changes
     * and sets the new file name so we will return up to date information from the
     * Phonebook Load
     */
    private static void setCacheFileName(String newFileName) {

        // The date and the cached XML both belong to the old file, so both go. An empty date then
        // makes the next request fetch everything from scratch.
        PreferenceStore.deleteKey(PHONEBOOK_CACHE_DATE_UPDATED_KEY);
        PreferenceStore.deleteKey(PHONEBOOK_CACHE_KEY);
        // Written last so that the cache is only marked as belonging to the new file once the old
        // data is gone.
        PreferenceStore.putString(PHONEBOOK_CACHE_FILENAME_KEY, newFileName);
    }

    /**
     * Parses the given string as an XML document.
     * @param xml The XML string to parse.
     * @return The DOM document representation of the XML.
     * @throws IOException if the string input can't be read.
     * @throws SAXException if the XML is malformed.
     * @throws ParserConfigurationException if the XML can't be parsed.
     */
    private static Document parseDocument(String xml)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        return docBuilder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses the XML and returns a map where each key is a web server's org id, and
     * each value is the XML node that represents the web server.
     * @param xml The string xml for the full list of web servers.
     * @throws IOException if the string input could not be read.
     * @throws SAXException if the XML could not be parsed.
     * @throws ParserConfigurationException if a DocumentBuilder can not be created with the parsers current configuration.
     */
    private static Map<String, Node> mapWebServersByOrgId(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        Document document = parseDocument(xml);
        NodeList webServerNodes = document.getElementsByTagName("WebServer");

        Map<String, Node> orgIdToWebServerNodeMap = new HashMap<>();
        for (int i = 0; i < webServerNodes.getLength(); i++) {
            Element node = (Element) webServerNodes.item(i);
            // Assumes every WebServer has an orgID child with a text node; a missing one throws a
            // NullPointerException, which the callers' IOException/SAX catch does not handle.
            Node orgIdNode = node.getElementsByTagName("orgID").item(0).getFirstChild();
            String orgId = orgIdNode.getNodeValue();
            // A later WebServer with the same org ID replaces an earlier one, so the map holds at
            // most one node per org ID.
            orgIdToWebServerNodeMap.put(orgId, node.cloneNode(true));
        }

        return orgIdToWebServerNodeMap;
    }

    /**
     * Retrieves the list of currently visible web servers.
     */
    public static ItemList<WebServer> getWebServers() {
        // Only ever reads the cache and never fetches; an empty cache gives whatever the parser
        // returns for "".
        return readWebServersFromCache();
    }

    /**
     * Retrieves the web servers from the cached phonebook response.
     */
    private static ItemList<WebServer> readWebServersFromCache() {
        // Get the web servers from the cache.
        String xmlRes = PreferenceStore.getString(PHONEBOOK_CACHE_KEY, "");

        // Convert the XML to a list of web servers.
        return ResponseParser.parseCustomObjectList(xmlRes, "WebServer", WebServer.class);
    }

    private static WebService<PhonebookResponse> createWebService(String uri) {
        WebService<PhonebookResponse> phonebookWebService = new WebService<>(true);
        phonebookWebService.setUrl(uri);
        phonebookWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        phonebookWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
        phonebookWebService.setResponseProcessor(new MyChartJsonResponseProcessor<>(PhonebookResponse.class));
        return phonebookWebService;
    }

    /**
     * Asynchronous method to load the list of currently visible web servers.
     * @param applicationContext The application context within which the PhonebookCache is being used.
     * @param listener A listener to call when the phonebook has been loaded successfully or not.
     */
    public static void loadPhonebook(Context applicationContext,
                                     final Listener listener) {
        WebServer brandedInstance = WebServer.getBrandedWebServer(applicationContext);
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Query the custom server when one is configured as the phonebook
        if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            // A custom phonebook server always wins, even when a branded instance is configured;
            // the branded instance is passed along so it can be appended to the result.
            loadPhonebookFromUrl(PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl), listener, brandedInstance);
        } else if (brandedInstance != null) {
            // If our template is set up for a single existing server, just use it and not the phonebook
            final ItemList<WebServer> singleServer = new ItemList<>(1);
            // The listener gets a one-item list with fromCache false and no network call is made.
            singleServer.getItems().add(brandedInstance);
            LoginPrefs.addWebServerOrgId(brandedInstance.getOrgId());
            listener.onPhonebookLoaded(singleServer, false /* fromCache */);
        } else if (appAPI == null || appAPI.isSessionExpired()) {
            // With no application API or an expired session, the phonebook URL comes from the
            // stored default preference instead of the fixed production URL.
            fetchDefaultPhonebook(listener);
        } else {
            fetchPhonebook("https://phonebook.example/web/Phonebook/GetPhonebook", "https://phonebook.example/orginfo.xml", "orginfo.xml", listener);
        }
    }

    private static void fetchPhonebook(String uriString, final String nextURL, final String filename, final Listener listener) {
        // Check that the cached phonebook is for the correct environment.
        if (!PreferenceStore.getString(PHONEBOOK_CACHE_FILENAME_KEY, "").equals(filename)) {
            setCacheFileName(filename);
        }

        String dateUpdated = PreferenceStore.getString(PHONEBOOK_CACHE_DATE_UPDATED_KEY, "");
        final Uri.Builder uriBuilder = new Uri.Builder();
        // The service URL is set as an encoded path, so the scheme and host stay in the path text
        // and the query parameters are appended after it.
        uriBuilder.encodedPath(uriString);
        // Sends the date of the last update so the server can reply with only what changed, or say
        // the cache is up to date. An empty date asks for the full phonebook.
        uriBuilder.appendQueryParameter("date", dateUpdated);
        uriBuilder.appendQueryParameter("filename", filename);

        WebService<PhonebookResponse> phonebookWebService = createWebService(uriBuilder.build().toString());
        // On success the response is merged into the cache; nextURL is kept as the fallback if
        // storing fails.
        phonebookWebService.setCompleteListener((OnWebServiceCompleteListener<PhonebookResponse>) webServerListResponse -> handleLoadResponse(nextURL, listener, webServerListResponse));
        // Any web service failure falls back to loading the raw orginfo file from nextURL.
        phonebookWebService.setErrorListener(e -> handleWebServiceFailure(nextURL, listener, e));
        phonebookWebService.run();
    }

    private static void fetchDefaultPhonebook(final Listener listener) {
        String urlStr = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyPhoneBook);
        // Takes the text after the last '/'. For ".../orginfo-qa.xml" this gives "orginfo-qa.xml".
        // A URL with no '/' gives the whole string.
        String endQueryString = urlStr.substring(urlStr.lastIndexOf('/') + 1);
        if (endQueryString.equals("orginfo.xml")) {
            // Known file names go through the caching service with the preference URL as the
            // fallback; any other name is loaded directly with no cache update.
            fetchPhonebook("https://phonebook.example/web/Phonebook/GetPhonebook", urlStr, endQueryString, listener);
        } else if (endQueryString.equals("orginfo-dev.xml") || endQueryString.equals("orginfo-qa.xml")) {
            fetchPhonebook("https://phonebook-qa.example/PhonebookCache/Phonebook/GetPhonebook", urlStr, endQueryString, listener);
        } else {
            loadPhonebookFromUrl(urlStr, listener, null);
        }
    }

    private static void loadPhonebookFromUrl(String urlStr, final Listener listener, final WebServer brandedInstance) {
        // Load the phonebook directly from the given URL
        CustomAsyncTask<String> phonebookTask = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    // On a network error a previously cached phonebook is reported as loaded from
                    // cache; it fails only when the cache has no items.
                    ItemList<WebServer> cachedResult = readWebServersFromCache();
                    if (cachedResult.hasItems()) {
                        listener.onPhonebookLoaded(cachedResult, true /*fromCache*/);
                    } else {
                        listener.onPhonebookLoadFailed(error);
                    }
                }
            }

            @Override
            public void onSuccess(String resultText) {
                // Convert the web results to a list of web servers.
                final ItemList<WebServer> webServers = ResponseParser.parseCustomObjectList(resultText, "WebServer", WebServer.class);

                if (listener != null) {
                    // The login page setting is applied only when there is a listener to report
                    // to.
                    parseLoginPageSetting(webServers.getAdditionalResponses());
                    try {
                        // The branded instance is appended only when the new login page is in use;
                        // any exception here is swallowed so the list is still delivered.
                        if (brandedInstance != null && MyChartManager.getMyChartManager() != null && MyChartManager.getMyChartManager().shouldUseNewLogin()) {
                            webServers.getItems().add(brandedInstance);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    listener.onPhonebookLoaded(webServers, false);
                }
            }
        });
        // The callbacks above run when this request completes or fails.
        phonebookTask.getUrlWithTimeout(urlStr, TIMEOUT_MILLIS);
    }

    private static void parseLoginPageSetting(Map<String, String> additionalResponses) {
        // Extract new login setting when it comes from Phonebook
        if (additionalResponses.containsKey("UseNewLoginPage")) {
            try {
                // parseBoolean never throws; anything but a case-insensitive "true" (including
                // null) gives false.
                boolean useNewLoginPage = Boolean.parseBoolean(additionalResponses.get("UseNewLoginPage"));
                if (MyChartManager.getMyChartManager() != null) {
                    MyChartManager.getMyChartManager().setShouldUseNewLogin(useNewLoginPage);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads into memory the set of OrgIDs that map to a specific web server.
     */
    public static void loadLoginOrganizationIds() {
        // Don't do this more than once.
        if (!initialized) {
            // Pull all of the stored org ids from the stored string, separated by ^
            String orgIds = PreferenceStore.getString(LOGIN_ORGINFOSET_PREF_KEY, "");
            if (!StringUtils.isBlank(orgIds)) {
                // The split takes a regex, so '^' must be escaped. Blank pieces, such as those
                // produced by "a^^b", are skipped.
                for (String id : orgIds.split("\\^")) {
                    // Make sure there aren't any blanks just to be safe.
                    if (!StringUtils.isBlank(id)) {
                        loginOrganizationIds.add(id);
                    }
                }
            }
            initialized = true;
        }
    }

    private static void handleLoadResponse(final String nextURL, final Listener listener, PhonebookResponse phonebookResponse) {
        // Check if there is a UseNewLoginPage value to set
        if (phonebookResponse.getAdditionalResponses() != null) {
            // The login setting is applied before the cache is touched, so it still takes effect
            // if storing the response fails.
            parseLoginPageSetting(phonebookResponse.getAdditionalResponses());
        }

        // Try to append this new response to our pre-existing cache.
        try {
            storeResponse(phonebookResponse);
        } catch (IOException | ParserConfigurationException | SAXException |
                TransformerException e) {
            // If the response cannot be merged, the raw file is loaded instead, and this listener
            // is answered from that path only.
            loadPhonebookFromUrl(nextURL, listener, null);
            return;
        }

        // Return the current cached list of visible web servers.
        listener.onPhonebookLoaded(readWebServersFromCache(), true);
    }

    private static void handleWebServiceFailure(final String nextURL, final Listener listener, WebServiceFailedException e) {
        // If we fail when getting orginfo data from the phonebook webservice, fall back to loading it from the URL directly
        loadPhonebookFromUrl(nextURL, listener, null);
    }

    /**
     * Returns the org id that maps to the most recently used web server for the given org id.
     * @param orgId The organization ID for the web server to search for.
     * @return An organization ID associated with the web server that matched the given one, if
     * both exist. Returns an empty string if no web server with the given organization ID was
     * found.
     */
    public static String getMatchingOrgId(String orgId) {
        // The trailing hyphen matches suffixed variants like "ABC-2" for "ABC" while excluding
        // "ABCD".
        String baseOrgId = orgId + "-";

        // Walks from newest to oldest so that the most recently used match wins.
        for (int i = loginOrganizationIds.size() - 1; i >= 0; i--) {
            // We'll look for the first org id that matches the one we're working with.
            String storedOrgId = loginOrganizationIds.get(i);
            if (storedOrgId.equals(orgId) || storedOrgId.startsWith(baseOrgId)) {
                return storedOrgId;
            }
        }

        // No matching org id was found.
        return "";
    }

    /**
     * Merges the web servers in the response into the cached web servers, replacing any cached
     * web server that has the same org ID.
     * @param currentWebServerXml The string xml representing the currently cached list of web servers.
     * @param newWebServerXml The string xml representing the list of web servers received from this web service call.
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private static void mergeWebServers(String currentWebServerXml, String newWebServerXml)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        // Parse the cached web servers.
        Document doc = parseDocument(currentWebServerXml);

        // Get the list of the web server nodes from the document.
        NodeList webServerNodes = doc.getElementsByTagName("WebServer");

        // Parse the list of web servers out of the response and store them in a map.
        Map<String, Node> receivedWebServers = mapWebServersByOrgId(newWebServerXml);

        // Remove web servers that currently exist in the cache so we don't have any duplicates.
        for (int i = webServerNodes.getLength() - 1; i >= 0; i--) {
            Element node = (Element) webServerNodes.item(i);
            Node orgIdNode = node.getElementsByTagName("orgID").item(0).getFirstChild();
            String orgId = orgIdNode.getNodeValue();

            if (receivedWebServers.containsKey(orgId)) {
                // Cached nodes with a received org ID are dropped and re-added from the response,
                // so updated servers replace old ones instead of being duplicated.
                node.getParentNode().removeChild(node);
            }
        }

        Node root = doc.getDocumentElement();

        // Add the new web servers to the root node before writing the xml out.
        for (Map.Entry<String, Node> entry : receivedWebServers.entrySet()) {
            // We need to adopt these new nodes so that this document can properly import them.
            root.appendChild(doc.importNode(entry.getValue(), true));
        }

        // Turn the root node into xml and write it out.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration the stored XML has the same shape as a full phonebook response,
        // so the later parse and merge see the same form.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        DOMSource domSource = new DOMSource(root);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(domSource, result);
        PreferenceStore.putString(PHONEBOOK_CACHE_KEY, result.getWriter().toString());
    }

    /**
     * Stores the receieved response in our cache.
     * @param response The api response received from an asynchronous phonebook call.
     * @throws IOException Thrown if the string input cannot be read.
     * @throws SAXException Thrown if the xml in the response cannot be parsed.
     * @throws ParserConfigurationException
     */
    private static void storeResponse(PhonebookResponse response) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        // When the server reports the cache is current, neither the date nor the XML changes.
        if (response.isUpToDate()) {
            // Ignore this; our data is already up-to-date!
            return;
        }

        if (response.isFullPhonebook()) {
            // Replace the cached data with the new data.
            PreferenceStore.putString(PHONEBOOK_CACHE_KEY, response.getXml());
        } else {
            // A delta is merged into the existing cache. If the cache is empty, the parse of ""
            // throws and the caller falls back to the direct URL.
            String currentWebServerXml = PreferenceStore.getString(PHONEBOOK_CACHE_KEY, "");
            mergeWebServers(currentWebServerXml, response.getXml());
        }
        // The date is saved only once the XML is stored; if the merge throws, the old date stays
        // and the next request asks again for what was not stored.
        PreferenceStore.putString(PHONEBOOK_CACHE_DATE_UPDATED_KEY, response.getDateUpdated());
    }

    /**
     * Clears the cached phonebook and its date updated value, so the next load fetches the full
     * phonebook.
     */
    public static void clear() {
        PreferenceStore.deleteKey(PHONEBOOK_CACHE_DATE_UPDATED_KEY);
        PreferenceStore.deleteKey(PHONEBOOK_CACHE_KEY);
    }
}
