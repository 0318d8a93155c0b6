/*
 * Checks that XmlUtil.parseCustomObjectList finds Flowsheet elements inside their Flowsheets
 * container and keeps the root's own leaf tags as list properties.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.utilities.XmlUtil;

@RunWith(RobolectricTestRunner.class)
public class FlowsheetListParserTest {

    @Test
    public void flowsheetsInsideTheirContainerAreReadBesideTheReplysStatus() {
        String response = "<GetFlowsheetsResponse><Status>SUCCESS</Status><Flowsheets>"
                + "<Flowsheet><Name>Weight Tracking</Name><Status>1</Status><EpisodeID>FS1</EpisodeID>"
                + "<Rows><FlowsheetRow><ID>R1</ID><Name>Weight</Name><DataType>32001</DataType></FlowsheetRow></Rows></Flowsheet>"
                + "<Flowsheet><Name>Blood Sugar</Name><Status>0</Status><EpisodeID>FS2</EpisodeID></Flowsheet>"
                + "</Flowsheets></GetFlowsheetsResponse>";

        ItemList<Flowsheet> flowsheets = XmlUtil.parseCustomObjectList(response, "Flowsheet", Flowsheet.class);

        // Status appears both at the root and inside each Flowsheet; the property is expected to
        // hold the root's SUCCESS, not a flowsheet's 1 or 0.
        assertEquals("SUCCESS", flowsheets.getProperties().get("Status"));
        assertEquals(2, flowsheets.getItems().size());
        assertEquals("FS1", flowsheets.getItems().get(0).getEpisodeId());
        // The FlowsheetRow nested under Rows belongs to the first flowsheet and is not listed as
        // an item of its own, as the count of two shows.
        assertEquals(1, flowsheets.getItems().get(0).getRows().size());
        // Status 0 is expected to map to INACTIVE.
        assertEquals(FlowsheetStatus.INACTIVE, flowsheets.getItems().get(1).getStatus());
    }
}
