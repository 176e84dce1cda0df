/*
 * Builds a partly visible dial that the user spins by touch to pick one of twelve signs. The view
 * shows the picture and name of the sign six sectors away from the dial's current sector.
 * CompHoros lays out the dial, a centred picture and a hint label, and prepares slide and fade
 * animations. The inner RoundImg turns its image through a matrix while the finger drags and keeps
 * the total turn in rad. On release an AsyncTask keeps the dial coasting with a falling speed,
 * then steps it a degree at a time onto the middle of its 30-degree sector. Each step maps the
 * angle to a sector and updates the shared picture and text views.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * When direct is true the dial is anchored left with blue hint text; otherwise it is anchored
 * right with red text.
 */
public class CompHoros extends FrameLayout {

    /**
     * Xmax minus Xmin gives the 768-pixel reference width that all sizes in this class are written
     * in.
     */
    float Xmin = 0;
    float Ymin = 1280;
    float Ymax = 0;
    float Xmax = 768;
    private Context context;
    private ImageView picture;
    private TextView text;
    private TextView text_help_tab;
    private RoundImg roberto;

    private AutoResizeTextView help_text;
    private AlphaAnimation AlphaAnim;
    private TranslateAnimation translHelp;
    private TranslateAnimation translAnim;
    private float dimens;
    private CompHoros main;

    private String[] horosnames;

    public CompHoros(Context context, TextView text, TextView text_help_tab, LayoutInflater inflater, boolean direct, int size_h) {
        super(context);
        this.context = context;
        this.text = text;
        main = this;
        this.text_help_tab = text_help_tab;

        horosnames = context.getResources().getStringArray(R.array.h_name);
        // On a 1080-pixel-wide screen dimens is 1080 / 768 = 1.40625, so the 140 by 180 hint box
        // becomes 196 by 253 pixels.
        dimens = (context.getResources().getDisplayMetrics().widthPixels / (Xmax - Xmin));

        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        help_text = new AutoResizeTextView(context);
        LayoutParams params_help_text = new LayoutParams((int) (140 * dimens), (int) (180 * dimens));
        params_help_text.gravity = Gravity.CENTER;
        help_text.setLayoutParams(params_help_text);
        help_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 500);
        help_text.setShadowLayer(5, 0, 0, Color.BLACK);
        if (direct) {
            params.gravity = Gravity.LEFT;
            // Negative margins of a third of size_h on each side let the dial reach past the
            // layout edges, so only part of it shows.
            params.leftMargin = -(size_h / 3);
            params.rightMargin = -(size_h / 3);
            help_text.setText(context.getResources().getString(R.string.laundoh));
            help_text.setTextColor(context.getResources().getColor(R.color.top_text_blue));

            // With zero duration and fill-after, this parks text at the offset at once. The next
            // animation, built into the same field, slides it back and is started only on the
            // first touch.
            translAnim = new TranslateAnimation(0, (int) (-220 * dimens), 0, (int) (160 * dimens));
            translAnim.setDuration(0);
            translAnim.setFillAfter(true);
            text.startAnimation(translAnim);

            translAnim = new TranslateAnimation((int) (-220 * dimens), 0, (int) (160 * dimens), 0f);
            translAnim.setDuration(1000);
            translAnim.setStartOffset(400);


        } else {
            params.gravity = Gravity.RIGHT;
            params.leftMargin = -(size_h / 3);
            params.rightMargin = -(size_h / 3);
            help_text.setText(context.getResources().getString(R.string.rsundoh));
            help_text.setTextColor(context.getResources().getColor(R.color.top_text_red));

            // Same scheme as the left variant, with the offset reversed.
            translAnim = new TranslateAnimation(0, (int) (220 * dimens), 0, (int) (-160 * dimens));
            translAnim.setDuration(0);
            translAnim.setFillAfter(true);
            text.startAnimation(translAnim);

            translAnim = new TranslateAnimation((int) (220 * dimens), 0, (int) (-160 * dimens), 0f);
            translAnim.setDuration(1000);
            translAnim.setStartOffset(400);
        }
        this.setLayoutParams(params);

