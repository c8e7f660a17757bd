package com.talvolin.completeviewnvr.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class provides all the logic for adapting configuration objects to be viewable on the Android device.
 */
public class ConfigImportAdapter {
    
    /**
     * Must stay in ascending cell-count order (2, 4, 6, 9, 16), because getOptimalLayoutSize takes
     * the first fit. Arrays.asList gives a fixed-size list that can still be sorted.
     */
    private static final List<SupportedLayoutInfo> layoutInfoList = Arrays.asList(
            new SupportedLayoutInfo(1, 2), new SupportedLayoutInfo(2, 2), new SupportedLayoutInfo(2, 3),
            new SupportedLayoutInfo(3, 3), new SupportedLayoutInfo(4, 4));

    /**
     * If the grid matches a supported size in either orientation (3x2 matches 2x3), the same
     * layout object is returned. Otherwise cameras are split into ceil(n/16) layouts. E.g. 5x5 =
     * 25 cameras gives "Name - 1" at 4x4 with cameras 0-15, and "Name - 2" at 3x3 with the
     * remaining 9.
     */
    public static ArrayList<CustomLayout> adaptCustomLayout(CustomLayout layout) {
        // Custom layouts are chunk'd when > 16 total cells are included in the layout. Chunks of 16 cells are defined from left
        // to right, top to bottom. The remaining cells are grouped into the nearest layout. (e.g. 1 - 2 cameras -> 1 x 2,
        // 3 - 4 cameras -> 2 x 2, 5 - 6 cameras -> 2 x 3, 7 - 9 cameras -> 3 x 3, 10 - 16 cameras -> 4 x 4)
        ArrayList<CustomLayout> adaptedLayouts = new ArrayList<CustomLayout>();

        // First sort the list of pre-defined supported layouts.
        Collections.sort(layoutInfoList);

        // Then, see if the layout has a supported layout.
        for (SupportedLayoutInfo layoutInfo : layoutInfoList) {
            // If so, then just return a new collection containing just that layout.
            if ((layoutInfo.numCols == layout.getNumCols() && layoutInfo.numRows == layout.getNumRows())
                    || (layoutInfo.numCols == layout.getNumRows() && layoutInfo.numRows == layout.getNumCols())) {
                adaptedLayouts.add(layout);
                return adaptedLayouts;
            }
        }

        // If not, then resize the custom layout target(s).
        int numCams = layout.getNumCols() * layout.getNumRows();
        int maxCamsPerLayout = 16;
        int numRows = 4;
        int numCols = 4;
        int numLayoutsToCreate = (int) Math.ceil(((double) numCams) / maxCamsPerLayout);

        int i = 0;
        for (int k = 0; k < numLayoutsToCreate; k++) {
            // Every chunk gets a 16-slot array even when its grid is smaller; the unused slots
            // stay null.
            CameraInfo[] cameraPositions = new CameraInfo[maxCamsPerLayout];
            int numCamerasInThisRound = 0;
            for (int j = 0; j < maxCamsPerLayout; j++) {
                if (i < numCams) {
                    // Reads layout.cameraPositions in order, so it must hold at least rows*cols
                    // entries.
                    cameraPositions[j] = layout.cameraPositions[i++];
                    numCamerasInThisRound++;
                }
            }

            // If this is the last layout to convert and it doesn't fill a whole 16 cells (4x4), then find the nearest layout
            // size.
            if (numCamerasInThisRound < maxCamsPerLayout) {
                Pair<Integer, Integer> layoutSize = getOptimalLayoutSize(numCamerasInThisRound);
                numRows = layoutSize.first;
                numCols = layoutSize.second;
            }

            // Set the name of the new layout
            String newLayoutName = layout.getName();
            if (numLayoutsToCreate > 1) {
                newLayoutName += " - " + (k + 1);
            }

            CustomLayout newLayout = new CustomLayout(newLayoutName, numRows, numCols);
            newLayout.cameraPositions = cameraPositions;

            adaptedLayouts.add(newLayout);
        }

        return adaptedLayouts;
    }

    /**
     * First supported size with enough cells, e.g. 7 gives 3x3 and 0 gives 1x2. Above 16 falls
     * back to 4x4.
     */
    private static Pair<Integer, Integer> getOptimalLayoutSize(int numCameras) {
        for (SupportedLayoutInfo layoutInfo : layoutInfoList) {
            if (numCameras <= layoutInfo.getTotalCameraCells()) {
                return new Pair<Integer, Integer>(layoutInfo.numRows, layoutInfo.numCols);
            }
        }

        // Default to returning 4 x 4
        return new Pair<Integer, Integer>(4, 4);
    }

    /**
     * Picks the nearest of 2, 5, 10, 15, e.g. 12 gives 10 and 0 gives 2. Because the comparison is
     * strict, a tie keeps the smaller value.
     */
    public static int adaptCameraFrameRate(int frameRate) {
        List<Integer> supportedFrameRates = Arrays.asList(2, 5, 10, 15);
        int bestMatchingFrameRate = 2;
        for (int supportedFrameRate : supportedFrameRates) {
            if (Math.abs(supportedFrameRate - frameRate) < Math.abs(bestMatchingFrameRate - frameRate)) {
                bestMatchingFrameRate = supportedFrameRate;
            }
        }
        return bestMatchingFrameRate;
    }

    /**
     * Nearest of 10, 45, 75. A tie at 60 keeps 45.
     */
    public static int adaptCameraImageQuality(int imageQuality) {
        List<Integer> supportedImageQualities = Arrays.asList(10, 45, 75);
        int bestMatchingImageQuality = 10;
        for (int supportedImageQuality : supportedImageQualities) {
            if (Math.abs(supportedImageQuality - imageQuality) < Math.abs(bestMatchingImageQuality - imageQuality)) {
                bestMatchingImageQuality = supportedImageQuality;
            }
        }
        return bestMatchingImageQuality;
    }

    /**
     * Nearest of 10, 100, 500, 1000. Ties at 55, 300 and 750 keep the lower value.
     */
    public static int adaptCameraPTZSpeed(int ptzSpeed) {
        List<Integer> supportedPtzSpeeds = Arrays.asList(10, 100, 500, 1000);
        int bestMatchingPtzSpeed = 10;
        for (int supportedPtzSpeed : supportedPtzSpeeds) {
            if (Math.abs(supportedPtzSpeed - ptzSpeed) < Math.abs(bestMatchingPtzSpeed - ptzSpeed)) {
                bestMatchingPtzSpeed = supportedPtzSpeed;
            }
        }
        return bestMatchingPtzSpeed;
    }

    private static class SupportedLayoutInfo implements Comparable<SupportedLayoutInfo> {
        public final int numRows;
        public final int numCols;

        public SupportedLayoutInfo(int numRows, int numCols) {
            this.numRows = numRows;
            this.numCols = numCols;
        }

        public int getTotalCameraCells() {
            return numRows * numCols;
        }

        @Override
        public int compareTo(SupportedLayoutInfo another) {
            // Never returns 0. Equal cell counts compare as greater, which does not occur in the
            // fixed list.
            return another.getTotalCameraCells() > this.getTotalCameraCells() ? -1 : 1;
        }
    }

}
