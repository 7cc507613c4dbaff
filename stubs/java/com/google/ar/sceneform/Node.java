/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

/**
 * A node of the scene graph with a position, rotation, scale and model. Nodes here hang directly
 * under the scene, whose transform is the identity, so world and local values are the same.
 */
public class Node extends NodeParent {

    private NodeParent parent;
    private Vector3 position = new Vector3(0f, 0f, 0f);
    private Quaternion rotation = new Quaternion();
    private Vector3 scale = new Vector3(1f, 1f, 1f);
    private Renderable renderable;

    public Node() {
    }

    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.detach(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.attach(this);
        }
    }

    public void setWorldPosition(Vector3 position) {
        this.position = new Vector3(position.x, position.y, position.z);
    }

    public Vector3 getWorldPosition() {
        return new Vector3(position.x, position.y, position.z);
    }

    public Quaternion getWorldRotation() {
        return getLocalRotation();
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public void setLocalRotation(Quaternion rotation) {
        this.rotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public void setWorldScale(Vector3 scale) {
        this.scale = new Vector3(scale.x, scale.y, scale.z);
    }

    public Vector3 getLocalScale() {
        return new Vector3(scale.x, scale.y, scale.z);
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }
}
