package com.google.ar.sceneform;

/**
 * Stand-in for Sceneform, which can't be had here: the scene's camera, a node that starts at the
 * origin looking down -Z.
 */
public class Camera extends Node {

    Camera() {
    }
}
