/*
 * Drives the launcher screen under Robolectric and checks how the Drag answers finger gestures and
 * its text-editing dialog. Before each test, startLauncher sets up a new MainActivity and looks up
 * its Drag and the Drag's two children. touch builds one multi-pointer MotionEvent and sends it
 * through the activity, and twoFingers and turn chain such events into whole gestures. idle runs
 * whatever the paused main looper has queued, so layout and posted work finish before the
 * assertions. The dialog helpers tap the text twice, take the newest AlertDialog and close it by
 * one of its buttons.
 */
package daban.halol.net.photomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher screen's Drag, its image (200x100 at 20,20) and its text (300x120 at 20,160). Each
 * event goes through the activity, as a finger's does, at a place given in the Drag's coordinates;
 * the Drag itself stands below the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class DragTest {

    /**
     * The pointer index 1 is shifted into the index bits, so the event says the second finger
     * (pointer 1) went down or up rather than the first.
     */
    static final int POINTER2_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    static final int POINTER2_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    Activity activity;
    Drag drag;
    ImageView image;
    TextView text;

    @Before
    public void startLauncher() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the Drag the content frame's only child, so it sits at index 0.
        drag = (Drag) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Children keep the order of MainActivity's AddDraggableView calls: the image first, then
        // the text.
        image = (ImageView) drag.getChildAt(0);
        text = (TextView) drag.getChildAt(1);
        // Runs any layout or posted work left after setup, so sizes such as getWidth are already
        // set when a test starts.
        idle();
    }

    static void idle() {
        // Under Robolectric's paused looper, posted runnables wait until the looper is idled. This
        // runs every task that is already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the screen one event with a finger at each (x, y) pair of the Drag's coordinates. */
    void touch(int action, float... xy) {
        int[] origin = new int[2];
        // The Drag's origin is added to each point below, so callers can give places in the Drag's
        // own coordinates, below the action bar.
        drag.getLocationOnScreen(origin);
        // Each finger takes two values, so an array of four makes a two-finger event.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            props[k] = new MotionEvent.PointerProperties();
            // Ids run 0..n-1, so each pointer's index equals its id.
            props[k].id = k;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = origin[0] + xy[2 * k];
            coords[k].y = origin[1] + xy[2 * k + 1];
        }
        // Down time and event time are both 0 for every event, so the events carry no timing. Only
        // the looper clock, moved by idleFor, separates two taps.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers, one frame {x0, y0, x1, y1} each: down at the first, moves through the rest, up. */
    void twoFingers(float[]... frames) {
        float[] last = frames[frames.length - 1];
        // The plain down carries only the first finger. The second finger joins through
        // POINTER2_DOWN, which reports both fingers at their first frame.
        touch(MotionEvent.ACTION_DOWN, frames[0][0], frames[0][1]);
        touch(POINTER2_DOWN, frames[0]);
        for (int k = 1; k < frames.length; k++) {
            touch(MotionEvent.ACTION_MOVE, frames[k]);
            // Runs work posted by each move before the next one is sent.
            idle();
        }
        // The second finger lifts while both are still reported, and then the first lifts alone,
        // which mirrors how the gesture started.
        touch(POINTER2_UP, last);
        touch(MotionEvent.ACTION_UP, last[0], last[1]);
        idle();
    }

    /** The first finger stays at v's (50,50); the second, 100 px to its right, turns round it. */
    void turn(View v, double... degrees) {
        // For the image at 20,20, the first finger stays at 70,70 and the second starts at 170,70.
        float x = v.getLeft() + 50, y = v.getTop() + 50;
        float[][] frames = new float[degrees.length + 1][];
        frames[0] = new float[] {x, y, x + 100, y};
        for (int k = 0; k < degrees.length; k++) {
            double a = Math.toRadians(degrees[k]);
            // y grows downward, so a positive angle turns the second finger clockwise on screen.
            // At 30 degrees it moves to about (x+86.6, y+50).
            frames[k + 1] = new float[] {x, y, x + (float) (100 * Math.cos(a)), y + (float) (100 * Math.sin(a))};
        }
        twoFingers(frames);
    }

    static float angle(View v) {
        // Folds any rotation into 0..360. For example, -350 % 360 is -350, plus 360 gives 10, and
        // 10 % 360 stays 10.
        return ((v.getRotation() % 360) + 360) % 360;
    }

    void tapText() {
        // The point 50,200 lies within the text (20..320 wide, 160..280 high) and below the image,
        // which ends at 120.
        touch(MotionEvent.ACTION_DOWN, 50, 200);
        touch(MotionEvent.ACTION_UP, 50, 200);
    }

    AlertDialog doubleTapText() {
        tapText();
        tapText();
        // Both taps go out with no clock advance between them. The result is null when no dialog
        // has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void close(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's dismissal and listener work are posted, so they only run here.
        idle();
    }

    /** Of the four panels, only the one with the given id shows. */
    static void assertOnlyPanel(AlertDialog dialog, int id) {
        for (int panel : new int[] {R.id.color_view, R.id.border_view, R.id.textsize_seek, R.id.font_view}) {
            // The hidden panels must be INVISIBLE, not GONE.
            assertEquals(panel == id ? View.VISIBLE : View.INVISIBLE, dialog.findViewById(panel).getVisibility());
        }
    }

    @Test
    public void launcherShowsAnImageAndATextInADrag() {
        assertEquals(2, drag.getChildCount());
        assertTrue(image.getDrawable() != null);
        // The width passed to AddDraggableView only shows here after the layout pass that setup
        // and idle ran.
        assertEquals(200, image.getWidth());
        assertTrue(text.getText().length() > 0);
        assertEquals(120, text.getHeight());
    }

    @Test
    public void addDraggableViewPlacesAnImage() {
        ImageView added = new ImageView(activity);
        drag.AddDraggableView(added, 10, 30, 50, 60);

        assertSame(added, drag.getChildAt(2));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) added.getLayoutParams();
        // The four numbers passed to AddDraggableView land, in order, as the left margin, top
        // margin, width and height.
        assertEquals(10, params.leftMargin);
        assertEquals(30, params.topMargin);
        assertEquals(50, params.width);
        assertEquals(60, params.height);
        assertEquals(Gravity.TOP, params.gravity);
    }

    @Test
    public void addDraggableViewSetsATextInDubaiAndIgnoresOtherViews() {
        TextView added = new TextView(activity);
        drag.AddDraggableView(added, 0, 0, 100, 50);
        drag.AddDraggableView(new View(activity), 0, 0, 100, 50);

        // The launcher's two children plus the TextView make three, so the plain View is not added
        // at all.
        assertEquals(3, drag.getChildCount());
        assertEquals(drag.dubai, added.getTypeface());
    }

    @Test
    public void oneFingerDragKeepsTheGrabOffset() {
        // The grab at 50,60 is 30,40 inside the image at 20,20. Moving to 230,540 gives margins
        // 230-30=200 and 540-40=500.
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_MOVE, 230, 540);
        touch(MotionEvent.ACTION_UP, 230, 540);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        assertEquals(200, params.leftMargin);
        assertEquals(500, params.topMargin);
    }

    @Test
    public void pinchResizesTheImageAndLeavesItsPosition() {
        // The fingers start 100 apart and end 150 apart, a ratio of 1.5, so 200x100 becomes
        // 300x150 while the margins stay at 20,20.
        twoFingers(new float[] {70, 70, 170, 70}, new float[] {60, 70, 210, 70});

        assertEquals(300, image.getWidth());
        assertEquals(150, image.getHeight());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(20, params.topMargin);
    }

    @Test
    public void pinchNeverResizesATextNorFingersUnder5PxApart() {
        // Both fingers are on the text (y 210), and its 300x120 size must survive a 100-to-150
        // spread.
        twoFingers(new float[] {70, 210, 170, 210}, new float[] {70, 210, 220, 210});
        // The fingers start only 3 px apart on the image, and the later 150 px spread must not
        // resize it.
        twoFingers(new float[] {70, 70, 73, 70}, new float[] {70, 70, 220, 70});

        assertEquals(300, text.getWidth());
        assertEquals(120, text.getHeight());
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
    }

    @Test
    public void pinchScalesThePinchedViewsOwnSize() {
        // A tap on the text comes first. The pinch on the image must still scale the image's own
        // 200x100 by 150/100.
        tapText();
        twoFingers(new float[] {70, 70, 170, 70}, new float[] {70, 70, 220, 70});

        assertEquals(300, image.getWidth());
        assertEquals(150, image.getHeight());
    }

    @Test
    public void twoFingersRotateByTheAngleTheyTurn() {
        // Five steps of 2 degrees each end 10 degrees from the first frame, which is the angle
        // asserted.
        turn(image, 2, 4, 6, 8, 10);
        turn(text, 30);

        assertEquals(10, angle(image), 0.01);
        assertEquals(30, angle(text), 0.01);
    }

    @Test
    public void rotationGoesOnFromTheViewsOwnAngle() {
        turn(image, 10);
        // A zero turn on the text sits between the two image turns. The image still ends at
        // 10+10=20, so each gesture adds to the touched view's own angle.
        turn(text, 0);
        turn(image, 10);

        assertEquals(0, angle(text), 0.01);
        assertEquals(20, angle(image), 0.01);
    }

    @Test
    public void insideIsStrictlyWithinTheBounds() {
        // The events are made directly in the Drag's coordinates, and the image spans 20..220 by
        // 20..120. 21,119 is within it, while 20,50 (left edge) and 100,120 (bottom edge) count as
        // outside.
        assertTrue(drag.inside(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 21, 119, 0)));
        assertFalse(drag.inside(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
        assertFalse(drag.inside(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 120, 0)));
        assertFalse(drag.inside(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0)));
    }

    @Test
    public void doubleTapEditsTheTextAndItsAlignment() {
        AlertDialog dialog = doubleTapText();
        assertEquals("إضافة نص كتابي", shadowOf(dialog).getTitle().toString());
        EditText edit = dialog.findViewById(R.id.edit1);
        edit.setText("مرحبا");
        int[][] alignments = {{R.id.left, Gravity.LEFT}, {R.id.right, Gravity.RIGHT}, {R.id.center, Gravity.CENTER_HORIZONTAL}};
        for (int[] alignment : alignments) {
            dialog.findViewById(alignment[0]).performClick();
            // Only the horizontal bits are compared, because the field's vertical gravity is not
            // under test.
            assertEquals(alignment[1], edit.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        close(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("مرحبا", text.getText().toString());
        // The last alignment clicked was center, and the text ends with full CENTER gravity, three
        // minimum lines and wrapped size.
        assertEquals(Gravity.CENTER, text.getGravity());
        assertEquals(3, text.getMinLines());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.getLayoutParams().height);
    }

    @Test
    public void tapsFurtherApartThan250MsOpenNoDialog() {
        tapText();
        // Advances the looper clock by 300 ms, more than the 250 ms the test name allows between
        // the taps of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tapText();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstEditorStartsEmptyCancelKeepsTheTextAndLaterEditorsShowIt() {
        String prompt = text.getText().toString();
        AlertDialog first = doubleTapText();
        EditText edit = first.findViewById(R.id.edit1);
        // The field starts empty even though the text shows its prompt.
        assertEquals("", edit.getText().toString());
        edit.setText("مرحبا");
        close(first, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(prompt, text.getText().toString());

        EditText later = doubleTapText().findViewById(R.id.edit1);
        // Cancel left the prompt in place, and a later editor starts from the text's current
        // words.
        assertEquals(prompt, later.getText().toString());
    }

    @Test
    public void eachSwatchColoursTheFieldAndTheText() {
        AlertDialog dialog = doubleTapText();
        dialog.findViewById(R.id.text_color).performClick();
        assertOnlyPanel(dialog, R.id.color_view);
        EditText edit = dialog.findViewById(R.id.edit1);
        Set<Integer> seen = new HashSet<>();
        for (int k = 1; k <= 16; k++) {
            // Indices 1..16 are checked; index 0 is not.
            ImageView swatch = drag.colors[k];
            swatch.performClick();
            int colour = ((ColorDrawable) swatch.getDrawable()).getColor();
            assertEquals(colour, edit.getCurrentTextColor());
            assertEquals(colour, text.getCurrentTextColor());
            seen.add(colour);
        }
        // Sixteen distinct colours show that no two swatches share a colour.
        assertEquals(16, seen.size());
    }

    @Test
    public void eachGlowSampleGlowsInItsOwnColour() {
        AlertDialog dialog = doubleTapText();
        dialog.findViewById(R.id.border_icon).performClick();
        assertOnlyPanel(dialog, R.id.border_view);
        EditText edit = dialog.findViewById(R.id.edit1);
        Set<Integer> seen = new HashSet<>();
        for (int k = 1; k <= 16; k++) {
            TextView sample = drag.border[k];
            sample.performClick();
            // The glow takes the sample's own text colour, with a shadow radius of 5 on the text.
            assertEquals(sample.getCurrentTextColor(), edit.getShadowColor());
            assertEquals(sample.getCurrentTextColor(), text.getShadowColor());
            assertEquals(5, text.getShadowRadius(), 0);
            seen.add(sample.getCurrentTextColor());
        }
        assertEquals(16, seen.size());
    }

    /** At xhdpi a scaled point is two pixels, and the field starts at 25 sp. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeBarSizesTheFieldAndTheText() {
        AlertDialog dialog = doubleTapText();
        dialog.findViewById(R.id.textsize_icon).performClick();
        assertOnlyPanel(dialog, R.id.textsize_seek);
        EditText edit = dialog.findViewById(R.id.edit1);
        SeekBar bar = dialog.findViewById(R.id.textsize_seek);
        // Progress counts scaled points, so 25 gives 50 px at xhdpi and 40 gives 80 px.
        assertEquals(25, bar.getProgress());
        assertEquals(50, edit.getTextSize(), 0);

        bar.setProgress(40);
        assertEquals(80, edit.getTextSize(), 0);
        assertEquals(80, text.getTextSize(), 0);
    }

    @Test
    public void eachFontButtonSetsItsFont() {
        AlertDialog dialog = doubleTapText();
        dialog.findViewById(R.id.font_icon).performClick();
        assertOnlyPanel(dialog, R.id.font_view);
        EditText edit = dialog.findViewById(R.id.edit1);
        Set<Object> seen = new HashSet<>();
        for (int k = 0; k <= 7; k++) {
            drag.fonts[k].performClick();
            // Button k maps to font_type[k] at the same index, and eight distinct typefaces are
            // expected across indices 0..7.
            assertSame(drag.font_type[k], edit.getTypeface());
            assertSame(drag.font_type[k], text.getTypeface());
            seen.add(text.getTypeface());
        }
        assertEquals(8, seen.size());
    }
}
