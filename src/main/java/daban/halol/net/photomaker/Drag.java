/*
 * Hosts image and text views that the user moves with one finger, and pinches or twists with two
 * to resize or rotate them. A double tap on a text view opens an editing dialog. AddDraggableView
 * places each child by its top and left margins and gives it one touch listener that every child
 * shares. That listener keeps the gesture state in fields of this class (mode, start point,
 * angles, tap count), so those fields always describe the most recent touch on any child. In the
 * dialog, size, colour, font and shadow changes are applied at once to both the preview and the
 * text view, while text and alignment are copied back only on the positive button.
 */
package daban.halol.net.photomaker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class Drag extends FrameLayout {

    /**
     * Layout params of the child touched most recently, fetched again at the start of every touch
     * event and changed in place to move or resize it.
     */
    FrameLayout.LayoutParams dragParam;

    ImageView remove_view;

    /**
     * Swatches fill indices 1..16 and fonts fill 0..7, so the higher slots of these 20-element
     * arrays stay null.
     */
    ImageView[] colors = new ImageView[20];
    TextView []border = new TextView[20];

    ImageView[] fonts = new ImageView[20];

    /**
     * Filled by AddDraggableView at indices 0..7. The font buttons in the editor index into it, so
     * a child must have been added before any editor opens.
     */
    Typeface[] font_type = new Typeface[20];

    Typeface dubai;
    /**
     * True until the first editor opens in this Drag, across all its text views. That first editor
     * starts empty instead of showing the view's current text.
     */
    boolean first_text = true;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Counts ACTION_DOWNs on text views within the double-tap window. It is shared by all text
     * views, so two quick taps on different text views also count as a double tap.
     */
    int tapCount = 0;
    int linecount =0;


    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    PointF start = new PointF();
    float oldDist = 1f;
    PointF mid = new PointF();
    /**
     * DRAG from the first finger down, ZOOM once a second finger lands far enough from the first,
     * and NONE after the last finger lifts.
     */
    int mode = NONE;

    /**
     * Null outside a two-finger gesture. Rotation is applied only while it is non-null.
     */
    float[] lastEvent = null;
    float startAngle = 0f;
    float newRot = 0f;

    /**
     * Rotation in degrees that the current gesture builds on. It grows by each move's turn and is
     * written to the view.
     */
    float lastr = 0f;

    public Drag(Context context) {
        super(context);
    }

    public Drag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reloads the bundled typefaces on every call, then positions the child at (x, y) from the
     * top-left with a fixed size. Only ImageView and TextView children are added; any other view
     * is ignored.
     */
    public void AddDraggableView(View draggableObject, int x, int y, int width, int height) {

        dubai = Typeface.createFromAsset(getContext().getAssets(), "fonts/sc_dubai.ttf");

        // Loads font0.otf through font7.otf from assets into font_type[0..7].
        for (int i=0;i<=7;i++){
            font_type[i] = Typeface.createFromAsset(getContext().getAssets(),"fonts/font"+ i +".otf");
        }


        FrameLayout.LayoutParams lpDraggableView = new FrameLayout.LayoutParams(width, height);
        // With only TOP gravity, FrameLayout falls back to its left edge horizontally, so
        // leftMargin and topMargin act as the child's x and y.
        lpDraggableView.gravity = Gravity.TOP;
        lpDraggableView.leftMargin = x;
        lpDraggableView.topMargin = y;


        ImageView close_view = new ImageView(getContext());
        close_view.setImageDrawable(getResources().getDrawable(R.drawable.close_view));


        remove_view = new ImageView(getContext());
        remove_view.setImageDrawable(getResources().getDrawable(R.drawable.remove_icon));

        // ImageView is tested first. Anything else that is a TextView, EditText included, takes
        // the text branch.
        if (draggableObject instanceof ImageView) {
            ImageView ivDrag = (ImageView) draggableObject;
            ivDrag.setLayoutParams(lpDraggableView);
            ivDrag.setOnTouchListener(OnTouchToDrag);

            addView(ivDrag);
        } else if (draggableObject instanceof TextView) {
            final TextView tvDrag = (TextView) draggableObject;
            tvDrag.setLayoutParams(lpDraggableView);
            tvDrag.setOnTouchListener(OnTouchToDrag);
            // Text views are made multi-line and set in the bundled sc_dubai face. The dialog's
            // font choices later replace that face.
            tvDrag.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            tvDrag.setSingleLine(false);
            tvDrag.setTypeface(dubai);

            addView(tvDrag);
        }
    }


    /**
     * One instance serves every child, so ImWidth and ImHeight hold the size of whichever view
     * last received a second finger.
     */
    private OnTouchListener OnTouchToDrag = new View.OnTouchListener() {
        public int ImWidth, ImHeight;
        @Override
        public boolean onTouch(final View v, MotionEvent event) {

            // The cast holds for children added through AddDraggableView, which always get
            // FrameLayout.LayoutParams.
            dragParam = (FrameLayout.LayoutParams) v.getLayoutParams();

                // Masking removes the pointer index bits, so a second finger arriving as any
                // pointer still matches ACTION_POINTER_DOWN.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Where the finger is on screen, less where the view stands in the Drag.
                        start.set(event.getRawX() - dragParam.leftMargin, event.getRawY() - dragParam.topMargin);
                        mode = DRAG;
                        lastEvent = null;
                        // Replaces WRAP_CONTENT or any earlier size with the view's current pixel
                        // size, so margin moves and pinch scaling start from concrete numbers.
                        dragParam.height = v.getHeight();
                        dragParam.width = v.getWidth();
                        v.setLayoutParams(dragParam);

                        if (v instanceof TextView) {

                            // The first down posts a reset after 250 ms. A second down before that
                            // reset reaches 2 and opens the editor; a later one counts as a new
                            // single tap.
                            tapCount++;
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    tapCount = 0;
                                }
                            };
                            if (tapCount == 1) {
                                //Single click
                                handler.postDelayed(r, 250);
                            } else if (tapCount == 2) {
                                //Double click

                                tapCount = 0;

                                // Builds the editor from the add_text layout. Every listener below
                                // writes to both the EditText preview and the touched text view v.
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View dialogView = inflater.inflate(R.layout.add_text, null);
                                dialogBuilder.setView(dialogView);

                                final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);
                                final ImageView left = (ImageView) dialogView.findViewById(R.id.left);
                                final ImageView center = (ImageView) dialogView.findViewById(R.id.center);
                                final ImageView right = (ImageView) dialogView.findViewById(R.id.right);
                                final ImageView text_color = (ImageView) dialogView.findViewById(R.id.text_color);
                                final ImageView border_icon = (ImageView) dialogView.findViewById(R.id.border_icon);
                                final SeekBar textsize_bar = (SeekBar) dialogView.findViewById(R.id.textsize_seek);
                                final ImageView textsize_icon = (ImageView) dialogView.findViewById(R.id.textsize_icon);
                                final ImageView font_icon = (ImageView) dialogView.findViewById(R.id.font_icon);
                                final HorizontalScrollView colorView = (HorizontalScrollView) dialogView.findViewById(R.id.color_view);
                                final HorizontalScrollView borderView = (HorizontalScrollView) dialogView.findViewById(R.id.border_view);
                                final HorizontalScrollView fontView = (HorizontalScrollView) dialogView.findViewById(R.id.font_view);

                              // The font, size, colour and border controls each show their own
                              // panel and hide the other three, so at most one panel is visible.
                              // The alignment buttons hide all four.
                              font_icon.setOnClickListener(new OnClickListener() {

                                  @Override
                                  public void onClick(View v) {
                                      colorView.setVisibility(View.INVISIBLE);
                                      borderView.setVisibility(View.INVISIBLE);
                                      textsize_bar.setVisibility(View.INVISIBLE);
                                      fontView.setVisibility(View.VISIBLE);
                                  }
                              });

                                textsize_icon.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        colorView.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.INVISIBLE);
                                        textsize_bar.setVisibility(View.VISIBLE);
                                        // getTextSize is in pixels, so dividing by scaledDensity
                                        // gives sp, the unit setTextSize takes. For example, 75 px
                                        // at scaledDensity 3 shows as progress 25.
                                        textsize_bar.setProgress((int) (edt.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
                                        fontView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // These two panels are hidden before the dialog is shown. The
                                // colour and border panels are hidden just after it is shown, so
                                // the editor opens with no panel visible.
                                textsize_bar.setVisibility(View.INVISIBLE);
                                fontView.setVisibility(View.INVISIBLE);

                                textsize_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        // The size reaches the canvas text as the bar moves. The
                                        // negative button does nothing, so it leaves such changes
                                        // in place.
                                        edt.setTextSize(progress);
                                        ((TextView) v).setTextSize(progress);
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {

                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                    }
                                });
                                // Swatch ids are color1..color16, so index 0 of the array stays
                                // unused.
                                for (int i=1;i<=16;i++) {
                                    // Swatch views are looked up by resource name at run time, so
                                    // the layout must contain views named color1 through color16.
                                    colors[i] = (ImageView) dialogView.findViewById(getResources()
                                            .getIdentifier("color"+i, "id", getContext().getPackageName()));

                                    colors[i].setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View vr) {


                                            ImageView icon = (ImageView) vr;

                                            Drawable color = icon.getDrawable();

                                            // Only swatches whose drawable is a ColorDrawable
                                            // change the colour. Taps on any other swatch do
                                            // nothing.
                                            if (color instanceof ColorDrawable) {
                                                edt.setTextColor(((ColorDrawable)color).getColor());
                                                ((TextView) v).setTextColor(((ColorDrawable)color).getColor());
                                            }


                                        }
                                    });
                                }

                                for (int i=0;i<=7;i++) {
                                        fonts[i] = (ImageView) dialogView.findViewById(getResources()
                                            .getIdentifier("font"+i, "id", getContext().getPackageName()));


                                    // The loop variable cannot be captured by the anonymous
                                    // listener, so each button keeps its own final copy of the
                                    // index.
                                    final int fontIndex = i;
                                    fonts[i].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View vr) {
                                            edt.setTypeface(font_type[fontIndex]);
                                            ((TextView) v).setTypeface(font_type[fontIndex]);

                                        }
                                    });
                                }


                                for (int i=1;i<=16;i++) {
                                    border[i] = (TextView) dialogView.findViewById(getResources()
                                            .getIdentifier("border"+i, "id", getContext().getPackageName()));

                                    border[i].setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View vr) {


                                            // The shadow takes the tapped border swatch's text
                                            // colour. A zero offset with radius 5 draws an outline
                                            // glow around the glyphs, not a drop shadow.
                                            edt.setShadowLayer(5, 0, 0, ((TextView) vr).getCurrentTextColor());
                                            ((TextView) v).setShadowLayer(5, 0, 0, ((TextView) vr).getCurrentTextColor());



                                        }
                                    });
                                }

                                // The preview always starts at 25 sp, whatever the text view's
                                // size. The typeface set here is replaced a few steps later by the
                                // text view's own.
                                edt.setText(((TextView) v).getText());
                                edt.setTextSize(25);
                                edt.setTypeface(dubai);
                                if (first_text){
                                    edt.setText("");
                                    first_text = false;
                                }

                                edt.setTypeface(((TextView) v).getTypeface());
                                edt.setTextColor(((TextView) v).getCurrentTextColor());

                                // getShadowColor exists only from Jelly Bean on. Below that level
                                // the preview starts with no shadow.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    edt.setShadowLayer(7, 0, 0, ((TextView) v).getShadowColor());
                                }


                                left.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        edt.setGravity(Gravity.LEFT);
                                        colorView.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.INVISIBLE);
                                        textsize_bar.setVisibility(View.INVISIBLE);
                                        fontView.setVisibility(View.INVISIBLE);

                                    }
                                });

                                center.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        edt.setGravity(Gravity.CENTER);
                                        colorView.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.INVISIBLE);
                                        textsize_bar.setVisibility(View.INVISIBLE);
                                        fontView.setVisibility(View.INVISIBLE);
                                    }
                                });

                                right.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        edt.setGravity(Gravity.RIGHT);
                                        colorView.setVisibility(View.INVISIBLE);
                                        textsize_bar.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.INVISIBLE);
                                        fontView.setVisibility(View.INVISIBLE);
                                    }
                                });

                                text_color.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        colorView.setVisibility(View.VISIBLE);
                                        textsize_bar.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.INVISIBLE);
                                        fontView.setVisibility(View.INVISIBLE);

                                    }
                                });


                                border_icon.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        colorView.setVisibility(View.INVISIBLE);
                                        borderView.setVisibility(View.VISIBLE);
                                        textsize_bar.setVisibility(View.INVISIBLE);
                                        fontView.setVisibility(View.INVISIBLE);

                                    }
                                });


                                dialogBuilder.setTitle("إضافة نص كتابي");
                                dialogBuilder.setPositiveButton("تم", new DialogInterface.OnClickListener() {
                                    // Only text and gravity need copying here, because the other
                                    // styles were applied live. Both dimensions are set to
                                    // WRAP_CONTENT with at least three lines, so the view resizes
                                    // to fit its new text on the next layout.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((TextView) v).setText(edt.getText().toString());
                                        ((TextView) v).setGravity(edt.getGravity());
                                         linecount = edt.getLineCount();
                                        ((TextView) v).setSingleLine(false);
                                        ((TextView) v).setMinLines(3);
                                        ((TextView) v).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                                        ((TextView) v).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                                        v.requestLayout();
                                    }
                                });
                                dialogBuilder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                                colorView.setVisibility(View.INVISIBLE);
                                borderView.setVisibility(View.INVISIBLE);

                            }

                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Measured in the touched view's coordinates. The 5 px floor keeps oldDist
                        // from being near zero, since it later divides the new distance.
                        oldDist = spacing(event);
                        if (oldDist > 5f) {
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                        // The start angle and a non-null lastEvent are recorded even when zoom
                        // was not entered. Rotation then acts only while in ZOOM.
                        lastEvent = new float[4];
                        lastEvent[0] = event.getX(0);
                        lastEvent[1] = event.getX(1);
                        lastEvent[2] = event.getY(0);
                        lastEvent[3] = event.getY(1);
                        startAngle = rotation(event);
                        // A pinch scales, and a turn rotates, this view from where it stands now.
                        lastr = v.getRotation();
                        // Base size for the pinch. Scaling is always relative to the size at the
                        // moment the second finger landed, not to the previous move.
                        ImHeight = v.getHeight();
                        ImWidth = v.getWidth();
                        break;

                    // The drop uses the same formula as a drag move. After a zoom, the position is
                    // left alone and only the current size is kept.
                    case MotionEvent.ACTION_UP:
                        dragParam.height = v.getHeight();
                        dragParam.width = v.getWidth();

                        if (mode != ZOOM) {
                            dragParam.topMargin = (int) event.getRawY() - (int) start.y;
                            dragParam.leftMargin = (int) event.getRawX() - (int) start.x;
                            v.setLayoutParams(dragParam);
                        }
                        // Lifting only the second finger is not handled, so mode stays ZOOM until
                        // the last finger lifts. One-finger moves in that state match no branch
                        // and leave the view still.
                        mode = NONE;
                        lastEvent = null;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (mode == DRAG) {
                            // The view moves as far as the finger has moved since ACTION_DOWN,
                            // wherever the Drag stands on screen. For example, a view at margins
                            // (20,20) touched at raw (50,60), with the finger now at raw (230,540),
                            // gets leftMargin 200 and topMargin 500.
                            dragParam.topMargin = (int) event.getRawY() - (int) start.y;
                            dragParam.leftMargin = (int) event.getRawX() - (int) start.x;
                            v.setLayoutParams(dragParam);
                        }

                        // Images both scale and rotate, and only while exactly two pointers are
                        // down.
                        if (mode == ZOOM && event.getPointerCount() == 2 && v instanceof ImageView){


                            newRot = rotation(event);
                            // Adding 540 and taking the remainder brings the difference into
                            // -180..180. For example, newRot 170 with startAngle -170 gives (340 +
                            // 540) % 360 - 180 = -20, not 340.
                            float r = (newRot - startAngle + 540f) % 360f - 180f;

                            float newDist = spacing(event);
                            // The view turns with the fingers and its events come in its own frame,
                            // so r is the turn since the last move, in -180..180 degrees. Resizing
                            // is applied only while that stays under 10 degrees either way.
                            if (newDist > 5f && Math.abs(r) < 10f){
                                // For example, a 200x100 view with fingers starting 100 px apart
                                // and now 150 px apart gets scale 1.5 and becomes 300x150.
                                float scale = newDist / oldDist;
                                dragParam.height = (int) (ImHeight*scale);
                                dragParam.width = (int) (ImWidth*scale);
                                v.setLayoutParams(dragParam);
                                v.requestLayout();
                            }

                            // The turn is added to lastr, not set as an absolute angle, so the
                            // rotation builds up over the moves of one gesture.
                            if (lastEvent != null) {
                                v.setRotation(lastr + r);
                                lastr = lastr + r;
                            }


                        }

                        // Text views only rotate. Their turn is the raw angle difference, with no
                        // wrap into -180..180 and no resize.
                        if (mode == ZOOM && event.getPointerCount() == 2 && v instanceof TextView) {
                            newRot = rotation(event);
                            float r = newRot - startAngle;
                            if (lastEvent != null) {
                                v.setRotation(lastr + r);
                                lastr = lastr + r;
                            }
                        }
                        break;
                }

            // Returning true consumes the ACTION_DOWN, which Android needs in order to keep
            // delivering the MOVE and UP events of the same gesture to this listener.
            v.refreshDrawableState();
            v.requestLayout();
            return true;
        }
    };

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1. The event must hold at least two pointers,
        // which both callers ensure.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the angle between the two fingers */
    private float angle(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getX(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }
    /**
     * Store the summed coordinates of the first two fingers
     **/
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x, y);
    }
    /**
     * Calculate the degree to be rotated by.
     *
     * @param event
     * @return Degrees
     */
    private float rotation(MotionEvent event) {
        // atan2 gives the direction from pointer 1 to pointer 0 in -180..180 degrees. Screen y
        // grows downward, so positive angles turn clockwise. For example, pointer 0 at (0,100) and
        // pointer 1 at (0,0) gives 90.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }


    public boolean inside(View v, MotionEvent event) {
        // Compares the event's own coordinates with v's bounds in its parent. The bounds are
        // strict, so a point exactly on an edge counts as outside.
        if (event.getX() > v.getX() && event.getX() < (v.getX() + v.getWidth()) &&
                event.getY() > v.getY() && event.getY() < (v.getY() + v.getHeight()))
            return true;

        return false;
    }
}
