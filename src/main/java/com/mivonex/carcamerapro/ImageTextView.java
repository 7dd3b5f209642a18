/*
 * Draws a button face with a caption near the bottom and one centre content above it, chosen at
 * draw time: three stacked lines if line1 is set, otherwise a single large text, otherwise a
 * tinted bitmap. Sizes, colours and paddings come from XML attributes or, in the code-only
 * constructors, from fixed resources, and initPaints then builds one Paint per element. onMeasure
 * computes centerX, contentWidth, textBaseline and measuredWidth, which onDraw reads, so a measure
 * pass must come before drawing. Setters change a field or paint, call requestLayout when the size
 * may change and call invalidate to redraw.
 */
package com.mivonex.carcamerapro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.AppUtils;

public class ImageTextView extends View {

    private Paint textPaint;
    private Paint bigTextPaint;
    private Paint bitmapPaint;
    private Rect imageBounds;
    private Bitmap image;
    private String text;
    private String bigText;
    private int textColor;
    private int bigTextColor;
    private int bitmapTint;
    private int textSize;
    private int bigTextSize;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private float viewWidth;
    private float viewHeight;
    private int centerX;
    /**
     * Holds Paint.ascent(), which is negative, so measureHeight negates it to get the height above
     * the baseline.
     */
    private int fontAscent;
    /**
     * Side of the square image area: the width spec size minus horizontal padding, set in
     * measureWidth and read by measureHeight and onDraw.
     */
    private int contentWidth;
    private int measuredWidth;
    /**
     * Half the measured height; onDraw places the large text relative to it.
     */
    private int textBaseline;
    private int extraPadding;
    private int mediumCenterTextSize;
    private int mediumTextSize;
    private String line1;
    private String line2;
    private String line3;
    private Paint line1Paint;
    private Paint line2Paint;
    private Paint line3Paint;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes missing from the XML fall back to these defaults: null strings, 0 px sizes
        // and padding, a white caption and tint, and transparent large text.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        // Without an image attribute the error drawable is loaded in its place.
        image = AppUtils.drawableToBitmap(
                context,
                attributes.getResourceId(
                        R.styleable.ImageTextView_image,
                        R.drawable.ic_error_black_48dp
                )
        );

        String text = attributes.getString(R.styleable.ImageTextView_captionText);
        String line1 = attributes.getString(R.styleable.ImageTextView_line1);
        String line2 = attributes.getString(R.styleable.ImageTextView_line2);
        String line3 = attributes.getString(R.styleable.ImageTextView_line3);

        String bigText = attributes.getString(R.styleable.ImageTextView_bigText);
        // Fields are assigned only for attributes that are present, so absent ones stay null; a
        // non-null line1 later takes precedence over bigText and image in onDraw.
        if (text != null) this.text = text;
        if (line1 != null) this.line1 = line1;
        if (line2 != null) this.line2 = line2;
        if (line3 != null) this.line3 = line3;
        if (bigText != null) this.bigText = bigText;

        textSize = attributes.getDimensionPixelSize(R.styleable.ImageTextView_captionTextSize, 0);
        bigTextSize = attributes.getDimensionPixelSize(R.styleable.ImageTextView_bigTextSize, 0);
        mediumTextSize = attributes.getDimensionPixelSize(R.styleable.ImageTextView_mediumTextSize, 0);
        mediumCenterTextSize = attributes.getDimensionPixelSize(R.styleable.ImageTextView_mediumCenterTextSize, 0);
        textColor = attributes.getColor(R.styleable.ImageTextView_captionTextColor, Color.WHITE);
        bigTextColor = attributes.getColor(R.styleable.ImageTextView_bigTextColor, Color.TRANSPARENT);
        bitmapTint = attributes.getColor(R.styleable.ImageTextView_bitmapTint, Color.WHITE);
        paddingLeft = attributes.getDimensionPixelSize(
                R.styleable.ImageTextView_innerPaddingLeft, 0
        );
        paddingRight = attributes.getDimensionPixelSize(
                R.styleable.ImageTextView_innerPaddingRight, 0
        );
        paddingTop = attributes.getDimensionPixelSize(
                R.styleable.ImageTextView_innerPaddingTop, 0
        );
        paddingBottom = attributes.getDimensionPixelSize(
                R.styleable.ImageTextView_innerPaddingBottom, 0
        );
        extraPadding = attributes.getDimensionPixelSize(
                R.styleable.ImageTextView_extraPadding,
                0
        );
        // The TypedArray is recycled after the last read and must not be used after this point.
        attributes.recycle();

