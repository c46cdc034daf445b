package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * A WebElement located by method, value and index. Actions go through outer with these three keys,
 * while state queries are answered from info.
 */
class AndroidDeviceControl$3 implements WebElement {
    final String method;
    final String value;
    final int index;
    final ObjInfo info;
    final AndroidDeviceControl outer;

    AndroidDeviceControl$3(AndroidDeviceControl this$0, String string, String string2, int n, ObjInfo objInfo) {
        this.outer = this$0;
        this.method = string;
        this.value = string2;
        this.index = n;
        this.info = objInfo;
    }

    /**
     * submit does nothing.
     */
    @Override
    public void submit() {
    }

    @Override
    public void sendKeys(CharSequence ... charSequenceArray) {
        // Only the first sequence is sent. A null or empty argument does nothing.
        if (charSequenceArray != null && charSequenceArray.length > 0) {
            this.outer.sendKeys(this.method, this.value, this.index, charSequenceArray[0].toString());
        }
    }

    @Override
    public boolean isSelected() {
        return this.info.isSelected();
    }

    @Override
    public boolean isEnabled() {
        return this.info.isEnabled();
    }

    @Override
    public boolean isDisplayed() {
        return this.info.isDispayed();
    }

    @Override
    public String getText() {
        return this.info.getText();
    }

    @Override
    public String getTagName() {
        // Always null.
        return null;
    }

    @Override
    public Dimension getSize() {
        return new Dimension(this.info.getW(), this.info.getH());
    }

    @Override
    public Point getLocation() {
        return new Point(this.info.getX(), this.info.getY());
    }

    @Override
    public String getCssValue(String string) {
        // Returns info's id, whatever property name is passed.
        return this.info.getId();
    }

    @Override
    public String getAttribute(String string) {
        return this.outer.getAttribute(this.method, this.value, this.index, string);
    }

    /**
     * Element search from this element is not supported and always throws.
     */
    @Override
    public List<WebElement> findElements(By by) {
        throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
    }

    @Override
    public WebElement findElement(By by) {
        throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
    }

    @Override
    public void click() {
        this.outer.nativeClick(this.method, this.value, this.index);
    }

    @Override
    public void clear() {
        // Sends an empty string through sendKeys.
        this.sendKeys("");
    }
}
