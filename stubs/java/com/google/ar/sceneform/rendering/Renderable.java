package com.google.ar.sceneform.rendering;

/**
 * Stand-in for Sceneform, which can't be had here: something a node can draw.
 */
public class Renderable {
}
