/*
 * Forms one cell of a region quadtree over longitude/latitude, where a node's depth is the zoom
 * level at which its POIs first appear. insertData descends from the root, creating quadrant
 * children on demand, until it reaches the node whose depth equals the POI's minZoom. gatherPoi
 * walks the same structure to collect the POIs visible at a given zoom inside a box. isRemovable
 * and getAnyValidChildNode let QuadTree collapse empty chains after building, and trimContainer
 * shrinks the POI lists.
 */
package com.garmetro.map.cache;

import java.util.ArrayList;

public final class QuadNode {

    public BoundingBox bounds;
    public QuadNode northWest;
    public QuadNode northEast;
    public QuadNode southEast;
    public QuadNode southWest;
    public int depth;
    /**
     * Highest maxZoom among the POIs stored directly in this node, starting at depth. Children are
     * not counted, so gatherPoi uses it only to skip this node's own list.
     */
    public int maxZoom;
    private ArrayList<PoiNode> pois;

    public final int getNodeCount() {
        int res = 1;
        if (northEast != null)
            res += northEast.getNodeCount();
        if (northWest != null)
            res += northWest.getNodeCount();
        if (southWest != null)
            res += southWest.getNodeCount();
        if (southEast != null)
            res += southEast.getNodeCount();
        return res;
    }

    /**
     * True for a node with no POIs and at most one child. Such a node can be replaced by that
     * child, or by null, without losing data.
     */
    public final boolean isRemovable() {
        if (pois != null && pois.size() > 0) {
            return false;
        }
        int validChildCount = 4;
        if (northEast == null) {
            validChildCount -= 1;
        }
        if (northWest == null) {
            validChildCount -= 1;
        }
        if (southEast == null) {
            validChildCount -= 1;
        }
        if (southWest == null) {
            validChildCount -= 1;
        }
        return validChildCount == 1 || validChildCount == 0;
    }

    /**
     * Meant for removable nodes, which have at most one child; the order of the checks matters
     * only otherwise.
     */
    public final QuadNode getAnyValidChildNode() {
        if (northEast != null) {
            return northEast;
        }
        if (northWest != null) {
            return northWest;
        }
        if (southWest != null) {
            return southWest;
        }
        if (southEast != null) {
            return southEast;
        }
        return null;
    }

    public QuadNode(BoundingBox bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
        this.maxZoom = depth;
    }

    public final void insertData(PoiNode poiNode) {
        QuadNode curNode = this;
        // The loop ends without storing the POI once its point lies outside the current cell or
        // the depth passes its minZoom. A POI outside the root bounds is therefore dropped.
        while (curNode.depth <= poiNode.minZoom && curNode.bounds.containsPoint(poiNode.lat, poiNode.lng)) {
            if (curNode.depth == poiNode.minZoom
                    && curNode.bounds.containsPoint(poiNode.lat, poiNode.lng)) {

                // Example: a POI with minZoom 3 and maxZoom 9, inserted from a depth-0 root, lands
                // in a depth-3 node and raises that node's maxZoom to at least 9.
                curNode.maxZoom = Math.max(curNode.maxZoom, poiNode.maxZoom);
                if (curNode.pois == null) {
                    curNode.pois = new ArrayList<>(4);
                }
                curNode.pois.add(poiNode);

                return;
            }

            // Example: for the world box (-180, 90, 180, -90) the centre is (0, 0). A point at lat
            // 10, lng 20 goes to the north-east child, bounded by lng 0..180 and lat 0..90, at
            // depth 1. A point on a centre line takes the first matching quadrant in the order NW,
            // NE, SW, SE.
            float xCen = (curNode.bounds.right + curNode.bounds.left) / 2;
            float yCen = (curNode.bounds.top + curNode.bounds.bottom) / 2;

            if (poiNode.lat >= yCen && poiNode.lng <= xCen) {

                if (curNode.northWest == null) {
                    BoundingBox quadBounds = new BoundingBox(
                            curNode.bounds.left,
                            curNode.bounds.top,
                            xCen,
                            yCen);
                    curNode.northWest = new QuadNode(quadBounds, curNode.depth + 1);
                }
                curNode.northWest.insertData(poiNode);

                return;
            } else if (poiNode.lat >= yCen && poiNode.lng >= xCen) {

                if (curNode.northEast == null) {
                    BoundingBox quadBounds = new BoundingBox(
                            xCen,
                            curNode.bounds.top,
                            curNode.bounds.right,
                            yCen);
                    curNode.northEast = new QuadNode(quadBounds, curNode.depth + 1);
                }
                curNode.northEast.insertData(poiNode);

                return;
            } else if (poiNode.lat <= yCen && poiNode.lng <= xCen) {

                if (curNode.southWest == null) {
                    BoundingBox quadBounds = new BoundingBox(
                            curNode.bounds.left,
                            yCen,
                            xCen,
                            curNode.bounds.bottom);
                    curNode.southWest = new QuadNode(quadBounds, curNode.depth + 1);
                }
                curNode.southWest.insertData(poiNode);

                return;
            } else {

                if (curNode.southEast == null) {
                    BoundingBox quadBounds = new BoundingBox(
                            xCen,
                            yCen,
                            curNode.bounds.right,
                            curNode.bounds.bottom);
                    curNode.southEast = new QuadNode(quadBounds, curNode.depth + 1);
                }
                // The south-east case continues this loop, while the other three quadrants recurse
                // and return.
                curNode = curNode.southEast;
            }
        }
    }

