/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, adjusting the height, the
 * width or both, as the adjust attribute selects. The constructor reads the XML attributes once
 * into final fields. onMeasure subtracts padding from the spec sizes to get a content box, can
 * shrink that box to a fraction of a chosen ancestor's size, then builds EXACTLY specs and hands
 * them to ImageView's own measuring. With no drawable, no adjust bits, or no positive intrinsic
 * size on the side it needs, the incoming specs are passed through unchanged.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int parentId;
    /**
     * Fractions of the referenced ancestor's width and height, both defaulting to 1; when both are
     * 1 the ancestor cap is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attr) {
        // Uses default style 0, so inflation from XML goes through the one constructor that reads
        // the attributes.
        this(context, attr, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);

        // The TypedArray must be recycled after the last read, which is why recycle comes at the
        // end of the constructor.
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // Bit 1 of adjust adjusts the height and bit 2 adjusts the width, so a value of 3 fits both.
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is referenced, which turns off the cap below.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        double availableWidth = MeasureSpec.getSize(widthSpec);
        double availableHeight = MeasureSpec.getSize(heightSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The sizes exclude padding so the scaling works on the content box; padding is added back
        // when each measured size is built.
        availableWidth = MeasureSpec.getSize(widthSpec) - paddingWidth;
        availableHeight = MeasureSpec.getSize(heightSpec) - paddingHeight;

        // Limit the available space to a fraction of the referenced ancestor's size
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up the ancestors to the first one whose id equals parentId; the break stops
            // the walk at that match.
            while (parent != null) {
                View p = (View) parent;
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        double w,h;
                        // A fixed layout width is used when set; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the ancestor's last measured width.
                        // Example: width 400, widthRatio 0.5 and 20 horizontal padding give a cap
                        // of 180.
                        if (params.width > 0) {
                            w = params.width * widthRatio;
                        } else {
                            w = p.getMeasuredWidth() * widthRatio;
                        }
                        w -= paddingWidth;

                        if (params.height > 0) {
                            h = params.height * heightRatio;
                        } else {
                            h = p.getMeasuredHeight() * heightRatio;
                        }
                        h -= paddingHeight;

                        // A cap applies only when positive, and it can only shrink the available
                        // space, never grow it.
                        if (w > 0) {
                            if (availableWidth > w) {
                                availableWidth = w;
                            }
                        }
                        if (h > 0) {
                            if (availableHeight > h) {
                                availableHeight = h;
                            }
                        }
                    }
                    break;
                }
                parent = p.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Both bits set: the drawable is scaled by the smaller fit factor so it fits the box
            // on both sides. Example: a 200x100 drawable in a 300x300 box gives factors 1.5 and 3,
            // so factor 1.5 and a 300x150 content size.
            if (adjustHeight && adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    double widthFactor = Math.abs(availableWidth / w);
                    double heightFactor = Math.abs(availableHeight / h);
                    double factor = Math.min(widthFactor, heightFactor);
                    w *= factor;
                    h *= factor;
                    // Adding 0.5 before truncating rounds to the nearest pixel; with EXACTLY on
                    // both specs, ImageView takes these sizes as given.
                    int measuredWidth = (int) (w + 0.5) + paddingWidth;
                    int measuredHeight = (int) (h + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustHeight) {
                // Height only: the incoming width spec is kept and the height follows from the
                // content width. Example: a width of 300 with a 200x100 drawable gives a height of
                // 150, plus vertical padding.
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = availableWidth * d.getIntrinsicHeight();
                    h /= w;
                    int measuredHeight = (int) (h + 0.5) + paddingHeight;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustWidth) {
                // Width only: the same rule as the height case, with the width derived from the
                // content height.
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = availableHeight * d.getIntrinsicWidth();
                    w /= h;
                    int measuredWidth = (int) (w + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
