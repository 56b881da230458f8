/*
 * Base for masks bound to one view: the view's content box is turned into root-view coordinates,
 * grown by maskPadding on each side, then clipped to the nearest enclosing ScrollView or
 * HorizontalScrollView, or to the direct parent if none. The static helpers compare two rect lists
 * by position.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.List;

abstract class Mask<T extends View> {
	
	protected final T view;

	Mask(T view) {
		this.view = view;
	}
	protected Rect getClippingRect(View maskView){

		View topLevelView = maskView.getRootView();
		ViewParent maskViewParent = maskView.getParent();
		boolean parentIsTopLevelView = maskViewParent == topLevelView;
		// The parent is cast and measured at once, so the masked view needs a ViewGroup parent.
		ViewGroup parent = (ViewGroup) maskViewParent;
		
		Rect clippingRect = getRectForView(parent);
	
		/*
		Walk up the parent hierarchy until one is found that's either a ScrollView or HorizontalScrollView,
		and use that parent as the clipping area. Otherwise the direct parent is used.
		*/
		while (!parentIsTopLevelView && (parent != null)){
			// Exact class match: a subclass of ScrollView or HorizontalScrollView does not count,
			// and the walk goes on past it.
			if(parent.getClass().equals(ScrollView.class) || parent.getClass().equals(HorizontalScrollView.class)){
				clippingRect = getRectForView(parent);
				break;
			}
			else{
				// The flag is set before stepping up, so the loop ends before testing the root
				// view; the root never becomes the clipping area.
				parentIsTopLevelView = parent.getParent() == topLevelView;
				parent = (ViewGroup) parent.getParent();
			}
		}
		return clippingRect;
	}
	
	/**
	 * Get the rects that might be masked in this Mask.
	 * @param maskPaint probably the dummyPaint.
	 * @return
	 */
	Rect[] getRects(Paint maskPaint){
		// The single slot stays null when the view lies fully outside its clipping area; maskPaint
		// is not read here.
		Rect[] returnValue = new Rect[1];
		View maskedView = view;

		Rect clippingRect = getClippingRect(maskedView);

		Rect viewRect = getRectForView(maskedView);
		if (viewRect != null){
			Rect bounded = getRectInsideBounds(viewRect, clippingRect);
			if (bounded != null){
				returnValue[0] = bounded;
			}
		}
		return returnValue;
	}

	protected static void getLocationInRoot(View maskView, int[] position){

		int[] rootPosition = new int[2];
		maskView.getRootView().getLocationOnScreen(rootPosition);
		
		maskView.getLocationOnScreen(position);
		
		//first, calculate the margins... those shouldn't be taken into account...
		int leftSum = 0;
		int topSum = 0;
		
		if (maskView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) maskView.getLayoutParams();
			leftSum = mlp.leftMargin;
			topSum = mlp.topMargin;
		}

		// Margins are removed here and added back in getRectForView, so they cancel out; a view 30
		// px right of the root with leftMargin 10 gives 20 here.
		position[0]= position[0]-rootPosition[0] - leftSum;
		position[1]= position[1]-rootPosition[1] - topSum;
	}


	protected int maskPadding;
	protected Rect getRectForView(View maskView){

		int[] position = new int[2];
		
		getLocationInRoot(maskView, position);

		// Example: view at root x 20, y 100, size 200 x 50, padding 4, maskPadding 3, margins 10/5
		// gives position (10, 95) and the rect (21, 101, 219, 149).
		int leftMargin = position[0] + maskView.getPaddingLeft() - maskPadding;
    	int topMargin = position[1] + maskView.getPaddingTop() - maskPadding;
    	int rightMargin = position[0]+maskView.getWidth() - maskView.getPaddingRight() + maskPadding;
    	int bottomMargin = position[1]+maskView.getHeight() - maskView.getPaddingBottom() + maskPadding;
    	
    	
    	ViewGroup.MarginLayoutParams mlp = null;
    	if (maskView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
    		mlp = (ViewGroup.MarginLayoutParams) maskView.getLayoutParams();
    		leftMargin = leftMargin + mlp.leftMargin;
    		topMargin = topMargin + mlp.topMargin;
    		rightMargin = rightMargin + mlp.leftMargin;
    		bottomMargin = bottomMargin + mlp.topMargin;
    	}
    	return new Rect(leftMargin, topMargin, rightMargin, bottomMargin);
	}
	
	/**
	 * Clips a rectangle to the bounds, changing the source rect in place.
	 * @param source
	 * @param bounds
	 * @return The clipped source rect. If the rect lies completely outside the bounds, returns NULL instead.
	 */
	protected Rect getRectInsideBounds(Rect source, Rect bounds){
		// Touching edges count as outside, so source bottom 20 against bounds top 20 gives null;
		// source (0,0,100,100) in bounds (50,20,200,80) becomes (50,20,100,80).
		if (source.bottom <= bounds.top || source.top >= bounds.bottom
		|| source.left >= bounds.right
		|| source.right <= bounds.left)
			return null;
		else{
			source.top = Math.max(bounds.top, source.top);
			source.left = Math.max(bounds.left, source.left);
			source.right = Math.min(bounds.right, source.right);
			source.bottom = Math.min(bounds.bottom, source.bottom);
			return source;
		}
	}
	
	public static boolean maskSetsAreDifferent(List<Rect> maskSet, List<Rect> comparand){
		if(maskSet.size() != comparand.size()) {
			Log.d("FORESEE_DEBUG","Mask sets are different in length");
			return true;
		}
		for (int i = 0; i < maskSet.size(); i++) {
			Rect mask = maskSet.get(i);
			Rect comparandMask = comparand.get(i);
			// Comparison is by index, so a reordered set differs; a null in maskSet is skipped,
			// but a rect against a null differs.
			if ( mask != null && !mask.equals(comparandMask)) {
				Log.d("FORESEE_DEBUG","Before/after masks are offset - skipping frame.");
				return true;
			}
		}
		return false;

	}
	public static boolean maskSetsAreDifferent(Rect[] maskSet, Rect[] comparand){
		return maskSetsAreDifferent(Arrays.asList(maskSet), Arrays.asList(comparand));
	}
}
