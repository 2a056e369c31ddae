/*
 * Keeps interstitial controllers in two collections: a queue of loaded controllers ranked by
 * revenue, then priority, and a synchronized set marking every controller that is loading or
 * queued. load marks a controller and starts its creative load, add puts a ready controller in
 * both collections, and pop takes the best-ranked one and clears its mark.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

class PALInterstitialCache {
    private PriorityBlockingQueue<InterstitialController> loadedControllers;
    private Set<InterstitialController> attemptedControllers;

    PALInterstitialCache(int initialCapacity) {
        loadedControllers = new PriorityBlockingQueue<>(initialCapacity, new InterstitialControllerComparator());
        attemptedControllers = Collections.synchronizedSet(new HashSet<InterstitialController>());
    }

    boolean isEmpty() {
        return loadedControllers.isEmpty();
    }

    boolean contains(InterstitialController controller) {
        return attemptedControllers.contains(controller);
    }

    /**
     * Clears only the mark, leaving any queued copy in place, so a later load of the same
     * controller goes ahead again.
     */
    boolean remove(InterstitialController controller) {
        return attemptedControllers.remove(controller);
    }

    /**
     * The request id is set before the duplicate check, so a repeated call still overwrites it
     * even though no new load starts.
     */
    void load(InterstitialController controller, String requestId, AdSlotResult targetingInfo) {
        controller.setRequestId(requestId);
        // Marked before loading starts, in one step with the check, so a repeat call made during
        // the load, from any thread, returns early.
        if (!attemptedControllers.add(controller)) {
            return;
        }

        prepareAndLoadCreative(controller, requestId, targetingInfo);
    }

    void add(InterstitialController controller) {
        attemptedControllers.add(controller);
        loadedControllers.add(controller);
    }

    /**
     * Returns null when nothing is queued. Otherwise it removes the head as ranked by the
     * comparator and unmarks it so it can be loaded again.
     */
    InterstitialController pop() {
        InterstitialController loadedController = loadedControllers.poll();
        if (loadedController != null) {
            attemptedControllers.remove(loadedController);
        }
        return loadedController;
    }

    private void prepareAndLoadCreative(InterstitialController controller, String requestId, AdSlotResult targetingInfo) {
        controller.setInternalStatesToLoading();
        controller.onSelectAdsComplete(requestId, Collections.singletonList(targetingInfo));
    }

    /**
     * For example, revenues 2.0 and 1.5 put the 2.0 controller first. With equal revenue, priority
     * 1 comes before priority 3. Full ties return 0, and the queue then gives no fixed order.
     */
    private class InterstitialControllerComparator implements Comparator<InterstitialController> {
        @Override
        public int compare(InterstitialController interstitialController, InterstitialController t1) {
            int revenueComparison = compareRevenueDescending(interstitialController, t1);
            if (revenueComparison != 0) {
                return revenueComparison;
            }

            return comparePriorityAscending(interstitialController, t1);
        }

        // Reverse comparison order
        private int compareRevenueDescending(InterstitialController interstitialController, InterstitialController t1) {
            // eCPM high -> low. Higher score wins.
            return Double.compare(t1.getRevenue(), interstitialController.getRevenue());
        }

        private int comparePriorityAscending(InterstitialController interstitialController, InterstitialController t1) {
            // Priority low -> high. Lower priority shows first.
            return Double.compare(interstitialController.getPriority(), t1.getPriority());
        }
    }
}
