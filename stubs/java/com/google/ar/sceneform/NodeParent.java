/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Something that holds child nodes.
 */
public class NodeParent {

    private final List<Node> children = new ArrayList<>();

    public void removeChild(Node child) {
        if (children.contains(child)) {
            child.setParent(null);
        }
    }

    public List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void attach(Node child) {
        children.add(child);
    }

    void detach(Node child) {
        children.remove(child);
    }
}
