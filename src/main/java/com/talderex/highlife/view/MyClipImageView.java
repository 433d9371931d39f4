/*
 * Shows a bitmap shrunk to fit the view, dimmed by a translucent overlay, with a square window
 * drawn at full brightness and outlined, which the user drags to choose a crop. setBitmap stores
 * the source, layout(w, h), run from onLayout, builds the scaled copy and every drawing rectangle,
 * onDraw paints them, and the nested gesture listener moves the window through setOffset. The
 * fields scale, startX, startY and clipSize are shared state: layout and setOffset keep them in
 * scaled-image terms, and getClipBitmap multiplies them by scale to cut the same square from the
 * unscaled bitmap. Nothing is drawn until layout has run with a bitmap, since background stays
 * null until then.
 */
package com.talderex.highlife.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import natalya.log.NLog;

public class MyClipImageView extends View {
    /**
     * Smallest side of the crop square in view pixels; it wins over the 80 % rule when the scaled
     * image is small, so the square can be larger than the image.
     */
    private final int MINUM_CLIP_SIZE = 300;
    
    private static final String TAG = MyClipImageView.class.getSimpleName();
    
    private int overlayColor;
    private Paint overlayPaint;
    
    private Rect overlayRect;
    /**
     * Source pixels per displayed pixel, at least 1 because layout only shrinks; getClipBitmap
     * uses it to map the crop back to the source.
     */
    private float scale;
    private Bitmap bitmap; // original bitmap
    private Rect bitmapRect;
    
    private Bitmap background;
    private Rect backgroundRect;
    /**
     * Source rectangle inside background, covering all of it.
     */
    private Rect scaleBitmapRect;
    
    private int clipSize;
    private Rect clipRect;
    private Rect clipBackgroundRect;
    /**
     * Top-left of the crop square measured inside background, not in view coordinates.
     */
    private int startX;
    private int startY;
    
    private float strokeWidth;
    private int strokeColor;
    private Paint strokePaint;
    private Rect strokeRect;
    
    /**
     * Set by setBitmap so the next onLayout rebuilds even when the size is unchanged; cleared
     * after every onLayout.
     */
    private boolean forceLayout;
    
    private GestureDetector mDetector;
    
    public MyClipImageView(Context context) {
        super(context);
        init(context);
    }
    
    public MyClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        NLog.d(TAG, "init");
        
        overlayColor = Color.argb(0x88, 0x88, 0x88, 0x88);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(overlayColor);
        overlayPaint.setStyle(Paint.Style.FILL);
        
        bitmapRect = new Rect();
        backgroundRect = new Rect();
        scaleBitmapRect = new Rect();
        overlayRect = new Rect();
        clipRect = new Rect();
        clipBackgroundRect = new Rect();
        strokeWidth = 2;
        strokeColor = Color.argb(255, 0, 0, 255);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokeRect = new Rect();
        
