package com.priravan.plugin.push;

public final class R {
public static final class attr{
		public static final int rippleColor2 = 0x7f010000;
		public static final int rippleDimension = 0x7f010001;
		public static final int rippleOverlay = 0x7f010002;
		public static final int rippleAlpha = 0x7f010003;
		public static final int rippleDuration = 0x7f010004;
		public static final int rippleFadeDuration = 0x7f010005;
		public static final int rippleHover = 0x7f010006;
		public static final int rippleBackground = 0x7f010007;
		public static final int rippleDelayClick = 0x7f010008;
		public static final int ripplePersistent = 0x7f010009;
		public static final int rippleInAdapter = 0x7f01000a;
		public static final int rippleRoundedCorners = 0x7f01000b;
	}
	public static final class drawable{
		public static final int ic_launcher = 0x7f020000;
	}
	public static final class styleable{
		 public static final int[] Ripple = { 
		        0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
		        0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
		        0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
		    };
		    public static final int Ripple_rippleColor2 = 0; 
		    public static final int Ripple_rippleDimension = 1; 
		    public static final int Ripple_rippleOverlay = 2;
		    public static final int Ripple_rippleAlpha = 3;
		    public static final int Ripple_rippleDuration = 4;
		    public static final int Ripple_rippleFadeDuration = 5;
		    public static final int Ripple_rippleHover = 6;
		    public static final int Ripple_rippleBackground = 7;
		    public static final int Ripple_rippleDelayClick = 8;
		    public static final int Ripple_ripplePersistent = 9;
		    public static final int Ripple_rippleInAdapter = 10;
		    public static final int Ripple_rippleRoundedCorners = 11;
		} 
}
