/*
 * Builds the display pieces of a test result's detail screen: specimen summary text, styled name
 * and value text for each component, a spoken accessibility description for each component, and
 * the ordered list of detail sections. getDetailSections creates each candidate section and keeps
 * only those whose isAvailable() is true, using addSectionIfVisible. It also counts the content
 * sections it keeps, so that NoInformationSection can decide whether to show itself. The specimen
 * and component helpers are independent of each other and keep no state. They choose string
 * resources and text styles from which fields are present and whether the component is flagged.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailActionSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailAddendaSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailCommentSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailComponentsSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailNarrativeSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSingleComponentSection;
import epic.mychart.android.library.testresults.detailsections.TestResultImagesSection;
import epic.mychart.android.library.testresults.detailsections.ImpressionSection;
import epic.mychart.android.library.testresults.detailsections.MoreDataSection;
import epic.mychart.android.library.testresults.detailsections.ActionsSection;
import epic.mychart.android.library.testresults.detailsections.NarrativeSection;
import epic.mychart.android.library.testresults.detailsections.NoInformationSection;
import epic.mychart.android.library.testresults.detailsections.NoteSection;
import epic.mychart.android.library.testresults.detailsections.StatusSection;
import epic.mychart.android.library.testresults.detailsections.TranscriptionsSection;
import epic.mychart.android.library.testresults.detailsections.MoreInfoSection;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and no fields, so calls never affect one another.
 */
public final class TestResultFormatter {

    /**
     * Adds a section to the sections list if it should be visible
     * @param section The section to add
     * @param sections A List of TestResultDetailSections
     * @return 1 if the section was added, otherwise 0
     */
    private static int addSectionIfVisible(TestResultDetailSection section, List<TestResultDetailSection> sections) {
        // The 1-or-0 result lets getDetailSections sum calls into a count of content sections
        // kept, without checking the list size before and after each call.
        if (section.isAvailable()) {
            sections.add(section);
            return 1;
        }
        return 0;
    }

    /**
     * Returns a string value containing all the specimens
     * @param context The context used to read strings
     * @param testResult The details of the test result to pull the specimen info from
     * @return A String containing the text specimen information on this detail
     */
    public static String getSpecimensText(Context context, TestResultDetail testResult) {
        // Holds only the specimen descriptions that are not null or empty, so a specimen with no
        // date, source or type adds no blank line.
        List<String> list = new ArrayList<>();

        // A null result or a null specimen collection returns null, while specimens that all lack
        // text return an empty string from the join below.
        if(testResult != null && testResult.getSpecimens() != null) {
            for(TestSpecimen specimen : testResult.getSpecimens().getItems()) {
                String text = getSpecimenDescription(context, specimen);
                if (!StringUtil.isNullOrEmpty(text)) {
                    list.add(text);
                }
            }
            // Each kept description goes on its own line; for example, two specimens where only
            // the first has a date give one line, with no trailing newline.
            return TextUtils.join("\n", list);
        }
        return null;
    }

    /**
     * Returns a string describing the specimen and its attributes
     * @param specimen The specimen to describe
     * @return returns a String description of the specimen attributes
     */
    private static String getSpecimenDescription(Context context, TestSpecimen specimen) {
        // No collection instant means an empty date, which hasDate below treats the same as a date
        // that DateUtil formats as blank.
        String dateString;
        if (specimen.getCollectionInstant() != null) {
            dateString = DateUtil.formatDate(context, specimen.getCollectionInstant());
        } else {
            dateString = "";
        }

        boolean hasDate = !StringUtils.isBlank(dateString);
        boolean hasSource = !StringUtils.isBlank(specimen.getSource());
        boolean hasType = !StringUtils.isBlank(specimen.getType());
        // Combinations are checked from all three fields down to one, so each set of present
        // fields maps to one resource, for example source and type without a date uses
        // wp_test_results_collection_source_type.
        if (hasDate && hasSource && hasType) {
            return context.getString(R.string.wp_test_results_collection_date_source_type, dateString, specimen.getSource(), specimen.getType());
        } else if (hasDate && hasSource) {
            return context.getString(R.string.wp_test_results_collection_date_source, dateString, specimen.getSource());
        } else if (hasDate && hasType) {
            return context.getString(R.string.wp_test_results_collection_date_type, dateString, specimen.getType());
        } else if (hasSource && hasType) {
            return context.getString(R.string.wp_test_results_collection_source_type, specimen.getSource(), specimen.getType());
        } else if (hasDate) {
            return context.getString(R.string.wp_test_results_collection_date, dateString);
        } else if (hasSource) {
            return context.getString(R.string.wp_test_results_collection_source, specimen.getSource());
        } else if (hasType) {
            return context.getString(R.string.wp_test_results_collection_type, specimen.getType());
        }
        // Reached only when date, source and type are all blank; getSpecimensText then skips this
        // specimen.
        return null;
    }

