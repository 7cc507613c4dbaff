/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform.math;

/**
 * A 3D vector with the math ArView uses.
 */
public class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3 add(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x + rhs.x, lhs.y + rhs.y, lhs.z + rhs.z);
    }

    public static Vector3 up() {
        return new Vector3(0f, 1f, 0f);
    }

    public Vector3 scaled(float factor) {
        return new Vector3(x * factor, y * factor, z * factor);
    }
}
