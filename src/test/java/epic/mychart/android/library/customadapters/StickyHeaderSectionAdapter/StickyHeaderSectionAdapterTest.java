/*
 * Checks that StickyHeaderSectionAdapter keeps its RecyclerView children in step with its sections
 * when a section's header appears or disappears along with its data. Two Rows sections wrap
 * PEListObservable lists. The test changes those lists directly, lays the list out, and reads back
 * the text of every child. Headers are blank TextViews and rows show their strings, so an empty
 * string in the result marks a header.
 */
package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickyHeaderSectionAdapterTest {

    /** A section whose header shows only while it has rows, as the appointment list's sections do. */
    private static class Rows extends StickyHeaderSectionAdapter.ObservableSection<String> {
        /**
         * Later changes to the list reach the adapter only through this observable; the test makes
         * no notify calls of its own.
         */
        Rows(PEListObservable<String> rows) {
            super(rows);
        }

        @Override
        public boolean hasHeader() {
            // With no data the section has no header either, so an empty section takes no children
            // at all: three rows give four children, and no rows give none.
            return getDataCount() > 0;
        }

        @Override
        public int getRowViewType(int dataIndex, String entry) {
            // Every row uses the same view type, and onCreateViewHolder below ignores the type
            // anyway.
            return 1;
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int dataIndex, String item) {
            ((TextView) holder.itemView).setText(item);
        }
    }

    @Test
    public void sectionsWhoseHeaderComesAndGoesWithTheirRowsKeepTheListInStep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous subclass supplies plain TextViews for headers and rows, so every child can
        // be read back as text.
        StickyHeaderSectionAdapter adapter = new StickyHeaderSectionAdapter(activity) {
            @Override
            protected View createHeaderView(Context context) {
                return new TextView(context);
            }

            @Override
            protected void onStickyHeaderClicked(int index, View v) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
        };
        // The RecyclerView is given a vertical LinearLayoutManager and the adapter before it
        // becomes the activity's content view.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With no item animator, removed rows leave at once instead of staying on as children when
        // shown reads the list.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        PEListObservable<String> first = new PEListObservable<>(new ArrayList<String>());
        PEListObservable<String> second = new PEListObservable<>(new ArrayList<>(Arrays.asList("b1", "b2")));
        // Starting state: first is empty and has no header, and second has b1 and b2 under its
        // header.
        adapter.setSections(new ArrayList<StickyHeaderSectionAdapter.Section>(Arrays.asList(new Rows(first), new Rows(second))));
        layOut(list);

        // first gains three rows, and with them its header: a blank header, a1 to a3, then the
        // second section unchanged.
        first.setItems(new ArrayList<>(Arrays.asList("a1", "a2", "a3")));
        layOut(list);
        assertEquals(Arrays.asList("", "a1", "a2", "a3", "", "b1", "b2"), shown(list));

        // Emptying second removes both its rows and its header, which leaves four children.
        second.clear();
        layOut(list);
        assertEquals(Arrays.asList("", "a1", "a2", "a3"), shown(list));

        // Both sections change before one layout: first loses its header and rows, while second
        // gets its header back with b3.
        first.clear();
        second.setItems(new ArrayList<>(Arrays.asList("b3")));
        layOut(list);
        assertEquals(Arrays.asList("", "b3"), shown(list));
    }

    private static void layOut(RecyclerView list) {
        // Runs the work posted to the main looper, so the adapter's notifications are handled
        // before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The tall fixed size lets every row of these small lists be laid out as a child, so shown
        // sees them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
    }

    private static List<String> shown(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Children are read in layout order, which for this vertical LinearLayoutManager runs top
        // to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
