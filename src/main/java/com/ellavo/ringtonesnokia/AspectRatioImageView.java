/*
 * Sizes an ImageView from its drawable's proportions, within the space its parent offers minus
 * padding, and can narrow that space to a fraction of an ancestor view's size. The constructor
 * reads the measureBy flags, the ancestor id and the two ratios once from XML attributes.
 * onMeasure first works out the usable width and height. Then, depending on the flags, it fixes
 * one or both dimensions with EXACTLY specs derived from the drawable's aspect ratio before
 * handing over to ImageView.onMeasure. With no drawable, no usable intrinsic size or no flag set,
 * ImageView measures with the original specs.
 */
package com.ellavo.ringtonesnokia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	/**
	 * Id of the ancestor used as a size reference; it is -1 when the attribute is absent, which
	 * turns the ancestor search off.
	 */
	private final int referenceViewId;
	// The factor to multiply the (parent) reference view's
	// width with.
	private final double widthRatio;
	// The factor to multiply the (parent) reference view's
	// height with.
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// measureBy is a bit set: bit 0x01 scales by width, bit 0x02 by height, both fit the
		// image inside the box, neither measures normally.
		this.measureByWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_measureBy, 0) & 0x01) == 0x01;
		this.measureByHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_measureBy, 0) & 0x02) == 0x02;
		this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1, and while both stay at 1 onMeasure skips the ancestor search
		// even if an id is set.
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_referenceXRatio, 1f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_referenceYRatio, 1f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding autour de la vue.
		int horPadding = getPaddingLeft() + getPaddingRight();
		int verPadding = getPaddingTop() + getPaddingBottom();

		// Largeur et hauteur maximales.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horPadding;
		// Usable content box: the spec sizes minus padding, taken whatever the spec mode is.
		// Example: a 1000 px width with 10 px padding on each side gives 980.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verPadding;

		double rMaxWidth = maxWidth;
		double rMaxHeight = maxHeight;

		// Récupère les dimensions maximales pour l'image
		// à partir des attributs (référentiel).
		if (referenceViewId != -1 &&
				(widthRatio != 1f || heightRatio != 1f)) {
			// Recherche l'ascendant.
			for (ViewParent parent = getParent();
					parent instanceof View;
					parent = parent.getParent()) {
				View refView = (View)parent;
				// Only the nearest matching ancestor is used; if none matches, the loop ends at
				// the root and rMaxWidth and rMaxHeight keep the spec-derived values.
				if (refView.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = refView.getLayoutParams();
					if (null != lp) {
						// A positive layout width is a fixed size; MATCH_PARENT, WRAP_CONTENT and
						// 0 fall back to the width measured in the ancestor's last pass. The
						// ancestor value replaces the spec value only when it is positive and
						// smaller. Example: fixed width 800, ratio 0.5 and padding 20 give 380,
						// which wins over 980.
						double helperMaxWidth = lp.width > 0 ? lp.width * widthRatio - horPadding : refView.getMeasuredWidth() * widthRatio - horPadding;
						double helperMaxHeight = (lp.height > 0 ? lp.height * heightRatio - verPadding : refView.getMeasuredHeight() * heightRatio - verPadding);
						if (helperMaxWidth > 0 && maxWidth > helperMaxWidth) {
							rMaxWidth = helperMaxWidth;
						}
						else {
							rMaxWidth = maxWidth;
						}
						if (helperMaxHeight > 0 && maxHeight > helperMaxHeight) {
							rMaxHeight = helperMaxHeight;
						}
						else {
							rMaxHeight = maxHeight;
						}
					}
					else {
						// Pas de LayoutParams (que se passe-t-il ?).
						// On opte pour les dimensions maximales des attributs.
						rMaxWidth = maxWidth;
						rMaxHeight = maxHeight;
					}
					// Point de sortie 1 (l'ascendant est trouvé).
					break;
				}
			}
		}
		else {
			// Pas de recherche de l'ascendant.
			rMaxWidth = maxWidth;
			rMaxHeight = maxHeight;
		}

		Drawable drawable = getDrawable();
		if (null != drawable) {
			if (measureByWidth && measureByHeight) {
				double notUsedWidthFactor;
				double notUsedHeightFactor;
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Intrinsic sizes are -1 for drawables that have none, so this guards both the
				// division and the scale. The smaller factor makes the image fit the box: a
				// 200x100 drawable in a 380x380 box gives factors 1.9 and 3.8, so 1.9 is used,
				// giving 380x190 with padding added back.
				if (dWidth > 0 && dHeight > 0) {
					notUsedWidthFactor = rMaxWidth / dWidth;
					notUsedHeightFactor = rMaxHeight / dHeight;
					double minScaleFactor = Math.min(Math.abs(notUsedWidthFactor), Math.abs(notUsedHeightFactor));
					// Adding .5 before the cast rounds non-negative values to the nearest pixel.
					int newWidth = (int) (dWidth * minScaleFactor + .5);
					int newHeight = (int) (dHeight * minScaleFactor + .5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight + verPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (measureByWidth) {
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0) {
					// Height follows the width box by the drawable's ratio while the width spec
					// passes through unchanged: 100 * 380 / 200 = 190, plus vertical padding.
					int newHeight = (int) (drawable.getIntrinsicHeight() * (rMaxWidth) / dWidth + .5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + verPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (measureByHeight) {
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0) {
					// Mirror of the width case: the width derives from the height box, and the
					// height spec passes through unchanged.
					int newWidth = (int) (drawable.getIntrinsicWidth() * (rMaxHeight) / dHeight + .5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// measure with normal process
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
