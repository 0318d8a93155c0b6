/*
 * The constructors only copy milliseconds, so the offset must already be applied: neither of them
 * shifts the time.
 */
package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * A date from the server with the server's time zone offset applied, so it shows the server's local time.
 */
public class AdjustedLocalDate extends Date {

    public AdjustedLocalDate(long time) {
        super(time);
    }

    public AdjustedLocalDate(Date date) {
        super(date.getTime());
    }
}
