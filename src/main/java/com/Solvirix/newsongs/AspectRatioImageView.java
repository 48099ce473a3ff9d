/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally capping the space it
 * can use at a fraction of a chosen ancestor's size. The constructor reads the layout attributes
 * once into final fields. onMeasure first shrinks the available content box to that ancestor cap.
 * It then picks one of three fitting modes and hands exact measure specs to ImageView, adding
 * padding back on.
 */
package com.Solvirix.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean widthFromHeight;
  private final boolean heightFromWidth;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Defaults when an attribute is absent: no aspect flags, no ancestor (-1) and both ratios 1.0.
   * The TypedArray is recycled once all values have been copied out.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
    // aspectFlags is a bit set. Bit 1 derives height from width and bit 2 derives width from
    // height. With both set, the drawable is fitted inside the available box.
    this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
    this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
    this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
    // Sizes exclude padding and are kept as doubles, so the ratio arithmetic below does not
    // truncate until the final rounding.
    double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    View parent;
    // Limit the available size to a fraction of the ancestor with the configured id.
    if(this.parentViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
      // Only the nearest ancestor with the matching id is used, because of the break. If none
      // matches, the available size stays unchanged.
      for(parent = (View)this.getParent(); parent != null; parent = (View)parent.getParent()) {
        if(parent.getId() == this.parentViewId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if(params != null) {
            double w;
            // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
            // so those fall back to the ancestor's last measured width. Example: ratio 0.5,
            // ancestor 600 px wide, 20 px padding gives a cap of 280.
            if(params.width > 0) {
              w = this.widthRatio * params.width - paddingWidth;
            } else {
              w = this.widthRatio * parent.getMeasuredWidth() - paddingWidth;
            }

            double h;
            if(params.height > 0) {
              h = this.heightRatio * params.height - paddingHeight;
            } else {
              h = this.heightRatio * parent.getMeasuredHeight() - paddingHeight;
            }

            // The cap can only shrink the space, never grow it. A non-positive cap is ignored, as
            // when the ancestor has not been measured yet.
            if(w > 0.0D && viewWidth > w) {
              viewWidth = w;
            }

            if(h > 0.0D && viewHeight > h) {
              viewHeight = h;
            }
          }
          break;
        }
      }
    }

    Drawable drawable = this.getDrawable();
    if(drawable != null) {
      if(this.heightFromWidth && this.widthFromHeight) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
          // The smaller scale keeps the whole drawable inside the box. Example: 300x200 space and
          // a 100x100 drawable give factors 3 and 2, so 2 wins and the view measures 200x200 plus
          // padding. Adding 0.5 before the int cast rounds to nearest.
          double factor = Math.min(Math.abs(viewWidth / intrinsicWidth), Math.abs(viewHeight / intrinsicHeight));
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(factor * intrinsicWidth + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(factor * intrinsicHeight + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if(this.heightFromWidth) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        // Drawables without an intrinsic size report -1, so they take ImageView's default
        // measurement.
        if(intrinsicWidth > 0.0D) {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          // Width stays as given and height follows the drawable's ratio. Example: 300 px of width
          // and a 400x200 drawable give a height of 150 plus padding.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(viewWidth * intrinsicHeight / intrinsicWidth + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if(this.widthFromHeight) {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if(intrinsicHeight > 0.0D) {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          // This mirrors the branch above: height stays as given and width follows. Example: 100
          // px of height and a 400x200 drawable give a width of 200 plus padding.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(viewHeight * intrinsicWidth / intrinsicHeight + 0.5D) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  }
}
