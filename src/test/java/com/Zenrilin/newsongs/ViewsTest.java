/*
 * Checks three custom views in a bare Activity. AspectRatioImageView is measured with a 600x400
 * drawable under each resize mode, with and without a share of a parent found by id.
 * SelectiveDividerItemDecoration draws into a recording drawable placed in its private divider
 * field while a four-row RecyclerView lays out in each orientation. SlidingPanel fades out over a
 * duration read from XML and restores its GONE visibility from a parcelled hierarchy state.
 */
package com.Zenrilin.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One plain activity per test instance, used as the context and as a window for views that
     * must be attached.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a 600x400 drawable in the given attributes, optionally inside a 1000x600 parent. */
    private int[] measure(String resize, String ratio, int widthSpec, int heightSpec) {
        // resizeDimensions takes 1, 2 or 3 as the cases use it; the parent share attributes are
        // added only when a ratio is given.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.resizeDimensions, resize);
        if (ratio != null) {
            // Both ratios get the same value, and the parent id matches the FrameLayout built
            // below.
            attrs.addAttribute(R.attr.parentViewId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // A 600x400 drawable has a 3:2 ratio, from which every expected size below follows, such
        // as 300 wide giving 200 high.
        drawable.setSize(600, 400);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        // The parent's layout params carry its 1000x600 size; the parent itself is never measured.
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 600));
        // Added before measuring, so the parent is an ancestor when the view measures.
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Packs a size and a MeasureSpec mode into one int.
     */
    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewFitsDrawableRatioAndParentShare() {
        int atMost = MeasureSpec.AT_MOST, exactly = MeasureSpec.EXACTLY;
        // 3: both, within 300x300 -> 300x200
        assertEquals("[300, 200]", Arrays.toString(measure("3", null, spec(300, atMost), spec(300, atMost))));
        // 1: width given, height follows
        assertEquals("[300, 200]", Arrays.toString(measure("1", null, spec(300, exactly), spec(1000, atMost))));
        // 2: height given, width follows
        assertEquals("[150, 100]", Arrays.toString(measure("2", null, spec(1000, atMost), spec(100, exactly))));
        // half of the 1000x600 parent: 500x300 -> 450x300
        assertEquals("[450, 300]", Arrays.toString(measure("3", "0.5", spec(2000, atMost), spec(2000, atMost))));
        // a parent id that no ancestor holds: the walk ends at the window's root and the share is not applied
        AspectRatioImageView shown = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.resizeDimensions, "3").addAttribute(R.attr.parentViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // A fresh drawable of the same 600x400 size for this view.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 400);
        shown.setImageDrawable(drawable);
        // Set as the activity's content, so the view has a window root above it.
        activity.setContentView(shown);
        shown.measure(spec(300, atMost), spec(300, atMost));
        // A width of 300 is the plain fit within the 300x300 bound.
        assertEquals(300, shown.getMeasuredWidth());
    }

    /** Records where the decoration draws; 3 px wide, 5 px high. */
    static class RecordingDivider extends ColorDrawable {
        /**
         * A copy of each bounds is kept because getBounds returns the drawable's own Rect, which
         * the next setBounds changes.
         */
        final List<Rect> drawn = new ArrayList<>();

        @Override
        public int getIntrinsicWidth() {
            // Vertical lists use the 5 px height as the divider's thickness and horizontal ones
            // the 3 px width, as the expected starts show.
            return 3;
        }

        @Override
        public int getIntrinsicHeight() {
            return 5;
        }

        @Override
        public void draw(Canvas canvas) {
            // Records instead of painting, so a blank canvas is enough.
            drawn.add(new Rect(getBounds()));
        }
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            // Only the row at adapter position 2 declines a divider; position 0 also says yes but
            // gets none, since the first start is 0.
            return getAdapterPosition() != 2;
        }
    }

    /** Lays out four 50 px rows; rows 1 and 3 want a divider, row 2 not. Returns the starts and draws. */
    private List<Object> layOut(int orientation) throws Exception {
        // No attributes are given; the orientation picks the axis the rows stack on.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
        RecordingDivider divider = new RecordingDivider();
        // Swaps the private divider for the recorder, so its draws and fixed size become visible
        // to the test.
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        field.set(decoration, divider);
        final boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // -1 is MATCH_PARENT: rows span the 400 px across the list and are 50 px along it.
                row.setLayoutParams(new RecyclerView.LayoutParams(vertical ? -1 : 50, vertical ? 50 : -1));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // An exact 400x400 size so the list lays out its rows; all four fit.
        list.measure(spec(400, MeasureSpec.EXACTLY), spec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        // Called directly with a blank Canvas, which the recorder ignores.
        decoration.onDraw(new Canvas(), list, new RecyclerView.State());
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The start edge of each row along the list's axis.
            result.add(vertical ? list.getChildAt(i).getTop() : list.getChildAt(i).getLeft());
        }
        // The last element is the list of recorded divider bounds.
        result.add(divider.drawn);
        return result;
    }

    @Test
    public void dividerOnlyBeforeEnabledRowsWithSpacingInBothOrientations() throws Exception {
        // p is the padding in pixels, which enters every expected offset.
        int p = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 1: divider + padding + leading spacing; row 2: nothing; row 3: divider + padding
        // (and trailing spacing after it).
        int row1 = 50 + 5 + 2 * p, row3 = row1 + 100 + 5 + p;
        // With p at 16, for example, row1 is 50 + 5 + 32 = 87, row 2 follows at 137, and row3 is
        // 87 + 100 + 5 + 16 = 208.
        List<Object> vertical = layOut(LinearLayoutManager.VERTICAL);
        // Each divider's rect begins at the start recorded for its row, is 5 px thick and spans
        // 400 px across.
        assertEquals("[0, " + row1 + ", " + (row1 + 50) + ", " + row3 + ", "
                + "[Rect(0, " + row1 + " - 400, " + (row1 + 5) + "), Rect(0, " + row3 + " - 400, " + (row3 + 5) + ")]]",
                vertical.toString());
        // Horizontal uses the 3 px width instead: row1 = 50 + 3 + 2p and row3 = row1 + 100 + 3 +
        // p.
        row1 = 50 + 3 + 2 * p;
        row3 = row1 + 100 + 3 + p;
        List<Object> horizontal = layOut(LinearLayoutManager.HORIZONTAL);
        assertEquals("[0, " + row1 + ", " + (row1 + 50) + ", " + row3 + ", "
                + "[Rect(" + row1 + ", 0 - " + (row1 + 3) + ", 400), Rect(" + row3 + ", 0 - " + (row3 + 3) + ", 400)]]",
                horizontal.toString());

        // Any orientation other than the two LinearLayoutManager values is refused; 7 is one such
        // value.
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(activity, null, 7));
    }

    @Test
    public void slidingPanelFadesOutOverXmlDurationAndKeepsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        // An id is needed for the panel to take part in saveHierarchyState, since views without
        // one save nothing.
        panel.setId(android.R.id.summary);
        activity.setContentView(panel);
        // Runs pending work so the panel is attached before the fade starts.
        shadowOf(Looper.getMainLooper()).idle();

        panel.fadeOut();
        // Robolectric steps view animations by frames of its own, not by the clock.
        assertEquals(120, panel.getAnimation().getDuration());
        // The panel is still visible while the animation runs; its visibility changes only at the
        // end.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling 120 ms lets the fade complete and the panel turn GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(View.GONE, panel.getVisibility());

        // Through a parcel, as the framework keeps it.
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        // The state is written to and read back from a Parcel, so it must survive real
        // marshalling, not only an in-memory copy.
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray((SparseArray) state);
        // Rewinds to the start before reading.
        parcel.setDataPosition(0);
        // A new panel with default attributes, so only the restored state can make it GONE.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(android.R.id.summary);
        // SlidingPanel's class loader is passed so the saved state's classes can be found while
        // unparcelling.
        restored.restoreHierarchyState(parcel.readSparseArray(SlidingPanel.class.getClassLoader()));
        assertEquals(View.GONE, restored.getVisibility());
    }
}