    /**
     * Returns the formatted component value text for the given {@code component}
     * @param context The context to use for reference
     * @param component The test component
     * @return The formatted component text
     */
    public static CharSequence getComponentValueText(Context context, TestComponent component) {
        // A flagged component uses the abnormal value style; the same flag picks the abnormal name
        // style in getComponentNameText.
        int valueStyle = component.isFlagged() ? R.style.WP_Text_TestResultValueAbnormal : R.style.WP_Text_TestResultValue;
        SpannableStringBuilder outputString = new SpannableStringBuilder();
        // A blank value (null, empty or only whitespace) is replaced by the placeholder string
        // below, so the styled text is never empty.
        String valueString = component.getValue();

        // Append the value
        if (StringUtils.isBlank(valueString)) {
            outputString.append(context.getString(R.string.wp_testdetail_acc_component_value_null)); // If the value is empty, use a constant
        } else {
            outputString.append(valueString);
        }

        // Apply the text styles
        outputString.setSpan(new TextAppearanceSpan(context, valueStyle), 0, outputString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The span set above covers the whole text from 0 to its length, whether placeholder or
        // value. SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge from taking on
        // the style.
        return outputString;
    }

    /**
     * Returns sections in the order they are added, which sets their display order: more-info and
     * actions first, then content sections, then the no-information, status and action sections.
     * Sections that report not available are left out.
     */
    public static List<TestResultDetailSection> getDetailSections(TestResultDetail resultDetail,
                                                                  TestResultDetailActionListener testResultDetailActionListener,
                                                                  IComponentHost componentHost,
                                                                  FragmentActivity fragmentActivity,
                                                                  String providerId,
                                                                  PatientContext interactionContext) {
        List<TestResultDetailSection> sections = new ArrayList<>();
        // A null detail gives an empty list, so not even NoInformationSection is added.
        if (resultDetail == null) {
            return sections;
        }

        // MoreInfoSection and ActionsSection are added without counting, so their presence alone
        // does not stop the no-information section from showing.
        addSectionIfVisible(new MoreInfoSection(resultDetail, testResultDetailActionListener), sections);

        addSectionIfVisible(new ActionsSection(resultDetail, testResultDetailActionListener, componentHost, fragmentActivity, providerId, interactionContext), sections);

        // Counts only the content sections from here up to the component sections; this is the
        // number handed to NoInformationSection.
        int sectionCount = 0;
        sectionCount += addSectionIfVisible(new MoreDataSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new TestResultDetailCommentSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new NoteSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new TestResultDetailAddendaSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new TranscriptionsSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new TestResultDetailNarrativeSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new NarrativeSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new ImpressionSection(resultDetail, testResultDetailActionListener), sections);
        sectionCount += addSectionIfVisible(new TestResultImagesSection(resultDetail, testResultDetailActionListener), sections);
        // Components with a nonblank HTML value each get their own single-component section; all
        // other components share one grouped section.
        ArrayList<TestComponent> singleComponentSectionComponents = new ArrayList<>();
        ArrayList<TestComponent> componentsAndResultsSectionComponents = new ArrayList<>();
        for (TestComponent component : resultDetail.getComponents().getItems()) {
            if (!StringUtils.isBlank(component.getHtmlValue())) {
                singleComponentSectionComponents.add(component);
            } else {
                componentsAndResultsSectionComponents.add(component);
            }
        }
        // The grouped section is always built, even from an empty list; its isAvailable() decides
        // whether it is kept. Single-component sections follow it in component order.
        sectionCount += addSectionIfVisible(new TestResultDetailComponentsSection(componentsAndResultsSectionComponents, testResultDetailActionListener), sections);
        for (TestComponent component : singleComponentSectionComponents) {
            sectionCount += addSectionIfVisible(new TestResultDetailSingleComponentSection(component, testResultDetailActionListener), sections);
        }
        // Receives the count of content sections kept; for example, if no comment, narrative,
        // image or component section was available, it gets 0.
        addSectionIfVisible(new NoInformationSection(sectionCount), sections);

        // The status and action sections come after the no-information check and do not add to the
        // count.
        addSectionIfVisible(new StatusSection(resultDetail), sections);

        addSectionIfVisible(new TestResultDetailActionSection(resultDetail, testResultDetailActionListener), sections);

        return sections;
    }

    /**
     * Gets the formatted component name column for the given component
     * @param context The context to use for fetching the style and strings
     * @param component The test result component
     * @return The formatted component name column
     */
    public static CharSequence getComponentNameText(Context context, TestComponent component) {
        // A flagged component uses the abnormal body style for its name; the unit always uses the
        // secondary subhead style.
        int nameStyle;
        if (component.isFlagged()) {
            nameStyle = R.style.WP_Text_Body_Abnormal;
        } else {
            nameStyle = R.style.WP_Text_Body;
        }
        // When the right-to-left resource flag is set, the unit is passed first and the name
        // second, so the pieces appear mirrored.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            return StringUtil.joinWithStyles(context, component.getUnit(), R.style.WP_Text_Subhead_Secondary,
                    component.getName(), nameStyle);
        } else {
            return StringUtil.joinWithStyles(context, component.getName(), nameStyle, component.getUnit(),
                    R.style.WP_Text_Subhead_Secondary);
        }
    }

    /**
     * Returns the formatted accessibility text for the given {@code component}
     * @param context The context to get strings from
     * @param component The test result component to format
     * @return The accessibility text
     */
    public static String getComponentDisplayText(Context context, TestComponent component) {
        // Works through the nested branches below, using whether there is a unit, a reference
        // range, a flag and a reference value. Each of the 16 combinations has its own string
        // resource, and absent parts are left out of the arguments.
        boolean isAbnormal = component.isFlagged();
        String componentRange = component.getReferenceRangeText(context);
        String valueText = component.getValue();
        // Only null or empty values get the placeholder here. A whitespace-only value is kept,
        // whereas getComponentValueText replaces it.
        if (StringUtil.isNullOrEmpty(valueText)) {
            valueText = context.getString(R.string.wp_testdetail_acc_component_value_null);
        }

        // Example: unit "mg/dL", a non-empty range, not flagged and no reference value goes to
        // wp_testdetail_acc_component_value_unit_range, with name, value, unit and range as
        // arguments.
        if (!StringUtil.isNullOrEmpty(component.getUnit())) { //has unit
            if (!StringUtil.isNullOrEmpty(componentRange)) { //has range
                if (isAbnormal) {
                    // The reference value is always the last argument when present, after the
                    // range or unit.
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal_comments,
                                                 component.getName(), valueText, component.getUnit(), componentRange, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal,
                                                 component.getName(), valueText, component.getUnit(), componentRange);
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_comments,
                                                 component.getName(), valueText, component.getUnit(), componentRange, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range,
                                                 component.getName(), valueText, component.getUnit(), componentRange);
                    }
                }
            } else {
                if (isAbnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal_comments,
                                                 component.getName(), valueText, component.getUnit(), component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal,
                                                 component.getName(), valueText, component.getUnit());
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_comments,
                                                 component.getName(), valueText, component.getUnit(), component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit,
                                                 component.getName(), valueText, component.getUnit());
                    }
                }
            }
        } else {  //no unit
            // Without a unit the same range, flag and reference value choices apply, and the unit
            // argument is dropped from each resource.
            if (!StringUtil.isNullOrEmpty(componentRange)) { //has range
                if (isAbnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal_comments,
                                                 component.getName(), valueText, componentRange, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal,
                                                 component.getName(), valueText, componentRange);
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_comments,
                                                 component.getName(), valueText, componentRange, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range,
                                                 component.getName(), valueText, componentRange);
                    }
                }
            } else {
                // With neither unit nor range, only the name, the value and an optional reference
                // value are passed.
                if (isAbnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_abnormal_comments,
                                                 component.getName(), valueText, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_abnormal,
                                                 component.getName(), valueText);
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getReferenceValue())) { //has comments
                        return context.getString(R.string.wp_testdetail_acc_component_value_comments,
                                                 component.getName(), valueText, component.getReferenceValue());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value, component.getName(), valueText);
                    }
                }
            }
        }
    }
}
