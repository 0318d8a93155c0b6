package epic.mychart.android.library.googlefit;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a class used to make request to add Google Fit readings to server.
 */
public final class ExternalReadingsRequest
{
	// keeps track of the reading records
	private final List<FlowsheetReading> readings = new ArrayList<>();
	/**
	 * Keyed by the numeric flowsheet data type; a type with no entry is formatted with 0.
	 */
	private final HashMap<Integer, Integer> valuesByType = new HashMap<>();
	private final String sourceTag;
	private final String externalLinkId;
	private final FlowsheetDataType dataType;
	private final boolean wifiOnly;
	private final boolean manualSync;
	private final boolean usesReadingType;
	private final String enabledRows;
	
	/**
	 * Creates a new ExternalReadingsRequest object used to make a request to add Google Fit readings to server.
	 *
	 * @param oldSourceTag The source tag sent in the strict metadata of each reading
	 * @param newExternalLinkId  The external link id of this user
	 * @param oldDataType The data type to indicate the type of the readings
	 * @param readings The reading records associated with this request
	 * @param valuesByType A map from data type to the integer used when formatting each reading's numeric value
	 * @param wifiOnly If Wi-Fi only option has enabled by the user
	 * @param enabledRows String contains the enabled rows
	 */
	//Uses the given data type for RowDataType and leaves each reading's DataType blank.
	public ExternalReadingsRequest(final String oldSourceTag, final String newExternalLinkId, 
								   final FlowsheetDataType oldDataType, 
								   final List<FlowsheetReading> readings,
								   final Map<Integer, Integer> valuesByType, boolean wifiOnly, 
								   final String enabledRows, boolean manualSync)
	{
		this.sourceTag = oldSourceTag;
		this.externalLinkId = newExternalLinkId;
		this.usesReadingType = false;
		this.dataType = oldDataType;
		// The list is copied, so later changes to the caller's list do not alter this request.
		this.readings.clear();
		this.readings.addAll(readings);
		this.valuesByType.clear();
		this.valuesByType.putAll(valuesByType);
		this.wifiOnly = wifiOnly;
		this.enabledRows = enabledRows;
		this.manualSync = manualSync;
	}
	
	/**
	 * Creates a new ExternalReadingsRequest object used to make a request to add Google Fit readings to server.
	 *
	 * @param oldSourceTag The source tag sent in the strict metadata of each reading
	 * @param newExternalLinkId  The external link id of this user
	 * @param readings The reading records associated with this request
	 * @param valuesByType A map from data type to the integer used when formatting each reading's numeric value
	 * @param wifiOnly If Wi-Fi only option has enabled by the user
	 * @param enabledRows String contains the enabled rows
	 */
	//Leaves RowDataType blank and sends each reading's own data type in DataType.
	public ExternalReadingsRequest(final String oldSourceTag, final String newExternalLinkId, 
								   final List<FlowsheetReading> readings, final Map<Integer, Integer> valuesByType, 
								   boolean wifiOnly, final String enabledRows, boolean manualSync)
	{
		this.sourceTag = oldSourceTag;
		this.externalLinkId = newExternalLinkId;
		// In this form dataType is fixed to UNKNOWN, and toXml reads each reading's own type
		// instead.
		this.usesReadingType = true;
		this.dataType = FlowsheetDataType.UNKNOWN;
		this.readings.clear();
		this.readings.addAll(readings);
		this.valuesByType.clear();
		this.valuesByType.putAll(valuesByType);
		this.wifiOnly = wifiOnly;
		this.enabledRows = enabledRows;
		this.manualSync = manualSync;
	}
	