        // Runs last because every paint is built from the sizes and colours read above.
        initPaints();

    }

    /**
     * Builds a function button in code; a bitmapId of 0 leaves image null, so onDraw shows bigText
     * if it is set and otherwise no centre content.
     */
    public ImageTextView(Context context, int bitmapId, String text, String bigText) {
        super(context);

        if (bitmapId != 0) {
            image = AppUtils.drawableToBitmap(
                    context,
                    bitmapId
            );
        }

        this.text = text;
        this.bigText = bigText;
        this.textSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_text_size);
        this.bigTextSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_big_text_size);
        this.textColor = ContextCompat.getColor(context, R.color.function_button_text_color);
        this.bigTextColor = ContextCompat.getColor(context, R.color.function_button_big_text_color);
        this.paddingLeft = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_left
        );
        this.paddingRight = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_right
        );
        this.paddingTop = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_top
        );
        this.paddingBottom = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_bottom
        );
        this.bitmapTint = ContextCompat.getColor(context, R.color.function_button_bitmap_tint);
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_function_button_background));

        initPaints();

    }

    /**
     * Builds a three-line function button in code; no bitmap is loaded, and a non-null line1 makes
     * onDraw draw the lines instead of bigText.
     */
    public ImageTextView(Context context, String text, String bigText, String line1,
                         String line2, String line3) {
        super(context);

        this.text = text;
        this.bigText = bigText;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.textSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_text_size);
        this.mediumTextSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_medium_text_size);
        this.mediumCenterTextSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_medium_center_text_size);
        this.bigTextSize = context.getResources().getDimensionPixelSize(R.dimen.function_button_big_text_size);
        this.textColor = ContextCompat.getColor(context, R.color.function_button_text_color);
        this.bigTextColor = ContextCompat.getColor(context, R.color.function_button_big_text_color);
        this.paddingLeft = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_left
        );
        this.paddingRight = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_right
        );
        this.paddingTop = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_top
        );
        this.paddingBottom = context.getResources().getDimensionPixelSize(
                R.dimen.function_button_padding_bottom
        );
        this.bitmapTint = ContextCompat.getColor(context, R.color.function_button_bitmap_tint);
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_function_button_background));

        initPaints();

    }

    /**
     * Builds the paints from the current fields; all three line paints use bigTextColor, and only
     * line2 takes the medium-centre size.
     */
    private void initPaints() {

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        // Centre alignment makes the x passed to drawText the middle of the string, so centerX
        // centres every text.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        bigTextPaint = new Paint();
        bigTextPaint.setAntiAlias(true);
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        bigTextPaint.setColor(bigTextColor);

        line1Paint = new Paint();
        line1Paint.setAntiAlias(true);
        line1Paint.setTextSize(mediumTextSize);
        line1Paint.setTextAlign(Paint.Align.CENTER);
        line1Paint.setColor(bigTextColor);

        line2Paint = new Paint();
        line2Paint.setAntiAlias(true);
        line2Paint.setTextSize(mediumCenterTextSize);
        line2Paint.setTextAlign(Paint.Align.CENTER);
        line2Paint.setColor(bigTextColor);

        line3Paint = new Paint();
        line3Paint.setAntiAlias(true);
        line3Paint.setTextSize(mediumTextSize);
        line3Paint.setTextAlign(Paint.Align.CENTER);
        line3Paint.setColor(bigTextColor);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        // SRC_ATOP keeps the bitmap's alpha but replaces its colours with the tint, turning an
        // icon into a single-colour shape.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(bitmapTint, PorterDuff.Mode.SRC_ATOP));
        bitmapPaint.setDither(true);

        // Reused by onDraw on every frame rather than allocating a new Rect.
        imageBounds = new Rect(0, 0, 0, 0);

        // Asset fonts are skipped when the view is rendered in the layout editor, so the paints
        // keep the default typeface there.
        if (!isInEditMode()) {

            textPaint.setTypeface(
                    Typeface.createFromAsset(
                            getContext().getAssets(), "fonts/Roboto-Bold.ttf"
                    )
            );

            bigTextPaint.setTypeface(
                    Typeface.createFromAsset(
                            getContext().getAssets(), "fonts/Roboto-Black.ttf"
                    )
            );

            line1Paint.setTypeface(
                    Typeface.createFromAsset(
                            getContext().getAssets(), "fonts/Roboto-Black.ttf"
                    )
            );

            line2Paint.setTypeface(
                    Typeface.createFromAsset(
                            getContext().getAssets(), "fonts/Roboto-Black.ttf"
                    )
            );

            line3Paint.setTypeface(
                    Typeface.createFromAsset(
                            getContext().getAssets(), "fonts/Roboto-Black.ttf"
                    )
            );
        }

    }

    /**
     * Besides the height, this sets fontAscent and textBaseline; it reads contentWidth, so
     * onMeasure has to call measureWidth first.
     */
    private int measureHeight(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int measuredHeight;

        fontAscent = (int) textPaint.ascent();

        if (specMode == MeasureSpec.EXACTLY) {

            measuredHeight = specSize;

        } else {

            // text height plus vertical padding plus room for the square image
            measuredHeight = ((int) (-fontAscent + textPaint.descent()) + paddingTop
                    + paddingBottom + contentWidth);

            // Under AT_MOST the result is always specSize, because it is raised to at least
            // specSize and then capped at it. Example: ascent -30, descent 8, padding 10 and 10,
            // and contentWidth 100 give a desired height of 158; with AT_MOST 120 it becomes 158,
            // then 120.
            if (specSize > measuredHeight) measuredHeight = specSize;
            if (specMode == MeasureSpec.AT_MOST) measuredHeight = Math.min(measuredHeight, specSize);
        }

        // Taken from the final height, whether exact or computed.
        textBaseline = measuredHeight / 2;

        return measuredHeight;

    }

    private int measureWidth(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int measuredWidth;

        if (specMode == MeasureSpec.EXACTLY) {
            measuredWidth = specSize;
        } else {
            // The desired width is the caption's width plus horizontal padding, so text must be
            // set before a measure pass that is not EXACTLY.
            measuredWidth = (int) textPaint.measureText(text) + paddingLeft + paddingRight;
            if (specSize > measuredWidth) measuredWidth = specSize;
            if (specMode == MeasureSpec.AT_MOST) measuredWidth = Math.min(measuredWidth, specSize);
        }

        centerX = measuredWidth / 2;

        // Based on specSize rather than the chosen width: a spec of 120 with 10 px padding on each
        // side gives 100.
        contentWidth = specSize - paddingLeft - paddingRight;

        this.measuredWidth = measuredWidth;

        return measuredWidth;

    }

    /**
     * The centre content follows a precedence of lines, then bigText, then image; the caption is
     * drawn in every case, with its baseline at 85% of the height.
     */
    @Override protected void onDraw(Canvas canvas) {

        if (line1 != null) {
            // Line baselines sit at fixed fractions of the height; for 200 px they fall at 60, 88
            // and 132. line2 and line3 are drawn whenever line1 is set.
            canvas.drawText(line1, centerX, viewHeight  * 0.3f, line1Paint);
            canvas.drawText(line2, centerX, viewHeight  * 0.44f, line2Paint);
            canvas.drawText(line3, centerX, viewHeight  * 0.66f, line3Paint);
        }
        else if (bigText != null) {
            // The baseline is the vertical middle shifted down by paddingTop and up by the caption
            // paint's descent; a height of 160, padding of 10 and descent of 8 give 80 + 10 - 8 =
            // 82.
            canvas.drawText(bigText, centerX, textBaseline + paddingTop - textPaint.descent(), bigTextPaint);
        } else if (image != null) {
            // The box is contentWidth tall and measuredWidth minus padding wide, which is square
            // when the width equals the spec size, as under EXACTLY or AT_MOST.
            imageBounds.set(
                    paddingLeft,
                    paddingTop,
                    measuredWidth - paddingRight,
                    contentWidth + paddingTop
            );
            // A null source rect scales the whole bitmap into imageBounds.
            canvas.drawBitmap(image, null, imageBounds, bitmapPaint);
        }

        canvas.drawText(text, centerX, viewHeight * 0.85f, textPaint);

    }

    /**
     * Width is measured first because measureHeight uses the contentWidth that measureWidth sets.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = measureWidth(widthMeasureSpec);
        viewHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension((int) viewWidth, (int) viewHeight);

    }

    /**
     * Switches the centre content to large text by dropping the bitmap; setImage reverses this,
     * and lines, if set, still take precedence.
     */
    public void setBigText(String bigText) {
        this.bigText = bigText;
        image = null;
        requestLayout();
        invalidate();
    }

    /**
     * Changes only the paint, so a later setEnabled replaces this colour with bigTextColor or
     * gray.
     */
    public void setBigTextColor(int color) {
        bigTextPaint.setColor(color);
        invalidate();
    }

    public void setBigTextSize(int size) {
        bigTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    /**
     * setEnabled rebuilds this filter from bitmapTint, which replaces the colour set here.
     */
    public void setBitmapColor(int color) {
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    /**
     * When disabled, the caption, large text and bitmap turn gray; when enabled, they get back the
     * colours read at construction. The line paints keep their colour either way.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textPaint.setColor(enabled ? textColor : Color.GRAY);
        bigTextPaint.setColor(enabled ? bigTextColor : Color.GRAY);
        // The bitmap is drawn through the colour filter, so the filter carries the gray.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(enabled ? bitmapTint : Color.GRAY, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    /**
     * Clearing bigText lets onDraw fall through to the image branch, unless line1 is set.
     */
    public void setImage(int drawableResId) {
        image = AppUtils.drawableToBitmap(getContext(), drawableResId);
        bigText = null;
        requestLayout();
        invalidate();
    }

    /**
     * Layout is requested because the caption's width feeds measureWidth whenever the width spec
     * is not EXACTLY.
     */
    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    /**
     * A later setEnabled replaces this colour with textColor or gray.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * The caption size feeds both measures: its width in measureWidth and its ascent and descent
     * in measureHeight.
     */
    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    /**
     * Passing a null line1 returns the centre to bigText or the image; with line1 set, line2 and
     * line3 are drawn as well.
     */
    public void setLines(String line1, String line2, String line3) {
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        requestLayout();
        invalidate();

    }
}
