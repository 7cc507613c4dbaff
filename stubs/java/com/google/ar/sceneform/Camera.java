/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform;

/**
 * The scene's camera, a node that starts at the origin looking down -Z.
 */
public class Camera extends Node {

    Camera() {
    }
}
