/*
 * Checks the app's helpers and custom views one at a time, each built on a plain Activity. The
 * helper and date tests compare return values directly. The view tests use three private tools:
 * layOut fixes a 600 x 600 box, drawn renders to a white bitmap and counts changed pixels, and
 * drawing records the line, rect, text and path calls a view makes as formatted strings. Recording
 * the calls lets a test compare one view drawn at two vertical offsets, while ends guards calls
 * that might never return. The shared power, xs, ys and points fields give the line charts one day
 * of 192 values.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The small helpers, and each view and dialog drawing its data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
    /**
     * A bare Activity, used only as the Context for views and dialogs. JUnit builds a new test
     * instance, and so a new activity, for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** a day's power, and the same as x, y pairs and as points */
    private final List<Integer> power = new ArrayList<>();
    private final List<Float> xs = new ArrayList<>();
    private final List<Float> ys = new ArrayList<>();
    private final List<PointF> points = new ArrayList<>();

    {
        for (int i = 0; i < 192; i++) {
            // A half sine that rises from 0 at i = 0 to 3000 at i = 96 and falls back toward 0.
            // For example, i = 48 gives (int) (3000 * sin(pi / 4)) = 2121.
            power.add((int) (3000 * Math.sin(Math.PI * i / 192)));
            xs.add((float) i);
            // ys and points repeat power as floats, so FlexibleBrokenLine, MPPTCurve and
            // GeneralBrokenLine all draw the same curve.
            ys.add((float) power.get(i));
            points.add(new PointF(i, power.get(i)));
        }
    }

    @Test
    public void helpersKeepTheirRules() {
        // lookup returns the name for a known UUID and the given default for any other.
        assertEquals("Communicate Service", GattAttributes.lookup(GattAttributes.BLE_COMM_SERVICE, "x"));
        assertEquals("unknown", GattAttributes.lookup(GattAttributes.BLE_COMM_SERVICE_UNIQUE, "unknown"));
        // Six characters, each a digit or an upper-case letter; a length of 0 gives the empty
        // string.
        assertTrue(StringUtils.randomString(6).matches("[0-9A-Z]{6}"));
        assertEquals("", StringUtils.randomString(0));
        assertEquals(new KotlinTest("a"), new KotlinTest("a"));
        KotlinTest other = new KotlinTest("a");
        other.setB(new KotlinTest.Test1(9, "z"));
        // Equality is expected to ignore b: setting b on one side leaves the two equal, while a
        // different a makes them differ.
        assertEquals(new KotlinTest("a"), other);
        assertNotEquals(new KotlinTest("a"), new KotlinTest("b"));
        // The filter accepts names like the inverter's and rejects other names and null; checkType
        // maps a name starting with CN: to TYPE_CN.
        assertTrue(DeviceFilter.lookup("E30: O7612345"));
        assertEquals(DeviceFilter.TYPE_CN, DeviceFilter.checkType("CN: 1"));
        assertFalse(DeviceFilter.lookup("Phone"));
        assertFalse(DeviceFilter.lookup(null));
        // The standard Bluetooth UUIDs 0x180D and 0x2A37 map to their heart-rate names.
        assertEquals("Heart Rate Service", GattAttributes.lookup("0000180d-0000-1000-8000-00805f9b34fb", "x"));
        assertEquals("Heart Rate Measurement", GattAttributes.lookup("00002a37-0000-1000-8000-00805f9b34fb", "x"));
        assertEquals(new KotlinTest.Test1(2, "aaa"), new KotlinTest(new String(new char[]{'a', 'a', 'a'})).getB());
    }

    @Test
    public void datesKnowWeeksPositionsYearEndsAndLeapYears() {
        // calculateWeek returns a weekday string resource: 1 Jan 2024 is a Monday, 29 Feb 2024 a
        // Thursday and 1 Jan 2000 a Saturday.
        assertEquals(R.string.mon, DateEntity.calculateWeek(new DateEntity(2024, 1, 1)));
        assertEquals(R.string.thu, DateEntity.calculateWeek(new DateEntity(2024, 2, 29)));
        assertEquals(R.string.sat, DateEntity.calculateWeek(new DateEntity(2000, 1, 1)));
        assertEquals("[2, 1, 1, 24]", Arrays.toString(new DateEntity(2024, 1, 1).toIntArray()));
        // calculatePosition counts the days from the first date to the second: one across a year
        // end, 366 across the leap year 2024, and 0 rather than a negative number when the first
        // date is later.
        assertEquals(1, DateEntity.calculatePosition(new DateEntity(2023, 12, 31), new DateEntity(2024, 1, 1)));
        assertEquals(366, DateEntity.calculatePosition(new DateEntity(2024, 1, 1), new DateEntity(2025, 1, 1)));
        assertEquals(0, DateEntity.calculatePosition(new DateEntity(2025, 1, 1), new DateEntity(2024, 1, 1)));
        // Adding a week rolls over the month and year: 28 Dec plus 7 days is 4 Jan, and 22 Feb
        // plus 7 is 29 Feb in 2024 but 1 Mar in 2023.
        assertEquals("2025/1/4", new DateEntity(2024, 12, 28).increaseAWeek().toString());
        assertEquals("2024/2/29", new DateEntity(2024, 2, 22).increaseAWeek().toString());
        assertEquals("2023/3/1", new DateEntity(2023, 2, 22).increaseAWeek().toString());
        // Subtracting a week rolls back the same way; 5 Mar 2024 minus 7 days passes 29 Feb and
        // lands on 27 Feb.
        assertEquals("2023/12/29", new DateEntity(2024, 1, 5).decreaseAWeek().toString());
        assertEquals("2024/2/27", new DateEntity(2024, 3, 5).decreaseAWeek().toString());
        // Both end dates are included, so two dates 366 days apart give 367 dates.
        assertEquals(367, DateEntity.getDates(new DateEntity(2023, 12, 31), new DateEntity(2024, 12, 31)).size());
        // compareTo is positive when the first date is the later one.
        assertTrue(new DateEntity(2024, 1, 2).compareTo(new DateEntity(2024, 1, 1)) > 0);
    }

    /** Lays the view out 600 x 600, its top at the given place in its parent. */
    private static void layOut(View view, int top) {
        // EXACTLY specs force a 600 x 600 size, whatever the view's own layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Only the top changes between calls; the view keeps its 600 x 600 size, so what it draws
        // in its own coordinates should not depend on top.
        view.layout(0, top, 600, top + 600);
    }

    /**
     * Samples every third pixel in both directions, at most 200 x 200 = 40,000 pixels; a positive
     * count means the view drew something visible.
     */
    private static int drawn(View view) {
        layOut(view, 0);
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // Starts from white, so only pixels the view paints in some other color are counted.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 600; x += 3) {
            for (int y = 0; y < 600; y += 3) {
                if (bitmap.getPixel(x, y) != Color.WHITE) count++;
            }
        }
        return count;
    }

    /** What the view draws, one line a call, laid out at the given top in a 600 x 600 box. */
    private static List<String> drawing(View view, int top) {
        List<String> calls = new ArrayList<>();
        layOut(view, top);
        // The anonymous Canvas subclass logs the overridden calls instead of drawing them. Other
        // calls, such as drawCircle or drawBitmap, still reach the bitmap and are not logged.
        view.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // Locale.US keeps a decimal point in the log whatever the default locale is, and
                // one decimal place hides float noise smaller than 0.05.
                calls.add(String.format(Locale.US, "line %.1f %.1f %.1f %.1f", x0, y0, x1, y1));
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                calls.add(String.format(Locale.US, "rect %.1f %.1f %.1f %.1f", left, top, right, bottom));
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Forwards to the float form, so both rect calls are logged the same way.
                drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                calls.add(String.format(Locale.US, "text %s %.1f %.1f", text, x, y));
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                // A path is logged by its bounding box, so two paths with the same bounds are
                // logged alike.
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                calls.add(String.format(Locale.US, "path %.1f %.1f %.1f %.1f", bounds.left, bounds.top, bounds.right, bounds.bottom));
            }
        });
        return calls;
    }

    /** Runs the call on a thread of its own and tells whether it returned within 5 s. */
    private static boolean ends(Runnable call) throws InterruptedException {
        boolean[] returned = {false};
        // Runs the call on its own thread, so a call that never returns fails the test instead of
        // hanging it.
        Thread thread = new Thread(() -> {
            call.run();
            returned[0] = true;
        });
        // A daemon thread left running does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        // Waits at most 5000 ms; if the call throws or is still running, returned stays false.
        thread.join(5000);
        return returned[0];
    }

    @Test
    public void chartsDrawInTheirOwnBoxAndKeepTheirRules() throws InterruptedException {
        // laid out below other views, each draws as it does at the top of its parent
        PieView pie = new PieView(activity);
        Map<String, Integer> errors = new HashMap<>();
        errors.put("Grid Under Voltage", 3);
        pie.setData(errors);
        pie.setErrorNum(3, 0);
        SliderView slider = new SliderView(activity, null);
        slider.setDataArrayList(power);
        BrokenLineView brokenLine = new BrokenLineView(activity);
        brokenLine.setCurveMode(BrokenLineView.PV_MODE);
        // In PV mode the chart is given voltages 1200, 2600 and 4000 with values 500, 900 and 300.
        brokenLine.setIvScanTop(Arrays.asList(1200, 2600, 4000), Arrays.asList(500, 900, 300));
        brokenLine.setXDataYData(Arrays.asList(1200, 2600, 4000), Arrays.asList(500, 900, 300));
        FlexibleBrokenLine flexible = new FlexibleBrokenLine(activity);
        flexible.setIvScanTop(xs, ys);
        flexible.setXDataYData(xs, ys);
        MPPTCurve mppt = new MPPTCurve(activity);
        mppt.setIvScanTop(xs, ys);
        mppt.setXDataYData(xs, ys);
        for (View view : Arrays.asList(pie, slider, brokenLine, flexible, mppt)) {
            // Each call is logged in view-local coordinates, so the log at top 300 must equal the
            // log at top 0; the class name labels any failure.
            assertEquals(view.getClass().getSimpleName(), drawing(view, 0), drawing(view, 300));
        }
        SolarProgressBar progress = new SolarProgressBar(activity, null);
        progress.setProgress(60);
        List<String> blocks = drawing(progress, 0);
        // Only the rect calls are compared for the progress bar; all its other calls are dropped
        // from both logs.
        blocks.removeIf(call -> !call.startsWith("rect"));
        List<String> blocksBelow = drawing(progress, 300);
        blocksBelow.removeIf(call -> !call.startsWith("rect"));
        assertEquals(blocks, blocksBelow);

        // without fill no line runs up to the first point; with fill GeneralBrokenLine fills
        flexible.setFillSize(false);
        mppt.setFillSize(false);
        for (View view : Arrays.asList(flexible, mppt)) {
            List<String> calls = drawing(view, 0);
            // The first point comes from the view's pointList as it was filled by the drawing just
            // made.
            Point first = (view == flexible ? flexible.pointList : mppt.pointList).get(0);
            String toFirst = String.format(Locale.US, " %.1f %.1f", first.getX(), first.getY());
            // A line ending at the first point's coordinates would be a line running up to it, and
            // none may appear when fill is off.
            assertFalse(view.getClass().getSimpleName(), calls.stream().anyMatch(call -> call.startsWith("line") && call.endsWith(toFirst)));
        }
        GeneralBrokenLine general = new GeneralBrokenLine(activity);
        general.setPointLists(Arrays.asList(points), true, null);
        general.setFillSize(true);
        List<String> filled = drawing(general, 0);
        // With fill on, at least one path is drawn, and drawing again logs exactly the same calls.
        assertTrue(filled.stream().anyMatch(call -> call.startsWith("path")));
        assertEquals(filled, drawing(general, 0));

        // PV points line up with the labels, which start at 120 V
        drawing(brokenLine, 0);
        // In the 600-wide box the lowest voltage, 1200, is expected at x = 0 and the highest,
        // 4000, at x = 600.
        assertEquals(0, brokenLine.pointList.get(0).getX(), 0.01);
        assertEquals(600, brokenLine.pointList.get(2).getX(), 0.01);

        // slices are ranked by the range of the data they were last given
        slider.setDataArrayList(Arrays.asList(100, 600));
        // determineColor ranks a value within the range of the list set last. 150 is 10% of the
        // way from 100 to 600 and gets thermodynamic_bar, while 55 is 90% of the way from 10 to 60
        // and gets thermodynamic_bar_4.
        assertEquals(activity.getResources().getColor(R.color.thermodynamic_bar), slider.determineColor(150));
        slider.setDataArrayList(Arrays.asList(10, 60));
        assertEquals(activity.getResources().getColor(R.color.thermodynamic_bar_4), slider.determineColor(55));

        // no data yet: a scroll draws nothing to mark, and empty lists leave the axes finite
        new PVsFragment().refresh();
        BrokenLineView empty = new BrokenLineView(activity);
        // A scroll at x 100 on a chart with no points, followed by a draw, must not throw.
        empty.setIsScrolling(true, 100);
        drawing(empty, 0);
        GeneralBrokenLine cleared = new GeneralBrokenLine(activity);
        // Null point lists followed by a scroll event must not throw either.
        cleared.setPointLists(null, true, null);
        cleared.scrollEvent(100, new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        FlexibleBrokenLine emptyFlexible = new FlexibleBrokenLine(activity);
        // Empty x and y lists must let setIvScanTop return within 5 s.
        assertTrue(ends(() -> emptyFlexible.setIvScanTop(new ArrayList<Float>(), new ArrayList<Float>())));
        MPPTCurve emptyMppt = new MPPTCurve(activity);
        assertTrue(ends(() -> emptyMppt.setIvScanTop(new ArrayList<Float>(), new ArrayList<Float>())));

        // labels in minutes parse in a locale that writes a decimal comma
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The finally block restores the old
        // default even if setIvScanTop throws, so later tests keep their locale.
        try {
            Locale.setDefault(Locale.GERMANY);
            MPPTCurve timed = new MPPTCurve(activity);
            timed.setxAxisTime(true);
            timed.setIvScanTop(xs, ys);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void chartsAndGaugesDrawTheirData() {
        PieView pie = new PieView(activity);
        Map<String, Integer> errors = new HashMap<>();
        errors.put("Grid Under Voltage", 3);
        errors.put("Over Temperature", 1);
        pie.setData(errors);
        pie.setErrorNum(3, 1);
        // drawn only shows that each view paints some non-white pixel for its data.
        assertTrue(drawn(pie) > 0);
        PercentPieView percent = new PercentPieView(activity);
        percent.setPercent(40);
        assertTrue(drawn(percent) > 0);
        SolarProgressBar progress = new SolarProgressBar(activity, null);
        progress.setProgress(60);
        assertTrue(drawn(progress) > 0);
        SliderView slider = new SliderView(activity, null);
        slider.setDataArrayList(power);
        assertTrue(drawn(slider) > 0);

        // Clears the static monitorActivity, so the chart below is drawn with no monitor screen
        // held in that field.
        MonitorActivity.monitorActivity = null;
        BrokenLineView brokenLine = new BrokenLineView(activity);
        brokenLine.setCurveMode(BrokenLineView.IV_MODE);
        brokenLine.setIvScanTop(Arrays.asList(2000, 3000, 4000), Arrays.asList(90, 80, 20));
        brokenLine.setXDataYData(Arrays.asList(2000, 3000, 4000), Arrays.asList(90, 80, 20));
        assertTrue(drawn(brokenLine) > 0);
        FlexibleBrokenLine flexible = new FlexibleBrokenLine(activity);
        flexible.setIvScanTop(xs, ys);
        flexible.setXDataYData(xs, ys);
        assertTrue(drawn(flexible) > 0);
        MPPTCurve mppt = new MPPTCurve(activity);
        mppt.setIvScanTop(xs, ys);
        mppt.setXDataYData(xs, ys);
        assertTrue(drawn(mppt) > 0);
        GeneralBrokenLine general = new GeneralBrokenLine(activity);
        general.setPointLists(Arrays.asList(points), true, null);
        assertTrue(drawn(general) > 0);
    }

    @Test
    public void surfacesAnimateAndTextFits() {
        Activity upgrade = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        AnimationSurfaceView animation = upgrade.findViewById(R.id.animation_surface_view);
        // Starting and then stopping each animation must return without throwing.
        animation.startAnimate();
        animation.stopAnimate();
        WaveSurfaceView wave = new WaveSurfaceView(activity, null);
        wave.setPercent(50);
        // The wave view is given STATE_CHARGING with an empty string, then the same start and
        // stop.
        wave.setState(WaveSurfaceView.STATE_CHARGING, "");
        wave.startAnimate();
        wave.stopAnimate();

        TextView text = new TextView(activity);
        text.setTextSize(40);
        // The text is asked to fit 200 px starting from size 40; adjustTvTextSize must shrink it
        // until it measures at most 190 px and must also set the text.
        TextUtils.adjustTvTextSize(text, 200, "A rather long inverter name");
        assertTrue(text.getPaint().measureText("A rather long inverter name") <= 190);
        assertEquals("A rather long inverter name", text.getText().toString());
    }

    @Test
    public void dialogsPopupsAndIndicatorsShowAndReact() {
        // Each error name is expected on its own line ending in a newline; the second list is
        // empty.
        CurrentErrorDialog dialog = new CurrentErrorDialog(activity, Arrays.asList("Grid Over Voltage"), new ArrayList<String>());
        dialog.show();
        assertEquals("Grid Over Voltage\n", ((TextView) dialog.findViewById(R.id.current_power_error_text_view)).getText().toString());
        // The close icon dismisses the dialog.
        dialog.findViewById(R.id.close_image_view).performClick();
        assertFalse(dialog.isShowing());
        PhotoPickerDialog picker = new PhotoPickerDialog(activity);
        picker.show();
        assertTrue(picker.isShowing());

        final int[] clicked = {-1};
        SpinnerPopupWindow popup = new SpinnerPopupWindow(activity, Arrays.asList("a.bin", "b.bin"),
                (AdapterView<?> parent, View view, int position, long id) -> clicked[0] = position);
        popup.showAsDropDown(activity.getWindow().getDecorView());
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        // Clicking row 1 must pass position 1 to the listener.
        list.performItemClick(null, 1, 1);
        assertEquals(1, clicked[0]);

        LinearLayout dots = new LinearLayout(activity);
        ViewPager pager = new ViewPager(activity);
        ViewPagerIndicator indicator = new ViewPagerIndicator(activity, pager, dots, 3);
        android.graphics.drawable.Drawable selected = dots.getChildAt(0).getBackground();
        // With three dots, page 4 selects dot 1 because 4 mod 3 = 1; dot 1 takes the selected
        // background and dot 0 loses it.
        indicator.onPageSelected(4);
        assertEquals(selected, dots.getChildAt(1).getBackground());
        assertNotEquals(selected, dots.getChildAt(0).getBackground());

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.addItemDecoration(new SpaceItemDecoration(8));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Two items of 10 px each, enough to tell the first item from the last.
                return 2;
            }
        });
        // drawn is used here only to measure and lay out the list, so that its children exist.
        drawn(recycler);
        RecyclerView.LayoutManager manager = recycler.getLayoutManager();
        // The first item gets 8 px above it and the second gets none, while the second gets 8 px
        // below it.
        assertEquals(8, manager.getTopDecorationHeight(recycler.getChildAt(0)));
        assertEquals(0, manager.getTopDecorationHeight(recycler.getChildAt(1)));
        assertEquals(8, manager.getBottomDecorationHeight(recycler.getChildAt(1)));
    }
}
