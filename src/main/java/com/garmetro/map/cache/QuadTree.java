/*
 * Wraps a QuadNode root and the smallest POI minZoom seen. buildTree must run before queryPois,
 * printTree or trimToSize, since each of them reads root; trimToSize then collapses chains of
 * empty single-child nodes. queryPois splits the screen box at the antimeridian or poles and
 * gathers results from every resulting box into one list. printTree writes an indented tree of
 * per-node POI counts to a file.
 */
package com.garmetro.map.cache;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;

public final class QuadTree {

    private static final String TAG = "CKQuadTree";

    private String name;
    private QuadNode root;
    /**
     * Starts high so that any inserted POI lowers it. After buildTree it holds the smallest
     * minZoom in the list, or stays 10000 for an empty list.
     */
    private int minZoom = 10000;

    public QuadTree(String name) {
        this.name = name;
    }

    public final void buildTree(ArrayList<PoiNode> nodeDataList, BoundingBox bbox, int minZoom) {
        new StringBuilder("TreeName: ").append(name).append("; buildTree nodeDataList.size = ").append(nodeDataList.size());

        // The root's depth is the minZoom passed in, so POIs with a smaller minZoom fail the
        // insert loop's check and are not stored.
        root = new QuadNode(bbox, minZoom);

        for (int i = 0; i < nodeDataList.size(); i++) {

            PoiNode data = nodeDataList.get(i);
            root.insertData(data);
            this.minZoom = Math.min(data.minZoom, this.minZoom);
        }

        root.trimContainer();
    }


    @SuppressLint("DefaultLocale")
    public final void printTree(String fileName) {
        try {
            // System.setOut redirects standard output for the whole process to this file. If the
            // file cannot be opened, printing goes to the previous stream.
            PrintStream out = new PrintStream(Environment.getExternalStorageDirectory() + File.separator + fileName + ".txt");
            System.setOut(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        System.out.printf("|—<%d>\n", root.getPoiSize());
        if (root.northEast != null) {
            printNode(root.northEast, 1);
        }
        if (root.northWest != null) {
            printNode(root.northWest, 1);
        }
        if (root.southEast != null) {
            printNode(root.southEast, 1);
        }
        if (root.southWest != null) {
            printNode(root.southWest, 1);
        }
    }

    @SuppressLint("DefaultLocale")
    private void printNode(QuadNode root, int depth) {
        QuadNode curNode = root;
        int curDepth = depth;
        // Three children print deeper through recursion, while the south-west child continues this
        // loop one indent level further in.
        while (curNode != null) {
            for (int i = 0; i < curDepth; ++i) {
                System.out.printf("    ");
            }
            System.out.printf("|—<%d>\n", curNode.getPoiSize());


            if (curNode.northEast != null) {
                printNode(curNode.northEast, curDepth + 1);
            }
            if (curNode.northWest != null) {
                printNode(curNode.northWest, curDepth + 1);
            }
            if (curNode.southEast != null) {
                printNode(curNode.southEast, curDepth + 1);
            }
            curNode = curNode.southWest;
            curDepth += 1;
        }
    }

    public final void trimToSize() {

        // A one-element array lets nested trimNodes calls share a single removed-node count.
        int[] recursionCounter = {0};
        this.trimNodes(root, recursionCounter);

        new StringBuilder("TreeName: ").append(name).append("; Tree.trimToSize after removedNodeCount: ").append(recursionCounter[0]);
    }

    private void trimNodes(QuadNode node, int[] recursionCounter) {
        QuadNode curNode = node;
        while (curNode != null) {

            // The child is replaced repeatedly until it holds POIs or has several children, so a
            // whole chain is skipped in one pass. Example: empty depth-1 and depth-2 nodes above a
            // depth-3 node with POIs become a direct link to that node, which keeps its depth of
            // 3.
            while (curNode.northEast != null && curNode.northEast.isRemovable()) {
                curNode.northEast = curNode.northEast.getAnyValidChildNode();
                ++recursionCounter[0];
            }
            if (curNode.northEast != null) {
                trimNodes(curNode.northEast, recursionCounter);
            }

            while (curNode.northWest != null && curNode.northWest.isRemovable()) {
                curNode.northWest = curNode.northWest.getAnyValidChildNode();
                ++recursionCounter[0];
            }
            if (curNode.northWest != null) {
                trimNodes(curNode.northWest, recursionCounter);
            }

            while (curNode.southEast != null && curNode.southEast.isRemovable()) {
                curNode.southEast = curNode.southEast.getAnyValidChildNode();
                ++recursionCounter[0];
            }
            if (curNode.southEast != null) {
                trimNodes(curNode.southEast, recursionCounter);
            }

            while (curNode.southWest != null && curNode.southWest.isRemovable()) {
                curNode.southWest = curNode.southWest.getAnyValidChildNode();
                ++recursionCounter[0];
            }

            // The south-west child is trimmed by continuing this loop rather than by recursing.
            curNode = curNode.southWest;
        }
    }

    private int nodeCount() {
        QuadNode root = this.root;
        return root.getNodeCount();
    }

    /**
     * @param screenBounds 屏幕的经纬度
     * @param targetZoom   目标level
     * @return 范围内该level可见的poi数据
     */
    public final ArrayList<PoiNode> queryPois(BoundingBox screenBounds, int targetZoom) {

        ArrayList<PoiNode> poiNodes = new ArrayList<>(8);

        // No stored POI can be visible below the smallest minZoom, so the walk is skipped.
        if (minZoom > targetZoom)
            return poiNodes;

        // Each resulting box is walked from the root, and all matches are appended to the one
        // list.
        ArrayList<BoundingBox> boundingBoxes = screenBounds.splitAsValidBoxes();

        for (int i = 0; i < boundingBoxes.size(); i++) {
            BoundingBox validBox = boundingBoxes.get(i);
            root.gatherPoi(validBox, targetZoom, poiNodes);
        }

        return poiNodes;
    }
}
