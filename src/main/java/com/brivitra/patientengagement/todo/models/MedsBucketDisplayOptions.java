/*
 * Holds a flat list of entries, each with its due date, that populate gathers and sorts by date.
 * Each entry falls in the overdue, today or future section by its date compared with local
 * midnight. Every query rebuilds the visible rows from the show flags it is given, so a row
 * position is only meaningful with the same flags. Link entries and per-day footers are kept in
 * separate lists and merged into the rows when they are built. After a status or date change,
 * refresh must be called to restore the date order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.tasks.TaskDateFormatter;
import com.brivitra.patientengagement.todo.tasks.ToDoCellLinkItem;
import com.brivitra.patientengagement.todo.tasks.ToDoFooterItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The patient's to-do entries arranged for display: each entry falls in the overdue, today or
 * future part of the list, and the rows shown depend on which parts are switched on. With day
 * headers on, the entries of one day are shown under a header for that day.
 */
public class MedsBucketDisplayOptions {

    /**
     * The three parts of the list, decided only by an entry's date, as sectionOf shows.
     */
    private enum Section {
        OVERDUE,
        TODAY,
        FUTURE
    }

    /**
     * An entry of the list with the date it is sorted by.
     */
    public static class NotificationItem {

        /**
         * For a LinkEntry this stays null, and the getters return the link item instead.
         */
        private Groupable task;
        /**
         * The date the entry is sorted and sectioned by. It is null for pending items, which then
         * count as today.
         */
        private Date date;
        /**
         * Read by isShown and visibleCount. Only this package can set it, through setHidden.
         */
        private boolean hidden;

        protected NotificationItem() {
        }

        NotificationItem(Groupable task, Date date) {
            this.task = task;
            this.date = date;
        }

        public Groupable getTask() {
            return task;
        }

        public Object getItem() {
            return task;
        }

        public Groupable getGroupable() {
            return task;
        }

        public Date getDate() {
            return date;
        }

        public boolean isHidden() {
            return hidden;
        }

        void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public int getSortOrder() {
            return 0;
        }

        public boolean isHeader() {
            return false;
        }

        public boolean isFooter() {
            return false;
        }

        public boolean isClickable() {
            return true;
        }

        public boolean isSwipeable() {
            return task instanceof TaskInstance && !isCompleted();
        }

        public boolean isCompleted() {
            if (task instanceof TaskInstance) {
                return ((TaskInstance) task).isCompletedOrSkipped();
            }
            if (task instanceof TaskGroup) {
                return ((TaskGroup) task).isFinished();
            }
            return false;
        }

        public boolean isOverdue() {
            return !isCompleted() && date != null && date.before(startOfToday());
        }
    }

    /**
     * A link shown with today's entries that moves the list to the overdue or future part.
     */
    public static class LinkEntry extends NotificationItem {

        /**
         * The item returned by all three getters, so the rows show this link and not the null
         * task.
         */
        private final ToDoCellLinkItem linkItem;

        public LinkEntry(ToDoCellLinkItem.LinkType linkType) {
            super();
            this.linkItem = new ToDoCellLinkItem(linkType);
        }

        @Override
        public Groupable getTask() {
            return linkItem;
        }

        @Override
        public Object getItem() {
            return linkItem;
        }

        @Override
        public Groupable getGroupable() {
            return linkItem;
        }

        @Override
        public boolean isFooter() {
            return true;
        }

        @Override
        public boolean isSwipeable() {
            return false;
        }

        @Override
        public boolean isCompleted() {
            return false;
        }
    }

    /**
     * The entries, sorted by date after populate, prepare and refresh.
     */
    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * Appended after all entries, but only when today's part is shown.
     */
    private final List<NotificationItem> links = new ArrayList<>();
    /**
     * Footers matched to a day by their own date when the rows are built.
     */
    private final List<ToDoFooterItem> series = new ArrayList<>();
    /**
     * Kept from populate. Null means shouldCheckTimezone returns false.
     */
    private TimeZoneSettings timeZoneSettings;
    /**
     * Set to true by populate and prepare and never reset.
     */
    private boolean loaded;
    /**
     * Computed once in populate. Later date changes made through updateTask do not update it.
     */
    private boolean todayIncluded;

