/*
 * Chooses a tap target from a touch action, and subclasses supply how element and point taps are
 * carried out. An element without coordinates is tapped by its locator type and value. Coordinates
 * without an element are tapped as a point. An element with coordinates is tapped at the element's
 * centre plus the coordinates as an offset. An action with neither does nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

abstract class BaseTapCommand {

  protected abstract void tapElement(ControllerInterface controller, String elementType, String elementName, int count);

  protected abstract void tapPoint(ControllerInterface controller, int x, int y, int count);

  public void performAction(ControllerInterface controller, TouchAction touchAction, CommandFactory commandFactory, int tapCount) {
    Optional<TouchPoint> coordinatesOpt = touchAction.getCoordinates();
    if (touchAction.isElement() && !coordinatesOpt.isPresent()) { // tap on element
      // An element id unknown to the controller gives an empty Optional, and get() then throws
      // NoSuchElementException.
      Optional<AppElement> appElement = controller.getById(touchAction.getElementId());
      String elementType = appElement.get().getLocatorType();
      String elementValue = appElement.get().getLocatorValue();
      tapElement(controller, elementType, elementValue, tapCount);
    } else if (!touchAction.isElement() && coordinatesOpt.isPresent()) { //tap on point
      TouchPoint coordinate = coordinatesOpt.get();
      tapPoint(controller, coordinate.x, coordinate.y, tapCount);
    } else if (touchAction.isElement() && coordinatesOpt.isPresent()) { //tap on element + offset
      TouchPoint coordinates = coordinatesOpt.get();
      // The element's rectangle comes from the ELEMENT_GET_RECT command; a missing x, y, width or
      // height fails on unboxing.
      CommandResult getRectangle = commandFactory.createCommand(CommandName.ELEMENT_GET_RECT, ImmutableMap.of("id", touchAction.getElementId())).execute();
      @SuppressWarnings("unchecked")
      Map<String, Integer> rectangle = (Map<String, Integer>) getRectangle.value;
      Integer xStart = rectangle.get("x");
      Integer yStart = rectangle.get("y");
      Integer rectWidth = rectangle.get("width");
      Integer rectHeight = rectangle.get("height");
      // Integer division: x=100, width=31 gives a centre at 115, and an offset of 10 then taps at
      // x=125.
      int xCenter = xStart + (rectWidth / 2);
      int yCenter = yStart + (rectHeight / 2);

      tapPoint(controller, xCenter + coordinates.x, yCenter + coordinates.y, tapCount);
    }
  }
}
