/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform.rendering;

/**
 * Something a node can draw.
 */
public class Renderable {
}
