/*
 * Maps each listed iOS device model to per-axis scale divisors for portrait and landscape, and
 * divides an incoming pixel coordinate by the divisor for the current orientation.
 */
package com.torlelin.image.agent.iphone;

public enum IosDeviceModel {
    IPHONE_3(1, 1, 1, 1), IPHONE_4(2, 2, 2, 2),
    IPAD_1(1,1,1,1),IPAD_2(1,1,1,1),UNKNOWN(1,1,1,1),IPAD_3(2,2,2,2), 
    IPHONE_6_PLUS(3,3,3,3), IPHONE_6(1,1,1,1);
    double retinaX;
    double retinaY;
    double retinaXLandscape;
    double retinaYLandscape;

    private IosDeviceModel(double retinaX, double retinaY, double retinaXLandscape, double retinaYLandscape) {
        this.retinaX = retinaX;
        this.retinaY = retinaY;
        this.retinaXLandscape = retinaXLandscape;
        this.retinaYLandscape = retinaYLandscape;
    }

    public double getRx(boolean landscape) {
        return landscape ? retinaXLandscape : retinaX;
    }

    public double getRy(boolean landscape) {
        return landscape ? retinaYLandscape : retinaY;
    }

    /**
     * The result is truncated toward zero. For IPHONE_6_PLUS, x = 900 gives 900 / 3 = 300, and x =
     * 5 gives 5 / 3 = 1.67, which becomes 1.
     */
    public int getX(boolean landscape, int x) {
        return (int) (x / getRx(landscape));
    }

    public int getY(boolean landscape, int y) {
        return (int) (y / getRy(landscape));
    }
}
