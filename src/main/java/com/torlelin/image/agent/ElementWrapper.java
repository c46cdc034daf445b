/*
 * Adapts a tree of UiNode objects to Selenium's WebElement interface, so code written against
 * Selenium elements can read positions and text from the tree. collectElements walks the tree and
 * wraps each node. Each wrapper keeps a reference to its node, so geometry and text reflect the
 * node at call time. Only location, size, rect and text carry data; every other member does
 * nothing or returns null or false.
 */
package com.torlelin.image.agent;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

import com.torlelin.image.tree.UiNode;

/**
 * Presents a UiNode as a Selenium WebElement; location, size and text are read from the node on
 * each call.
 */
public final class ElementWrapper implements WebElement
{
    /**
     * Public and reassignable, so changing it changes what every getter reports from then on.
     */
    public UiNode node;

    /**
     * Private, so instances come only from collectElements.
     */
    private ElementWrapper(UiNode n)
    {
        this.node = n;
    }

    public final void clear()
    {
    }

    public final void click()
    {
    }

    public final WebElement findElement(By by)
    {
        return null;
    }

    public final List<WebElement> findElements(By by)
    {
        return null;
    }

    public final String getAttribute(String name)
    {
        return null;
    }

    public final String getCssValue(String propertyName)
    {
        return null;
    }

    public final Point getLocation()
    {
        return new Point(this.node.getBounds().x, this.node.getBounds().y);
    }

    public final Dimension getSize()
    {
        return new Dimension(this.node.getBounds().width, this.node.getBounds().height);
    }

    public final org.openqa.selenium.Rectangle getRect()
    {
        // Built from getLocation and getSize, e.g. bounds at (10, 20) sized 30x40 give a rectangle
        // at (10, 20) with size 30x40.
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    public final <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target)
    {
        return null;
    }

    public final String getTagName()
    {
        return null;
    }

    public final String getText()
    {
        // Reads the node's "text" property, not any rendered text.
        return this.node.getPropertyValue("text");
    }

    public final boolean isDisplayed()
    {
        return false;
    }

    public final boolean isEnabled()
    {
        return false;
    }

    public final boolean isSelected()
    {
        return false;
    }

    public final void sendKeys(CharSequence... keysToSend)
    {
    }

    public final void submit()
    {
    }

    /**
     * Depth-first, each node added before its children; appends to the caller's list and never
     * clears it.
     */
    public static void collectElements(UiNode n, List<WebElement> elements)
    {
        // The parent goes in before recursing, so a root with children A and B yields root, A, A's
        // subtree, then B.
        elements.add(new ElementWrapper(n));
        for (UiNode child : n.getChildren())
        {
            collectElements(child, elements);
        }
    }
}
