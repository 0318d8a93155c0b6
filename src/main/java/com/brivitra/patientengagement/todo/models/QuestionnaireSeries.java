/*
 * Describes a questionnaire series: an answer id, a list of candidate questionnaire ids, and a
 * Category giving its persistent type. pickQuestionnaireId chooses one id from the list
 * deterministically for a given patient and series. getSeriesType maps the Category to the nested
 * enum. The three fields travel through a Parcel in declaration order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuestionnaireSeries implements Parcelable {
    public enum PersistentQuestionnaireSeriesType {
        GENERAL(1),
        SYMPTOM_CHECK_IN(2),
        INVALID(-1);

        private final int _value;

        private PersistentQuestionnaireSeriesType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns INVALID for a null category or for a value that matches no constant. The value
         * is cast to int before comparing. Example: a category value of 2 gives SYMPTOM_CHECK_IN.
         */
        public static PersistentQuestionnaireSeriesType fromCategory(Category persistentType) {
            PersistentQuestionnaireSeriesType retVal = INVALID;
            if (persistentType == null) return retVal;

            int persistentTypeId = (int) persistentType.getValue();
            for (PersistentQuestionnaireSeriesType questSeriesType : PersistentQuestionnaireSeriesType.values()) {
                if (questSeriesType.getValue() == persistentTypeId) {
                    retVal = questSeriesType;
                    break;
                }
            }

            return retVal;
        }
    }

    @SerializedName("SeriesAnswerID")
    private String seriesAnswerId;

    @SerializedName("QuestionnaireIDs")
    private List<String> questionnaireIds;

    @SerializedName("PersistentQuestionnaireType")
    private Category persistentType;

    public PersistentQuestionnaireSeriesType getSeriesType() {
        return PersistentQuestionnaireSeriesType.fromCategory(persistentType);
    }
    /**
     * Gives an empty string instead of null when no answer id is set.
     */
    public String getSeriesAnswerId() {return seriesAnswerId != null ? seriesAnswerId : "";}

    public String pickQuestionnaireId(String mrn, String patientCsn) {
        String ret = "";
        if (seriesAnswerId == null || questionnaireIds == null || questionnaireIds.size() <= 0) {
            return ret;
        }

        // The seed is the concatenation of the three strings, and java.util.Random produces the
        // same sequence for the same seed. So the same MRN, CSN, answer id and list always pick
        // the same questionnaire. A null mrn or patientCsn becomes the text "null" in the seed.
        String seed = mrn + patientCsn + seriesAnswerId;
        Random random = new Random(seed.hashCode());
        // nextInt(n) gives an index from 0 to n minus 1. With 3 ids the index is 0, 1 or 2, and
        // the result is that id, an underscore and the answer id.
        int index = random.nextInt(questionnaireIds.size());
        String questionnaireId = questionnaireIds.get(index);

        ret = questionnaireId + "_" + seriesAnswerId;
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesAnswerId);
        dest.writeStringList(questionnaireIds);
        dest.writeParcelable(persistentType, flags);
    }

    public static final Creator<QuestionnaireSeries> CREATOR = new Creator<QuestionnaireSeries>() {
        public QuestionnaireSeries createFromParcel(Parcel source) {
            return new QuestionnaireSeries(source);
        }

        public QuestionnaireSeries[] newArray(int size) {
            return new QuestionnaireSeries[size];
        }
    };

    public QuestionnaireSeries() {
    }

    public QuestionnaireSeries(Parcel source) {
        seriesAnswerId = source.readString();
        // readStringList fills an existing list, so one is created first.
        questionnaireIds = new ArrayList<>();
        source.readStringList(questionnaireIds);
        persistentType = source.readParcelable(Category.class.getClassLoader());
    }
}
