package com.torlelin.image.agent.appium.backend.commands;

/**
 * Empty package-private marker class.
 */
class EmptyMarker {

}