        mDetector = new GestureDetector(context, new GestureListener());
    }
    
    /**
     * The detector decides; because onDown returns true, the view keeps receiving the rest of each
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        NLog.d(TAG, "onLayout , " + changed + ", " + left + ", " + top + ", " + right + ", " + bottom);
        // Rebuilds only on a size change or a pending setBitmap request, because layout allocates
        // a new scaled bitmap each time.
        if (changed || forceLayout) {
            layout(right - left, bottom - top);
        }
        forceLayout = false;
    }
    
    /**
     * A null bitmap is ignored. Without needsLayout the new source is stored but background is not
     * rebuilt, so the old picture keeps showing until a later layout.
     */
    public void setBitmap(Bitmap bitmap, boolean needsLayout) {
        if (bitmap != null) {
            this.bitmap = bitmap;
            if (needsLayout) {
                forceLayout = needsLayout;
                requestLayout();
            }
            invalidate();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // background is also nulled so onDraw skips drawing rather than touching a recycled
        // bitmap.
        if (background != null && !background.isRecycled()) {
            background.recycle();
            background = null;
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        NLog.d(TAG, "w " + w + ", h " + h + ", oldw " + oldw + ", " + oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            // Order matters: the whole image first, then the overlay dims the view, then the crop
            // part of the same image is painted again undimmed on top, and the outline last so
            // nothing covers it.
            canvas.drawBitmap(background, scaleBitmapRect, backgroundRect, null);
            canvas.drawRect(overlayRect, overlayPaint);
            
            canvas.drawBitmap(background, clipBackgroundRect, clipRect, null);
            canvas.drawRect(strokeRect, strokePaint);
        }
    }

    /**
     * Fits the bitmap inside w×h without enlarging it, centers it, and centers a crop square.
     * Example: a 2000×1000 bitmap in a 1000×800 view gives ratios 2 and 1.25, so it is scaled by 2
     * to 1000×500 at offset (0, 150); clipSize is 400, placed at (300, 200) in the view, so
     * startX/startY are (300, 50).
     */
    public void layout(int w, int h) {
        if (bitmap != null) {
            int newWidth = 0, newHeight = 0;
            overlayRect.set(0, 0, w, h);
            
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            bitmapRect.set(0, 0, oldWidth, oldHeight);
            float horizontalScale = oldWidth / (float) w;
            float verticalScale = oldHeight / (float) h;
            // Both ratios at most 1 means the bitmap already fits, so it is shown at natural size
            // with scale 1.
            if (horizontalScale <= 1 && verticalScale <= 1) {
                newWidth = oldWidth;
                newHeight = oldHeight;
                scale = 1;
            } else if (horizontalScale > verticalScale) {
                newWidth = w;
                newHeight = (int) (oldHeight / horizontalScale);
                scale = horizontalScale;
            } else {
                newHeight = h;
                newWidth = (int) (oldWidth / verticalScale);
                scale = verticalScale;
            }
            
            // Integer division puts an odd leftover pixel on the right or bottom.
            int offsetX = (w - newWidth) / 2;
            int offsetY = (h - newHeight) / 2;
            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }
            backgroundRect.set(offsetX, offsetY, offsetX + newWidth, offsetY + newHeight);
            scaleBitmapRect.set(0, 0, newWidth, newHeight);
            
            background = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            
            clipSize = Math.max((int) (Math.min(newWidth, newHeight) * 0.8), MINUM_CLIP_SIZE);
            int clipX = (w - clipSize) / 2;
            int clipY = (h - clipSize) / 2;
            // Translates the square's view position into background coordinates. The clamps below
            // cover a square larger than the image: a 200×200 bitmap in a 1000×800 view gives
            // clipSize 300 at (350, 250) while the image starts at (400, 300), so start becomes
            // (0, 0) instead of (-50, -50).
            startX = clipX - offsetX;
            startY = clipY - offsetY;
            if (clipX < 0) {
                clipX = 0;
            }
            if (clipY < 0) {
                clipY = 0;
            }
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            
            clipRect.set(clipX, clipY, clipX + clipSize, clipY + clipSize);
            clipBackgroundRect.set(startX, startY, startX + clipSize, startY + clipSize);
            
            // Inset by the stroke width so the outline sits inside the square instead of
            // straddling its edge.
            strokeRect.set(clipRect);
            strokeRect.inset((int) strokeWidth, (int) strokeWidth);
            NLog.d(TAG, "onSizechanged, overlayRect:" + overlayRect + ", bitmapRect:" + bitmapRect);
            NLog.d(TAG, "onSizeChanged, backgroundRect:" + backgroundRect + ", scaleBitmapRect:" + scaleBitmapRect);
            NLog.d(TAG, "onSizeChanged, clipRect:" + clipRect + ", strokeRect:" + strokeRect);
        }
    }
    
    /**
     * Moves the crop square by a drag delta only if it stays entirely inside the displayed image;
     * a move that would cross an edge is dropped whole, not clamped.
     */
    private void setOffset(int xOffset, int yOffset) {
        int newLeft = clipRect.left + xOffset;
        int newTop = clipRect.top + yOffset;
        int newRight = clipRect.right + xOffset;
        int newBottom = clipRect.bottom + yOffset;
        Rect newRect = new Rect(newLeft, newTop, newRight, newBottom);
        if (backgroundRect.contains(newRect)) {
            Rect invalidRect = new Rect(newRect);
            // start position is kept relative to the scaled background
            startX = newLeft - backgroundRect.left;
            startY = newTop - backgroundRect.top;
            // The union of the old and new squares is invalidated so both where the square was and
            // where it goes are repainted.
            invalidRect.union(clipRect);
            clipRect.offset(xOffset, yOffset);
            // clipBackgroundRect moves with clipRect so the undimmed part drawn in onDraw keeps
            // matching the image beneath it.
            clipBackgroundRect.offset(xOffset, yOffset);
            strokeRect.set(clipRect);
            strokeRect.inset((int) strokeWidth, (int) strokeWidth);
            invalidate(invalidRect);
        }
    }
    
    /**
     * Cuts the square under the crop window from the full-size bitmap, or returns null with no
     * bitmap. Continuing the 2000×1000 example: start (300, 50) and size 400 at scale 2 give an
     * 800×800 cut at (600, 100).
     */
    public Bitmap getClipBitmap() {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int clipX, clipY, clipWidth, clipHeight;
            clipX = (int)(startX * scale);
            clipY = (int)(startY * scale);
            // The 300 px minimum can make the window larger than a small bitmap; the cut then
            // takes the bitmap's shorter side.
            clipWidth = Math.min((int)(clipSize * scale), Math.min(bitmap.getWidth(), bitmap.getHeight()));
            clipHeight = clipWidth;
            NLog.d(TAG, "x:" + clipX + ", y:" + clipY + ", size:" + clipWidth + ", width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
            // Pulls the cut back inside the bitmap when scaling the start up pushes its far edge
            // past the border.
            if (clipX + clipWidth > bitmap.getWidth()) {
                clipX = bitmap.getWidth() - clipWidth;
            }
            if (clipY + clipHeight > bitmap.getHeight()) {
                clipY = bitmap.getHeight() - clipHeight;
            }
            newBitmap = Bitmap.createBitmap(bitmap, clipX, clipY, clipWidth, clipHeight);
        }
        return newBitmap;
    }
    
    /**
     * Remembers whether the current gesture began inside the crop square, so only drags that start
     * on the square move it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean mIsInClipView;
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (mIsInClipView) {
                // distanceX/Y are the previous position minus the current one, so they are negated
                // to move the square with the finger.
                setOffset((int)(-1 * distanceX), (int)(-1 * distanceY));
            }
            return true;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            mIsInClipView = clipRect.contains((int)x, (int)y);
            return true;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap ends the gesture without a drag, so the flag is reset.
            mIsInClipView = false;
            return super.onSingleTapUp(e);
        }
    }
}
