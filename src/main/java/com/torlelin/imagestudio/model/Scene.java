package com.torlelin.imagestudio.model;

/**
 * A captured screen of the project's scenes. Project listeners are told which scene changed; none
 * of them reads anything from it.
 */
public class Scene {
}
