// Stand-in for the swipe listener of the modified EnhancedListView fork the app was built with (not served).
package de.timroes.android.enhancedlistview;

public interface SwipeToDeleteListener {

    void onSwipeToDeleteStarted();

    void onSwipeToDeleteFinished();
}