	/**
	 * Creates a Xml string based on the readings for this request which will be used to make request to add readings to server
	 *
	 * @return Returns a Xml string representation of this request
	 * @throws IOException
	 */
	String toXml()
			throws IOException
	{
		// Without a source tag, a link id or at least one reading there is nothing to send, so an
		// empty string is returned rather than a partial document.
		if (StringUtils.isBlank(sourceTag) || StringUtils.isBlank(externalLinkId) || readings.isEmpty()) {
			return "";
		}
		
		StringBuilder xmlBuilder = new StringBuilder();
		// Elements are written in a fixed order after this root; the server's contract may depend
		// on that order, so keep new elements in sequence.
		xmlBuilder.append("<AddExternalReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		
		// Set external link
		xmlBuilder.append("<ExternalLinkID>");
		// Values are appended without XML escaping, so an id containing markup characters would
		// produce malformed XML.
		xmlBuilder.append(externalLinkId);
		xmlBuilder.append("</ExternalLinkID>");
		
		// Set row type
		String rowDataType = (usesReadingType) ? "" : Integer.toString(dataType.getValue());	//dataType is always UNKNOWN when using readingType, so set it blank.
		xmlBuilder.append("<RowDataType>");
		xmlBuilder.append(rowDataType);
		xmlBuilder.append("</RowDataType>");
		
		xmlBuilder.append("<Readings>");
		
		for (FlowsheetReading flowsheetReading : readings) {
			// Invalid readings are skipped silently; if every reading is invalid, the document is
			// still sent with an empty Readings element.
			if (!flowsheetReading.isValueValid()) {
				continue;
			}
			
			xmlBuilder.append("<NewFlowsheetReading>");
			{
				// RowId
				xmlBuilder.append("<RowID/>");
		
				// String Value (sent as an empty tag)
				xmlBuilder.append("<StringValue/>");
		
				// Numeric Value
				int numericValue = 0;
				// The lookup key follows the constructor used: each reading's own type when
				// usesReadingType is set, otherwise the single request type.
				if (usesReadingType) {
					if (valuesByType.containsKey(flowsheetReading.getDataType())) {
						numericValue = valuesByType.get(flowsheetReading.getDataType());
					}
				} else {
					if (valuesByType.containsKey(dataType.getValue())) {
						numericValue = valuesByType.get(dataType.getValue());
					}
				}
				xmlBuilder.append("<NumericValue>");
				xmlBuilder.append(flowsheetReading.formatValue(false, numericValue));
				xmlBuilder.append("</NumericValue>");
		
				// CustomListValue
				xmlBuilder.append("<CustomListValue/>");
		
				// InstantTaken
				xmlBuilder.append("<InstantTaken>");
				// Formatted with the SERVER date format so the server can parse the instant.
				xmlBuilder.append(DateUtil.formatDate(null, flowsheetReading.getInstantTaken(), DateUtil.DateFormatType.SERVER));
				xmlBuilder.append("</InstantTaken>");
		
				// OriginalInstantTaken
				xmlBuilder.append("<OriginalInstantTaken/>");
		
				// IsEdited
				xmlBuilder.append("<IsEdited>");
				xmlBuilder.append("false");
				xmlBuilder.append("</IsEdited>");
		
				// Line
				xmlBuilder.append("<Line i:nil=\"true\"></Line>");
		
				// Strict Metadata
				xmlBuilder.append("<StrictMetadata>");
				{
					// Source tag
					xmlBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
					// Strict metadata key 1 carries the source tag for every reading.
					xmlBuilder.append("<Key>1</Key>");
					xmlBuilder.append("<Value>");
					xmlBuilder.append(sourceTag);
					xmlBuilder.append("</Value>");
					xmlBuilder.append("</KeyValueOfstringstring>");
				}
				xmlBuilder.append("</StrictMetadata>");
		
				xmlBuilder.append("<LooseMetadata>");
				{
					// Reading source (String)
					xmlBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
					xmlBuilder.append("<Key>SourceName</Key><Value>");
					xmlBuilder.append("Google Fit");
					xmlBuilder.append("</Value>");
					xmlBuilder.append("</KeyValueOfstringstring>");
					
					// Network type
					xmlBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
					xmlBuilder.append("<Key>NetworkType</Key><Value>");
					xmlBuilder.append(wifiOnly ? "WiFi Only" : "WiFi and Cellular");
					xmlBuilder.append("</Value>");
					xmlBuilder.append("</KeyValueOfstringstring>");
					
					// enabled rows type
					xmlBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
					xmlBuilder.append("<Key>EnabledRows</Key><Value>");
					// Written as given; a null enabledRows would be written as the text "null".
					xmlBuilder.append(enabledRows);
					xmlBuilder.append("</Value>");
					xmlBuilder.append("</KeyValueOfstringstring>");

					// Original source for reading, if any
					if (!StringUtils.isBlank(flowsheetReading.getOriginalSource())) {
						xmlBuilder.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
						xmlBuilder.append("<Key>OriginalSource</Key><Value>");
						xmlBuilder.append(flowsheetReading.getOriginalSource());
						xmlBuilder.append("</Value>");
						xmlBuilder.append("</KeyValueOfstringstring>");
					}
				}
				xmlBuilder.append("</LooseMetadata>");
		
				// External constant (to indicate source)
				xmlBuilder.append("<ExternalSource>");
				xmlBuilder.append(FlowsheetReadingExternalSource.GOOGLE_FIT.getValue());
				xmlBuilder.append("</ExternalSource>");
		
				// Data type
				String dataTypeStr = (usesReadingType) ? Integer.toString(flowsheetReading.getDataType()) : "";	//If using reading types, send each reading's own type.
				xmlBuilder.append("<DataType>");
				xmlBuilder.append(dataTypeStr);
				xmlBuilder.append("</DataType>");
			}
			xmlBuilder.append("</NewFlowsheetReading>");
		}
		
		xmlBuilder.append("</Readings>");
			
		// Identify the device platform.
		xmlBuilder.append("<DevicePlatform>");
				// A fixed platform code sent with every request.
				xmlBuilder.append("4");
		xmlBuilder.append("</DevicePlatform>");
		
		xmlBuilder.append("<IsManualSync>");
		xmlBuilder.append(Boolean.toString(manualSync));
		xmlBuilder.append("</IsManualSync>");
			
		xmlBuilder.append("</AddExternalReadingsRequest>");
		
		return xmlBuilder.toString();
	}
}
