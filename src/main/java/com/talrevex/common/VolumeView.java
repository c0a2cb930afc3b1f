/*
 * Draws a vertical volume meter of MAX bars between two asset icons and turns vertical drags into
 * a new level. Layout is scaled from a 640x960 reference to the view's layout-param size; onDraw
 * stores that scale in screenFit, which onTouchEvent uses to convert drag distance into bars. A
 * listener hears each new level during a drag, and -1 when a touch ends close to where it started.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

public class VolumeView extends View {
    private Paint paint = new Paint();
    private OnChangeListener onChangeListener;
    /**
     * Number of bars; current stays within 0 to MAX.
     */
    private int MAX = 20;//最大数
    /**
     * Vertical step between bar tops in reference pixels, and also the drag distance per bar
     * before scaling.
     */
    private int rectMargen = 20;
    private int rectH = 10;
    private int recW = 30;
    /**
     * Scale set by onDraw; stays 1 until the first draw.
     */
    private float screenFit = 1;

    private int current = MAX;

    /**
     * Level and y captured on ACTION_DOWN; each move is measured from them, not from the previous
     * move.
     */
    private int lastVolume = 0;
    private int mMouseDownY = 0;

    //image
    private Bitmap reduceBitmap;
    private Bitmap addBitmap;

    private static final String TAG = "ControllerView";

    private Activity mActivity;
    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, since assets are read through it; any other Context
        // type throws ClassCastException here.
        mActivity = (Activity)context;

        init();

    }

    public VolumeView(Context context) {
        super(context);
        mActivity = (Activity)context;
        init();

    }

    public VolumeView(Context context, AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActivity = (Activity)context;

        init();
    }

    private void init(){
        addBitmap = getBitmapFromAsset("img/rec_sound_switch_on.png");
        reduceBitmap = getBitmapFromAsset("img/rec_sound_switch_off.png");
        // Bar width is taken from the on icon; if that asset fails to load, getBitmapFromAsset
        // returns null and this line throws.
        recW = addBitmap.getWidth();
    }

    public int getMAX() {
        return MAX;
    }

    /**
     * Passes the raw measure specs through as sizes; onDraw reads width and height from the layout
     * params instead, so those have to be exact pixel values.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int viewHeight = layoutParams.height;
        int viewWidth = layoutParams.width;



        // The smaller factor wins so the meter fits both ways; e.g. a 320x600 layout gives hFit
        // 0.625 and wFit 0.5, so fit is 0.5.
        float hFit = viewHeight / 960f;
        float wFit = viewWidth / 640f;
        float fit = wFit < hFit ? wFit : hFit;

        screenFit = fit;

        //画背景
        float rectLeft = viewWidth - recW*2*fit;
        // rectLeft puts the bar column two icon widths in from the right edge, and rectTop centres
        // a stack of both icons plus MAX+2 steps; with 40-pixel icons, step 20, MAX 20 and fit 1
        // the stack is 520 tall and starts (960-520)/2 = 220 down.
        float rectTop = (viewHeight - (addBitmap.getHeight() + reduceBitmap.getHeight() + rectMargen * (MAX + 2))*fit) / 2;
        float rectRight = rectLeft + recW*fit;
        float addBitmapTop = rectTop;
        // Moves rectTop past the top icon and one step, making it the top of the highest bar,
        // while the icon keeps addBitmapTop.
        rectTop = (int) (rectTop + (addBitmap.getHeight() + rectMargen) * fit);// 注意这里其实是y
        float rectBottom = rectTop + rectH * fit;

        canvas.drawBitmap(addBitmap,rectLeft,addBitmapTop,paint);

        paint.setColor(Color.WHITE);
        // Bar i sits MAX-i-1 steps below the top, so bar 0 is lowest; with current 15, bars 15 to
        // 19 are white and bars 0 to 14 yellow.
        for (int i = current; i < MAX; i++) {
            canvas.drawRect(rectLeft, rectTop + rectMargen * fit * (MAX - i - 1), rectRight, rectBottom + rectMargen * (MAX - i - 1) * fit, paint);
        }
        paint.setColor(Color.YELLOW);
        for (int i = 0; i < current; i++) {
            canvas.drawRect(rectLeft, rectTop + rectMargen * fit * (MAX - i - 1), rectRight, rectBottom + rectMargen * (MAX - i - 1) * fit, paint);
        }
        // The off icon sits MAX+1 steps below the highest bar, two steps below the top of the
        // lowest one.
        canvas.drawBitmap(reduceBitmap,rectLeft,rectTop + rectMargen *(MAX + 1) * fit,paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isClick = false;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mMouseDownY = (int) event.getY();
                lastVolume = current;
                break;
            case MotionEvent.ACTION_MOVE:

                // An upward drag gives a positive dis; with step 20 and fit 0.5, a 45-pixel drag
                // is truncated to 4 bars, so current becomes lastVolume+4, then clamped to 0..MAX.
                int dis = (mMouseDownY - (int) event.getY());
                if(dis != 0){
                    int changed = (int)(dis/(rectMargen*screenFit));
                    current = lastVolume + changed;

                    if (current < 0) {
                        current = 0;
                    } else if (current > MAX) {
                        current = MAX;
                    }
                    if (onChangeListener != null) {
                        onChangeListener.onChange(current);
                    }
                    Log.d(TAG,"current:" + current);
                }
                break;

            case MotionEvent.ACTION_UP:
                int delta = mMouseDownY - (int) event.getY();
                // A release within 9 pixels of the press counts as a tap and sends -1, a value
                // outside the 0..MAX level range.
                if ( delta < 10 && delta > -10) {
                    isClick = true;
                    if (onChangeListener != null) {
                        onChangeListener.onChange(-1);
                    }
                }
                break;

            default:
                break;
        }
        // Taps skip the redraw; every other event, including ACTION_DOWN, repaints.
        if (isClick == false) {
            invalidate();
        }

        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public interface OnChangeListener {
        public void onChange(int number);
    }
    /**
     * Returns null when the asset cannot be opened or decoded; init() needs both images to be
     * present.
     */
    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = mActivity.getAssets();
        Bitmap bitmap = null;
        try
        {
            //从assets中获取文件
            InputStream in = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch(Exception e)
        {
            return null;
        }
        return bitmap;
    }
}
