/*
 * Static helpers for UI input: a click debounce that keeps its last accepted click time in one
 * static field shared by every caller, and a test of whether a touch point lies inside a view's
 * rectangle.
 */
package com.priravan.common.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * 通用工具
 */
public class CommonUtils {
	
	private static long previousClickTime = -1;
	
	/**
	 * 抗双击
	 * @param millisSeconds  当两次消息为毫秒的时候，认为是双击
	 */
	public static boolean isDoubleClick(int millisSeconds) {
		boolean bDoubleClick = false;
		// previousClickTime moves only on accepted clicks, so with 800 ms, clicks at 0, 500 and
		// 900 ms return false, true and false, and the window restarts at 900.
		if(previousClickTime >= 0 && (System.currentTimeMillis() - previousClickTime  <= millisSeconds))
			bDoubleClick = true;
		else
			previousClickTime = System.currentTimeMillis();
		return bDoubleClick;
	}

	/**
	 * 抗双击
	 */
	public static boolean isDoubleClick() {
		return isDoubleClick(800);
	}
	
	/**
	 * 如果坐标在一个view内，返回true，否则，返回false
	 * @param ev MotionEvent
	 * @param containTitle view的X,Y坐标是否包含标题
	 */	
	public static boolean inRangeOfView(View view, MotionEvent ev, boolean containTitle){
		if(view == null)
			return false;
		int location[] = new int[2] ;  	
		int x, y;
		// With containTitle the view's position on screen is used, otherwise its left and top
		// within its parent; points on an edge count as inside.
		if(containTitle) {
			view.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
		} else {
			x = view.getLeft();
			y = view.getTop();
		}
		if(ev.getX() < x ||  
	            ev.getX() > (x + view.getWidth()) ||  
	            ev.getY() < y ||  
	            ev.getY() > y + view.getHeight()){  
		    return false;
	    }  
	    return true;
	}
	
	
}