    /**
     * Local midnight in the device's default time zone, rebuilt on each call, so entries can
     * change section once the day rolls over.
     */
    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date startOfTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfToday());
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    /**
     * For example, yesterday at 23:00 is OVERDUE, today at 15:00 is TODAY, and tomorrow at 00:00
     * is FUTURE, since it is not before the start of tomorrow. A null date counts as TODAY.
     */
    private static Section sectionOf(NotificationItem item) {
        Date date = item.getDate();
        if (date == null) {
            return Section.TODAY;
        }
        if (date.before(startOfToday())) {
            return Section.OVERDUE;
        }
        if (date.before(startOfTomorrow())) {
            return Section.TODAY;
        }
        return Section.FUTURE;
    }

    /**
     * Skips null tasks, so a null entry in any source list is dropped without error.
     */
    private void addItem(Groupable task, Date date) {
        if (task != null) {
            items.add(new NotificationItem(task, date));
        }
    }

    /**
     * Collects the entries of the list. Any of the lists may be null.
     */
    public void populate(PatientContext patientContext, List<Appointment> appointments, List<HealthAdvisory> healthAdvisories,
                         List<Object> pendingItems, List<Task> tasks, List<TaskInstance> taskInstances,
                         List<MedsGroupTask> groupTasks, TimeZoneSettings timeZoneSettings) {
        // Only the entries are cleared; links and footers added earlier are kept.
        items.clear();
        this.timeZoneSettings = timeZoneSettings;
        if (appointments != null) {
            for (Appointment appointment : appointments) {
                addItem(appointment, appointment.getDateTime());
            }
        }
        if (healthAdvisories != null) {
            for (HealthAdvisory advisory : healthAdvisories) {
                addItem(advisory, advisory.getEffectiveDueDate());
            }
        }
        if (pendingItems != null) {
            for (Object item : pendingItems) {
                if (item instanceof Groupable) {
                    addItem((Groupable) item, null);
                }
            }
        }
        // Each instance gets its task's info, the schedules (when settings exist) and the patient
        // context before computeDueDate is called on it.
        if (tasks != null) {
            for (Task task : tasks) {
                if (task.getTaskInstances() != null) {
                    for (TaskInstance instance : task.getTaskInstances()) {
                        instance.setTaskInfo(task.getTaskInfo());
                        if (timeZoneSettings != null) {
                            instance.setSchedules(timeZoneSettings);
                        }
                        instance.setPatientContext(patientContext);
                        addItem(instance, instance.computeDueDate());
                    }
                }
            }
        }
        if (taskInstances != null) {
            for (TaskInstance instance : taskInstances) {
                instance.setPatientContext(patientContext);
                addItem(instance, instance.computeDueDate());
            }
        }
        if (groupTasks != null) {
            for (MedsGroupTask groupTask : groupTasks) {
                addItem(groupTask, groupTask.getDueDate());
            }
        }
        // True when any entry, including a null-dated pending one, falls in today's section.
        todayIncluded = false;
        for (NotificationItem item : items) {
            if (sectionOf(item) == Section.TODAY) {
                todayIncluded = true;
                break;
            }
        }
        sort();
        loaded = true;
    }

    /**
     * A null date sorts as local midnight today, and equal dates fall back to getSortOrder.
     * Collections.sort is stable, so entries that tie keep the order populate added them in.
     */
    private void sort() {
        Date today = startOfToday();
        Collections.sort(items, (a, b) -> {
            Date dateA = a.getDate() != null ? a.getDate() : today;
            Date dateB = b.getDate() != null ? b.getDate() : today;
            int byDate = dateA.compareTo(dateB);
            return byDate != 0 ? byDate : Integer.compare(a.getSortOrder(), b.getSortOrder());
        });
    }

    /**
     * Re-sorts and marks the list as loaded. The context arguments are not read.
     */
    public void prepare(Context context, PatientContext patientContext) {
        sort();
        loaded = true;
    }

    /**
     * Only the footer is stored. The day it appears under comes from the footer's own getDate, not
     * from the date argument.
     */
    public void addSeries(Date date, ToDoFooterItem dataSeries) {
        series.add(dataSeries);
    }

    /**
     * The date argument is not read, since links always go at the end of the rows.
     */
    public void addLinkEntry(Date date, LinkEntry linkEntry) {
        links.add(linkEntry);
    }

    /**
     * Hidden entries are never shown, and completed ones only when showCompleted is true.
     * Otherwise the entry's section picks which show flag applies.
     */
    private boolean isShown(NotificationItem item, boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showToday) {
        if (item.isHidden()) {
            return false;
        }
        if (item.isCompleted() && !showCompleted) {
            return false;
        }
        switch (sectionOf(item)) {
            case OVERDUE:
                return showOverdue;
            case FUTURE:
                return showFuture;
            default:
                return showToday;
        }
    }

    /**
     * The rows shown for the given parts: with day headers a header per day, the entries and each
     * day's footers, and with today's entries the links to the other parts.
     */
    private List<Object> rows(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday) {
        // For example, with headers on, entries at Monday 9:00, Monday 14:00 and Tuesday 8:00 give
        // a Monday header, two entries, Monday's footers, a Tuesday header, one entry, Tuesday's
        // footers and then the links.
        List<Object> rows = new ArrayList<>();
        Date currentDay = null;
        for (NotificationItem item : items) {
            if (!isShown(item, showCompleted, showOverdue, showFuture, showToday)) {
                continue;
            }
            // A null date counts as today, which matches how sort and sectionOf place it.
            Date day = item.getDate() != null ? startOfDay(item.getDate()) : startOfToday();
            // When the day changes, the previous day's footers close its group before the next
            // header. A day's footers appear only if that day has at least one entry shown.
            if (currentDay == null || !currentDay.equals(day)) {
                addFooters(rows, currentDay);
                currentDay = day;
                if (showDayHeaders) {
                    rows.add(TaskDateFormatter.create(day));
                }
            }
            rows.add(item.getItem());
        }
        // Closes the last day's group. When no entry is shown, currentDay is still null and no
        // footers are added.
        addFooters(rows, currentDay);
        // Links are tied to today's part and are not filtered by any other flag.
        if (showToday) {
            for (NotificationItem link : links) {
                rows.add(link.getItem());
            }
        }
        return rows;
    }

    private void addFooters(List<Object> rows, Date day) {
        if (day == null) {
            return;
        }
        for (ToDoFooterItem dataSeries : series) {
            if (dataSeries.getDate() != null && startOfDay(dataSeries.getDate()).equals(day)) {
                rows.add(dataSeries);
            }
        }
    }

    /**
     * Builds the full row list just to count it, so it costs as much as a full rebuild.
     */
    public int countItems(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday) {
        return rows(showCompleted, showOverdue, showFuture, showDayHeaders, showToday).size();
    }

    /**
     * Rebuilds the rows on every call. A position outside them returns null rather than throwing,
     * and the unchecked cast fails only when the caller assigns the row to the wrong type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getItemAt(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday, int position) {
        List<Object> rows = rows(showCompleted, showOverdue, showFuture, showDayHeaders, showToday);
        return position >= 0 && position < rows.size() ? (T) rows.get(position) : null;
    }

    /**
     * Returns the first matching row, or -1. Rows are rebuilt with the given flags, so the index
     * is valid only for those flags.
     */
    public int indexOf(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday, Object item) {
        List<Object> rows = rows(showCompleted, showOverdue, showFuture, showDayHeaders, showToday);
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            // Rows of the same class match by equals, or through isSameType for Groupable rows.
            // Task instances are excluded from the isSameType match, so they are found only by
            // identity or equals.
            if (row == item || row != null && item != null && row.getClass() == item.getClass() && (row.equals(item) || row instanceof Groupable && ((Groupable) row).isSameType((Groupable) item) && !(row instanceof TaskInstance))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the entry holding exactly this object and returns the start of its day, or the start
     * of today for a null date. The show flags are not read, and it returns null when the item is
     * not in the list.
     */
    public Date getTimingDate(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday, ToDoItem item) {
        for (NotificationItem entry : items) {
            if (entry.getItem() == item) {
                return entry.getDate() != null ? startOfDay(entry.getDate()) : startOfToday();
            }
        }
        return null;
    }

    /**
     * Returns the position of the header row whose date equals the given date. With day headers
     * off there are no headers, so the result is -1.
     */
    public int getTimingPosition(boolean showCompleted, boolean showOverdue, boolean showFuture, boolean showDayHeaders, boolean showToday, Date timingDate) {
        if (timingDate == null) {
            return -1;
        }
        List<Object> rows = rows(showCompleted, showOverdue, showFuture, showDayHeaders, showToday);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof TaskDateFormatter && timingDate.equals(((TaskDateFormatter) rows.get(i)).getDate())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the status of a task entry.
     * @return true when the entry moved between shown and hidden because of the change
     */
    public boolean updateStatus(ToDoItem item, boolean showCompleted, Task.TaskStatus newStatus) {
        // Anything that is not a task instance is left unchanged and reports no move.
        if (!(item instanceof TaskInstance)) {
            return false;
        }
        TaskInstance instance = (TaskInstance) item;
        boolean wasCompleted = instance.isCompletedOrSkipped();
        instance.setTaskStatus(newStatus);
        boolean isCompleted = instance.isCompletedOrSkipped();
        // For example, with showCompleted false, a pending instance marked done goes from false to
        // true and reports true. With showCompleted true, this always returns false.
        return !showCompleted && wasCompleted != isCompleted;
    }

    /**
     * Recomputes the date of every entry that holds this exact instance. The list is not re-sorted
     * here, so refresh must follow to restore date order.
     */
    public void updateTask(TaskInstance task) {
        for (NotificationItem entry : items) {
            if (entry.getItem() == task) {
                entry.date = task.computeDueDate();
            }
        }
    }

    /**
     * Copies the given task into every bucket task of the same group, through isSameGroup. Each
     * entry keeps its own date and position.
     */
    public void replaceMedsBucketTask(MedsBucketTask task) {
        for (NotificationItem entry : items) {
            if (entry.getItem() instanceof MedsBucketTask && ((MedsBucketTask) entry.getItem()).isSameGroup(task)) {
                ((MedsBucketTask) entry.getItem()).copyFrom(task);
            }
        }
    }

    /**
     * Re-sorts the entries by their current dates, after updateTask or any other date change.
     */
    public void refresh() {
        sort();
    }

    /**
     * Future entries are shown one by one, so a timing row has nothing to expand.
     * @return -1 when there is nothing to expand
     */
    public int expandTiming(TaskTiming timing) {
        return -1;
    }

    /**
     * True after the first populate or prepare, even if no entries were found.
     */
    public boolean hasLoaded() {
        return loaded;
    }

    /**
     * Footers are not counted, so a list holding only footers still counts as empty.
     */
    public boolean isListEmpty() {
        return items.isEmpty() && links.isEmpty();
    }

    /**
     * @return the entries still to do, due today or overdue
     */
    public int totalCount() {
        // Counts entries that are not completed, whether hidden or not. For example, 2 open
        // entries today plus 3 overdue give 5.
        return countPending(Section.TODAY) + countPending(Section.OVERDUE);
    }

    /**
     * @return the overdue entries still to do, which the link to the overdue part counts
     */
    public int visibleCount() {
        int count = 0;
        for (NotificationItem item : items) {
            if (!item.isHidden() && sectionOf(item) == Section.OVERDUE && !item.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts how many of the three sections hold at least one entry, completed or hidden ones
     * included, so the result runs from 0 to 3.
     */
    public int sectionCount() {
        int count = 0;
        for (Section section : Section.values()) {
            for (NotificationItem item : items) {
                if (sectionOf(item) == section) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Counts entries in the section that are not completed, with hidden ones included.
     */
    private int countPending(Section section) {
        int count = 0;
        for (NotificationItem item : items) {
            if (sectionOf(item) == section && !item.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    public int getOverdueCount() {
        return countPending(Section.OVERDUE);
    }

    public int getFutureCount() {
        return countPending(Section.FUTURE);
    }

    /**
     * True when any open entry is overdue or in the future, whatever the show flags are.
     */
    public boolean hasMoreTasks() {
        return getOverdueCount() > 0 || getFutureCount() > 0;
    }

    public boolean isTodayIncluded() {
        return todayIncluded;
    }

    /**
     * @return the share of today's tasks that are done, from 0 to 100
     */
    public float getTodayProgress() {
        int total = 0;
        int done = 0;
        for (NotificationItem item : items) {
            if (sectionOf(item) == Section.TODAY && item.getTask() instanceof TaskInstance) {
                total++;
                if (item.isCompleted()) {
                    done++;
                }
            }
        }
        // Only task instances count. For example, 1 done out of 3 gives about 33.3, and no task
        // instances today gives 0 rather than a division by zero.
        return total == 0 ? 0f : 100f * done / total;
    }

    /**
     * @return the entries still to do today, by kind of task
     */
    public Hashtable<Task.TaskDocType, Integer> getTaskCountsByType() {
        Hashtable<Task.TaskDocType, Integer> counts = new Hashtable<>();
        for (NotificationItem item : items) {
            if (item.getTask() instanceof TaskInstance && !item.isCompleted() && sectionOf(item) == Section.TODAY) {
                Task.TaskDocType type = ((TaskInstance) item.getTask()).getDocType();
                // The check is needed because Hashtable rejects null keys, so an instance with no
                // kind is left uncounted.
                if (type != null) {
                    Integer count = counts.get(type);
                    counts.put(type, count == null ? 1 : count + 1);
                }
            }
        }
        return counts;
    }

    /**
     * Returns a copy of the list, so the caller can reorder it freely, but the entries themselves
     * are shared with this object.
     */
    public List<NotificationItem> getNotificationItems() {
        return new ArrayList<>(items);
    }

    /**
     * True only when populate was given settings that ask for an alert when the time zone differs.
     */
    public boolean shouldCheckTimezone() {
        return timeZoneSettings != null && timeZoneSettings.isAlertWhenTimeZoneDiffers();
    }
}
