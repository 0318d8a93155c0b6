package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.service.ToDoSummary;
import com.brivitra.patientengagement.todo.tasks.TaskDateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MedsBucketDisplayOptionsTest {
    /**
     * One day in milliseconds, used to put instances a day before and a day after now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static String instance(long due, int status) {
        // The due time is written both as "/Date(ms)/" and as TaskInstant; a status of 1 is read
        // as COMPLETED, which the first test checks.
        return "{\"DueTime\":\"/Date(" + due + ")/\",\"TaskInstant\":\"" + due + "\",\"TaskStatus\":{\"Value\":" + status + "},\"IsActionable\":true}";
    }

    /** A task due yesterday (still to do), today (one done, one to do) and tomorrow, and an appointment. */
    private static ToDoSummary summary() {
        long now = System.currentTimeMillis();
        // The appointment is two days ahead; task B's second instance, at now + 1 ms with status
        // 1, gives today one done instance and one still to do.
        String json = "{\"Appointments\":[{\"DateTime\":\"/Date(" + (now + 2 * DAY) + ")/\"}],\"Tasks\":["
                + "{\"TaskID\":\"A\",\"Title\":\"Yesterday\",\"TaskInstances\":[" + instance(now - DAY, 0) + "]},"
                + "{\"TaskID\":\"B\",\"Title\":\"Today\",\"TaskInstances\":[" + instance(now, 0) + "," + instance(now + 1, 1) + "]},"
                + "{\"TaskID\":\"C\",\"Title\":\"Tomorrow\",\"TaskInstances\":[" + instance(now + DAY, 0) + "]}]}";
        return GsonUtil.createGson().fromJson(json, ToDoSummary.class);
    }

    private static List<Object> rows(MedsBucketDisplayOptions options, boolean... flags) {
        List<Object> rows = new ArrayList<>();
        // The flags go in by position, so the array must hold at least five; countItems is called
        // again on every loop check.
        for (int i = 0; i < options.countItems(flags[0], flags[1], flags[2], flags[3], flags[4]); i++) {
            Object row = options.getItemAt(flags[0], flags[1], flags[2], flags[3], flags[4], i);
            // Task instances become their task's title, date formatter rows become "header", and
            // any other row is kept as it is.
            rows.add(row instanceof TaskInstance ? ((TaskInstance) row).getTaskInfo().getTitle() : row instanceof TaskDateFormatter ? "header" : row);
        }
        return rows;
    }

    @Test
    public void summaryWithAppointmentsAndTaskInstancesParses() {
        ToDoSummary summary = summary();
        assertEquals(1, summary.getAppointments().size());
        assertEquals(3, summary.getTasks().size());
        assertEquals(Task.TaskStatus.COMPLETED, summary.getTasks().get(1).getTaskInstances().get(1).getTaskStatus());
    }

    @Test
    public void eachListShowsItsPartWithTheTaskItBelongsTo() {
        ToDoSummary summary = summary();
        MedsBucketDisplayOptions options = new MedsBucketDisplayOptions();
        // Only the tasks and the time-zone settings are given; every other source is null.
        options.populate(null, null, null, null, summary.getTasks(), null, null, summary.getTimeZoneSettings());

        // Each flag set picks one time bucket: only the last flag gives Today's task with no
        // header, while the first flag with the second or third adds a header before Yesterday or
        // Tomorrow.
        assertEquals(List.of("Today"), rows(options, false, false, false, false, true));
        assertEquals(List.of("header", "Yesterday"), rows(options, true, true, false, true, false));
        assertEquals(List.of("header", "Tomorrow"), rows(options, true, false, true, true, false));
        assertEquals(1, options.getOverdueCount());
        assertEquals(1, options.visibleCount());
        assertEquals(2, options.totalCount());
        // One task type count of GENERIC is expected for this summary.
        assertEquals(Integer.valueOf(1), options.getTaskCountsByType().get(Task.TaskDocType.GENERIC));
        assertTrue(options.isTodayIncluded());
    }
}
