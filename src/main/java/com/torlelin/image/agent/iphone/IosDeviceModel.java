/*
 * Gives each iOS model the factors that divide client coordinates into device coordinates. The
 * boolean selects the second pair of factors, but every constant keeps both pairs equal, so only
 * the model decides the divisor.
 */
package com.torlelin.image.agent.iphone;

public enum IosDeviceModel {

	IPHONE_3(1, 1, 1, 1), 
	IPHONE_4(2, 2, 2, 2), 
	IPAD_1(1, 1, 1, 1), 
	IPAD_2(1, 1, 1, 1), 
	UNKNOWN(1, 1, 1, 1), 
	IPAD_3(2, 2, 2, 2),
	IPHONE_6_PLUS(3,3,3,3),
	IPHONE_6(1, 1, 1, 1);
	
	private double scaleX;
	private double scaleY;
	private double retinaScaleX;
	private double retinaScaleY;

	private IosDeviceModel(double scaleX, double scaleY, double retinaScaleX, double retinaScaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.retinaScaleX = retinaScaleX;
		this.retinaScaleY = retinaScaleY;
	}

	public final double getScaleX(boolean retina) {
		if (retina) {
			return retinaScaleX;
		}
		return scaleX;
	}

	public final double getScaleY(boolean retina) {
		if (retina) {
			return retinaScaleY;
		}
		return scaleY;
	}
	
	/**
	 * Truncates toward zero: IPHONE_6_PLUS turns client x 100 into 33.
	 */
	public final int toDeviceX(boolean retina, int clientX) {
		return (int) (clientX / getScaleX(retina));
	}
	
	public final int toDeviceY(boolean retina, int clientY) {
		return (int) (clientY / getScaleY(retina));
	}

	/**
	 * getRx, getRy, getX and getY return the same values as the scale and conversion methods they
	 * call.
	 */
	public final double getRx(boolean landscape) {
		return getScaleX(landscape);
	}

	public final double getRy(boolean landscape) {
		return getScaleY(landscape);
	}

	public final int getX(boolean landscape, int x) {
		return toDeviceX(landscape, x);
	}

	public final int getY(boolean landscape, int y) {
		return toDeviceY(landscape, y);
	}

}
