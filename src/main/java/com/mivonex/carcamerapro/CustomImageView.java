/*
 * Draws one bitmap stretched to fill the whole measured area of the view, tinted with a single
 * resource color. The image comes from the image attribute in XML, falling back to an error icon,
 * or from setImageResource.
 */
package com.mivonex.carcamerapro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.AppUtils;

public class CustomImageView extends View {

    private Bitmap image;
    private Rect bounds;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;

    /**
     * Leaves image unset, so setImageResource must run before the view draws.
     */
    public CustomImageView(Context context) {
        super(context);
        initPaint();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the image attribute. When it is absent, the error drawable is used.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
        int resourceId = ta.getResourceId(
                R.styleable.CustomImageView_image,
                R.drawable.ic_error_black_48dp);
        image = AppUtils.drawableToBitmap(context, resourceId);
        ta.recycle();
        initPaint();
    }

    private void initPaint() {
        bounds = new Rect(0, 0, 0, 0);
        int scrimColor = ContextCompat.getColor(getContext(), R.color.function_button_bitmap_tint);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // SRC_ATOP keeps the bitmap's alpha and replaces its color, so only visible pixels take
        // the tint.
        paint.setColorFilter(new PorterDuffColorFilter(scrimColor, PorterDuff.Mode.SRC_ATOP));
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rectangle uses the whole bitmap, scaled to the view without keeping its
        // aspect ratio.
        bounds.set(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(image, null, bounds, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so wrap_content fills the space the parent
        // offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setImageResource(int id) {
        image = AppUtils.drawableToBitmap(getContext(), id);
        // requestLayout and invalidate together make the new bitmap show on the next layout and
        // draw.
        requestLayout();
        invalidate();
    }

}
