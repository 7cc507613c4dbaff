/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform.math;

/**
 * A rotation as a unit quaternion (x, y, z, w) with the math ArView uses.
 */
public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w;

    /** The identity rotation. */
    public Quaternion() {
        this(0f, 0f, 0f, 1f);
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** The rotation by the given degrees about the axis. */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        double half = Math.toRadians(degrees) / 2;
        double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        float s = (float) (Math.sin(half) / length);
        return new Quaternion(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(half));
    }

    /** The Hamilton product: rotating by rhs first, then by lhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    /** q v q*, the vector turned by the rotation. */
    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        Quaternion p = new Quaternion(v.x, v.y, v.z, 0f);
        Quaternion conjugate = new Quaternion(-q.x, -q.y, -q.z, q.w);
        Quaternion r = multiply(multiply(q, p), conjugate);
        return new Vector3(r.x, r.y, r.z);
    }
}