    public final void trimContainer() {
        trimLists(this);
    }

    /**
     * Recurses into three children and follows the south-east child iteratively, so every node is
     * visited once.
     */
    private void trimLists(QuadNode node) {
        QuadNode curNode = node;
        while (curNode != null) {
            if (curNode.pois != null) {
                curNode.pois.trimToSize();
            }

            if (curNode.northWest != null) {
                trimLists(curNode.northWest);
            }
            if (curNode.northEast != null) {
                trimLists(curNode.northEast);
            }
            if (curNode.southWest != null) {
                trimLists(curNode.southWest);
            }

            curNode = curNode.southEast;
        }
    }

    public final void gatherPoi(BoundingBox screenBounds, int targetZoom, ArrayList<PoiNode> container) {

        QuadNode curNode = this;
        while (curNode != null) {
            if (!BoundingBox.isIntersected(curNode.bounds, screenBounds)) {
                break;
            }

            // POIs sit at depth == minZoom, so a node deeper than targetZoom holds only POIs that
            // are not yet visible.
            if (curNode.depth > targetZoom) {
                break;
            }

            // Each POI is checked against its own zoom range and the exact box, because the cell
            // only has to overlap the screen.
            if (targetZoom <= curNode.maxZoom && curNode.pois != null) {
                for (int i = 0; i < curNode.pois.size(); i++) {

                    PoiNode input = curNode.pois.get(i);
                    if (input.minZoom <= targetZoom && input.maxZoom >= targetZoom) {
                        if (screenBounds.containsPoint(input.lat, input.lng)) {
                            container.add(input);
                        }
                    }
                }
            }

            if (curNode.northWest != null) {
                curNode.northWest.gatherPoi(screenBounds, targetZoom, container);
            }
            if (curNode.northEast != null) {
                curNode.northEast.gatherPoi(screenBounds, targetZoom, container);
            }
            if (curNode.southWest != null) {
                curNode.southWest.gatherPoi(screenBounds, targetZoom, container);
            }

            // The south-east child is walked by this loop rather than by recursion, matching
            // trimLists.
            curNode = curNode.southEast;
        }
    }

    @Override
    public final String toString() {
        return "L: " + this.depth + " ML: " + this.maxZoom + " Pois: " + (this.pois != null ? this.pois.size() : 0);
    }

    public final int getPoiSize() {
        return this.pois != null ? this.pois.size() : 0;
    }
}