        // The dial is created square, size_h on each side, and setRotate relies on that because it
        // pivots on half the width for both axes.
        roberto = new RoundImg(context, R.drawable.roll, size_h, size_h, direct);
        this.addView(roberto);
        help_text.setGravity(Gravity.CENTER);

        picture = new ImageView(context);
        LayoutParams params2 = new LayoutParams((int) (200 * dimens), (int) (200 * dimens));
        params2.gravity = Gravity.CENTER;

        picture.setLayoutParams(params2);
        this.addView(picture);
        // Added last so the hint draws above the dial and the picture until the first touch
        // removes it.
        this.addView(help_text);

        AlphaAnim = new AlphaAnimation(1f, 0f);
        AlphaAnim.setDuration(1000);

        // Bobs the hint tab down 10 reference pixels and back, two seconds each way, without end,
        // until the first touch fades it.
        translHelp = new TranslateAnimation(0, 0, 0, dimens * 10);
        translHelp.setDuration(2000);
        translHelp.setRepeatCount(Animation.INFINITE);
        translHelp.setRepeatMode(Animation.REVERSE);
        translHelp.setFillAfter(true);
        text_help_tab.startAnimation(translHelp);
    }

    /**
     * The value is the dial's sector number, 0 to 11.
     */
    public int getPosition() {
        return roberto.getPosition();
    }

    /**
     * rad is read on the background thread, but onTouch, the handler posts and onProgressUpdate
     * change it only on the UI thread.
     */
    private class RoundImg extends AppCompatImageView implements OnTouchListener, Runnable {

        private float rad = 0;
        private float downRad = 0;
        private float tmp = 0;
        /**
         * Angular speed in degrees per step, written by touch events and by the coasting loop;
         * volatile so both threads see each other's writes.
         */
        private volatile float acles = 0;
        /**
         * Index of the sign on show, which is six sectors away from the dial's sector.
         */
        private int coutidimg = 0;
        float centerX;
        float centerY;
        float startX;
        float startY;
        private String TAG = "info";

        private Matrix matrix;
        private Context context;
        private AnimateRoll anim;
        private Handler handler;
        private boolean direct;
        private boolean start;

        public RoundImg(Context context, int res, int h, int w, boolean direct) {
            super(context);
            this.context = context;
            this.direct = direct;
            start = true;
            this.setImageResource(res);

            this.setLayoutParams(new LayoutParams(w, h));
            this.setOnTouchListener(this);
            if (direct) {
                // Starting 100 full turns from zero gives a reading of 0, and rad keeps its sign
                // for fewer than 100 turns either way, so its absolute value modulo 360 changes
                // smoothly instead of mirroring at zero.
                rad = 36000;
            } else {
                rad = -36000;
                // The reverse-running dial uses a horizontally mirrored copy of the image.
                this.setImageBitmap(flip(this, 2));
            }

            centerX = w / 2;
            centerY = h / 2;

            this.setScaleType(ScaleType.MATRIX);
            matrix = new Matrix();

            int imgHeight = getDrawable().getIntrinsicHeight();
            int imgWidth = getDrawable().getIntrinsicWidth();
            RectF drawableRect = new RectF(0, 0, imgWidth, imgHeight);
            RectF viewRect = new RectF(0, 0, w, h);
            // Scales the image to fit the view with its aspect kept, aligned top-left; later
            // rotations are added on top of this base.
            matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.START);
            this.setImageMatrix(matrix);
            handler = new Handler();

            // one-degree step forward along the roll direction
            animationSelected = new Runnable() {
                @Override
                public void run() {
                    if (direct)
                        setRotate(rad + 1);
                    else
                        setRotate(rad - 1);

                    setHorosImg(getPosition());
                    Log.e(TAG, "handel");
                }
            };

            // one-degree step backward against the roll direction
            animationSelected2 = new Runnable() {
                @Override
                public void run() {
                    if (direct)
                        setRotate(rad - 1);
                    else
                        setRotate(rad + 1);

                    setHorosImg(getPosition());
                }
            };
        }

        /**
         * dir 2 mirrors left to right, 1 top to bottom, and any other value returns null. The
         * drawable must be a BitmapDrawable or the cast throws.
         */
        private Bitmap flip(ImageView ivImage, int dir) {

            Drawable d = ivImage.getDrawable();
            Bitmap src = ((BitmapDrawable) d).getBitmap();
            Bitmap bmp = null;
            int width = src.getWidth();
            int height = src.getHeight();

            Matrix matrix;
            matrix = new Matrix();
            if (dir == 2) {
                // horizontal
                matrix.preScale(-1, 1);
                bmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
            } else if (dir == 1) {
                // vertical
                matrix.preScale(1, -1);
                bmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
            }
            return bmp;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isEnabled()) return true;

            if (event.getAction() == event.ACTION_DOWN) {
                // Only on the first touch: removes the hint and tab, slides the name label in, and
                // shows the sign for the current sector at once.
                if (start) {
                    main.removeView(help_text);
                    text_help_tab.startAnimation(AlphaAnim);
                    ((CompActivity) context).comp_layout.removeView(text_help_tab);

                    text.startAnimation(translAnim);

                    int tmp = getPosition();
                    // Sector 2 maps to sign 8 and sector 9 to sign 3, six sectors apart with
                    // wrap-around.
                    if (tmp < 6)
                        coutidimg = tmp + 6;
                    else
                        coutidimg = tmp - 6;
                    picture.setImageResource(context.getResources().getIdentifier(
                            "h" + coutidimg, "drawable", "ua.peltano.timeofbirth"));
                    text.setText(horosnames[coutidimg]);
                    start = false;
                }

                startX = event.getX();
                startY = event.getY();

                // Keeping the offset between the finger's angle and the dial's stops the dial from
                // jumping to the finger; later moves set rad to the finger's angle minus this
                // offset.
                downRad = getAngle(startX, startY) - rad;
                // The first move's speed is measured from here, not from the last drag's end.
                tmp = getAngle(startX, startY);

                // A new touch cancels any coast or snap in progress. The interrupted sleep is
                // caught, then the loop sees isCancelled and stops. A release without a move
                // then starts from rest.
                if (anim != null)
                    anim.cancel(true);
                acles = 0;

                // Stops the parent from taking the drag over as its own gesture; released again on
                // lift.
                getParent().requestDisallowInterceptTouchEvent(true);
            }


            if (event.getAction() == event.ACTION_UP) {
                // A new task each time, since an AsyncTask can run only once.
                anim = new AnimateRoll();
                anim.execute("");
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            if (event.getAction() == event.ACTION_MOVE) {
                startX = event.getX();
                startY = event.getY();

                float a = getAngle(startX, startY);
                // setRotate adds only the change since the stored rad to the matrix.
                setRotate(a - downRad);
                setHorosImg(getPosition());

                // acles is the angular speed, the last move's change with the sign flipped. After
                // release it is subtracted from rad, so the roll keeps going the way the finger
                // went. The change is taken into -180..180, as the angle wraps from -360 to 0 at
                // the right horizontal.
                acles = (tmp - a + 540) % 360 - 180;
                // Example: from tmp = -355 to a = -5 the raw change is 350, but (-355 + 5 + 540) %
                // 360 - 180 gives 10, a 10-degree turn through the wrap.
                tmp = a;
            }


            return true;
        }

        /**
         * Maps the sector to the sign six away and loads the drawable named "h" plus that index,
         * looked up by name at run time, along with its name from h_name.
         */
        public void setHorosImg(int pos) {
            if (coutidimg != pos) {
                if (pos < 6)
                    coutidimg = pos + 6;
                else
                    coutidimg = pos - 6;
                picture.setImageResource(context.getResources().getIdentifier(
                        "h" + coutidimg, "drawable", "ua.peltano.timeofbirth"));
                text.setText(horosnames[coutidimg]);
            }

        }

        public int getAngleRoll() {
            // Truncated to whole degrees, 0 to 359, and read the same for both directions since
            // the sign is dropped; rad = -36047.5 reads 47.
            int tmp = (int) (Math.abs(rad) % 360);
            Log.e("Roll", "" + tmp);
            return tmp;
        }

        public int getPosition() {
            // A reading of 47 gives sector 1.
            return getAngleRoll() / 30;
        }

        /**
         * acos of the horizontal offset over the distance gives 0 to 180 for both halves, so
         * points below the centre (screen y grows downward) are moved to 180 to 360; negating
         * gives -360 to 0. Right is 0, up -90, left -180, down -270.
         */
        public float getAngle(float ax, float ay) {
            double gip = Math.sqrt((centerX - ax) * (centerX - ax) + (centerY - ay) * (centerY - ay));
            double angle = Math.acos((ax - centerX) / gip);
            angle = Math.toDegrees(angle);
            if ((ay - centerY) > 0) {
                angle = 180 - angle + 180;
            }
            return (float) ((-1) * angle);
        }

        public void setRotate(float angle) {
            if (rad != angle) {
                // Rotating by the difference keeps earlier turns in the matrix; skipped when the
                // angle is unchanged.
                matrix.postRotate(angle - rad, this.getWidth() / 2, this.getWidth() / 2);
                this.setImageMatrix(matrix);
                this.rad = angle;
            }
        }

        @Override
        public void run() {
            // Same coast and snap as AnimateRoll, but each step is posted to the handler and the
            // loops never check for cancellation.
            while (Math.abs(acles) > 0.01) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRotate(rad - acles);
                        setHorosImg(getPosition());
                    }
                });
                // Dividing by 1.12 every 10 ms, a speed of 10 falls below 0.01 after 61 steps,
                // about 0.6 s.
                acles = (float) (acles / 1.12);

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 15 + 30 times the sector is the middle of the current sector, for example 45 for a
            // reading of 47.
            int tmp = 15;
            for (int i = 0; i < getPosition(); i++) {
                tmp += 30;
            }

            while (getAngleRoll() < tmp) {
                Log.e(TAG, "thear");


                synchronized (animationSelected) {
                    handler.post(animationSelected);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            while (getAngleRoll() > tmp) {

                synchronized (animationSelected2) {
                    handler.post(animationSelected2);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Posted by run() for its one-degree snap steps.
         */
        private Runnable animationSelected;
        private Runnable animationSelected2;

        /**
         * Every rotation goes through publishProgress, so rad and the views change only on the UI
         * thread while the loops and sleeps run in the background.
         */
        class AnimateRoll extends AsyncTask<String, Integer, Boolean> {
            private int tmp;
            /**
             * Degrees per snap step.
             */
            private float speed = 1;

            @Override
            protected Boolean doInBackground(String... params) {
                while (Math.abs(acles) > 0.01) {
                    // Checked each step so that a new touch stops the task at once.
                    if (isCancelled()) {
                        return null;
                    }

                    // Code 0 asks for one coasting step; the UI thread reads acles when it runs,
                    // so it may already see a divided value.
                    publishProgress(0);

                    acles = (float) (acles / 1.12);

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Kept as a field so onProgressUpdate compares against the same target. A reading
                // of 40 gives target 45 and five forward steps; a reading of 50 gives five steps
                // back.
                tmp = 15;
                for (int i = 0; i < getPosition(); i++) {
                    tmp += 30;
                }

                // A forward step raises the reading in both directions: rad + 1 when rad is
                // positive, rad - 1 when negative, each growing its absolute value.
                while (getAngleRoll() < tmp) {
                    if (isCancelled()) {
                        return null;
                    }

                    publishProgress(1);

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // With whole-degree readings and one-degree steps, the loop ends with the reading
                // equal to the target.
                while (getAngleRoll() > tmp) {
                    if (isCancelled()) {
                        return null;
                    }

                    publishProgress(2);

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                switch (values[0]) {
                    case 0:
                        setRotate(rad - acles);
                        setHorosImg(getPosition());
                        break;
                    case 1:
                        // Rechecked here because several steps may be queued before the loop sees
                        // the new reading; without the check the dial could pass the target.
                        if (getAngleRoll() < tmp) {
                            if (direct)
                                setRotate(rad + speed);
                            else
                                setRotate(rad - speed);

                            setHorosImg(getPosition());
                        }

                        break;
                    case 2:
                        if (getAngleRoll() > tmp) {
                            if (direct)
                                setRotate(rad - speed);
                            else
                                setRotate(rad + speed);

                            setHorosImg(getPosition());
                        }

                        break;
                }
            }
        }
    }
}
