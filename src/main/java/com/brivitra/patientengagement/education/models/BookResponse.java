/*
 * Gson target for a book request; Book holds the root EducationChapter.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * The education content of one title.
 */
public class BookResponse {
    @SerializedName("Book")
    private EducationChapter book;

    public EducationChapter getBook() {
        return book;
    }
}
