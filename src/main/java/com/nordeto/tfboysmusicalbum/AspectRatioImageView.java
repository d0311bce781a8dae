/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio. The constructor reads the
 * layout attributes once into final fields. onMeasure then works in three steps. It first
 * subtracts padding from the incoming specs and can cap the result at a scaled size of a chosen
 * ancestor. It then picks a mode from the two derive flags and derives one or both sides from the
 * drawable's intrinsic size. Finally it hands an EXACTLY spec, with padding added back, to
 * ImageView.onMeasure. When there is no drawable, no flag is set, or the intrinsic size is
 * unknown, it falls back to the default measure.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final double heightRatio;
    /**
     * Stays -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
     */
    private final int parentId;
    private final boolean widthFromHeight;
    /**
     * Both ratios default to 1.0, and the ancestor cap is applied only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes a default style attribute of 0, so only attributes set in the layout or its style
        // are read.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // deriveDimension is a bit set: bit 1 derives height from width and bit 2 derives width from
        // height. With both bits set, the image is fitted inside the available box.
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_deriveDimension, 0) & 1) == 1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_deriveDimension, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The fields hold plain values, so the TypedArray can be returned to the pool right away.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double parentHeight;
        double parentWidth;
        int paddingHoriz = getPaddingLeft() + getPaddingRight();
        int paddingVert = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so an AT_MOST or EXACTLY size is treated the same way as the
        // available size.
        double measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
        double measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
        // Limit the available size to the scaled size of the ancestor with the given id.
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // The search starts at the direct parent and climbs one level at a time. It stops at
            // the first view with a matching id, or when a parent is not a View, as at the root.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (true) {
                View ancestor = parent;
                if (ancestor == null) {
                    break;
                }
                if (ancestor.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // A positive width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured width,
                        // which is 0 before its first measure.
                        if (params.width > 0) {
                            parentWidth = this.widthRatio * params.width;
                        } else {
                            parentWidth = this.widthRatio * ancestor.getMeasuredWidth();
                        }
                        double maxWidth = parentWidth - paddingHoriz;
                        if (params.height > 0) {
                            parentHeight = this.heightRatio * params.height;
                        } else {
                            parentHeight = this.heightRatio * ancestor.getMeasuredHeight();
                        }
                        double maxHeight = parentHeight - paddingVert;
                        // The cap only shrinks the size, and a non-positive maximum is ignored.
                        // Example: widthRatio 0.5 with an 800 px ancestor and 20 px of padding
                        // gives maxWidth 380, so a measured width of 600 becomes 380.
                        if (maxWidth > 0.0d && measuredWidth > maxWidth) {
                            measuredWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && measuredHeight > maxHeight) {
                            measuredHeight = maxHeight;
                        }
                    }
                    // The search ends at the first id match, even when that ancestor has no layout
                    // params.
                    break;
                } else {
                    parent = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                double fWidth = d.getIntrinsicWidth();
                double fHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as color drawables, report -1, so they
                // get the default measure.
                if (fWidth <= 0.0d || fHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale makes the image fit both sides. Example: a 200x100 drawable in
                // a 300x300 space gives scales 1.5 and 3.0; 1.5 wins, so the content is 300x150.
                double ratio = Math.min(Math.abs(measuredWidth / fWidth), Math.abs(measuredHeight / fHeight));
                // Adding 0.5 rounds to the nearest pixel.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) ((fWidth * ratio) + 0.5d)) + paddingHoriz, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(((int) ((fHeight * ratio) + 0.5d)) + paddingVert, View.MeasureSpec.EXACTLY));
                return;
            } else if (this.heightFromWidth) {
                double fWidth = d.getIntrinsicWidth();
                if (fWidth > 0.0d)  {
                    // Height is width times intrinsic height over intrinsic width, and the width
                    // spec is passed on unchanged. Example: width 300 and a 400x200 drawable give
                    // a content height of 150, plus the vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(((int) ((measuredWidth * d.getIntrinsicHeight())/fWidth +0.5d))+ paddingVert, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.widthFromHeight) {
                double fHeight = d.getIntrinsicHeight();
                if (fHeight > 0.0d)  {
                    // Mirrors the height case: width is height times intrinsic width over
                    // intrinsic height, and the height spec is kept.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) ((measuredHeight * d.getIntrinsicWidth() / fHeight) + 0.5d)) + paddingHoriz, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                // With neither flag set, it behaves like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
