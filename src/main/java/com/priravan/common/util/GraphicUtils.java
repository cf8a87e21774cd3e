/*
 * Converts drawables to bitmaps and bitmaps to PNG bytes, and switches bitmap drawables that
 * already repeat on one axis to repeat on both. The getRepeatDrawble overloads change the given
 * drawable in place before returning it, so anyone else holding that object sees the new tiling.
 */
package com.priravan.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class GraphicUtils {
	/**
     * drawable转换为bitmap
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable){
        Bitmap bitmap = null;
        // ARGB_4444 stores two bytes per pixel, four bits per channel.
        Bitmap.Config config = Bitmap.Config.ARGB_4444;
        // Drawables with no intrinsic size report -1, which createBitmap rejects; a ColorDrawable
        // is one example. Such a drawable fills a bitmap of one pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1); int height = Math.max(drawable.getIntrinsicHeight(), 1);
        bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap, so the drawable is scaled to fill it; setBounds leaves this
        // size on the passed drawable after the call.
        Rect bounds = new Rect(0, 0, width, height);
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        return bitmap;
   }
    
    /** 
     * 获取铺满的drawable
     * */
    public static Drawable getRepeatDrawble(Resources resources, int resId)
    {
    	Drawable destDrawable = resources.getDrawable(resId);
    	if(destDrawable instanceof BitmapDrawable) {
    		BitmapDrawable bd = (BitmapDrawable)destDrawable;
    		// One repeating axis is enough to make both repeat; a drawable with no repeating axis,
    		// or one that is not a BitmapDrawable, comes back unchanged.
    		if(bd.getTileModeX() == Shader.TileMode.REPEAT || bd.getTileModeY() == Shader.TileMode.REPEAT) {
    			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    			return bd;
    		} else {
    			return destDrawable;
    		}
    	} else {
    		return destDrawable;
    	}
    }
    
    public static Drawable getRepeatDrawble(Drawable d)
    {
    	if(d instanceof BitmapDrawable) {
    		BitmapDrawable bd = (BitmapDrawable)d;
    		// Same rule as the resource overload, applied to a drawable the caller already holds.
    		if(bd.getTileModeX() == Shader.TileMode.REPEAT || bd.getTileModeY() == Shader.TileMode.REPEAT) {
    			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    			return bd;
    		} else {
    			return d;
    		}
    	} else {
    		return d;
    	}
    }
    
    
    /**
     * bmp 转 byte[]
     * */
    public static byte[] bmpToByteArray(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		bmp.compress(Bitmap.CompressFormat.PNG , 100, baos);
		byte[] result = baos.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect; toByteArray has already copied the
			// bytes.
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
