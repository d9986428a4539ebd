// Stand-in for the INFOnline measurement library's IOLEventType (not served): the event kinds the app logs.
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared
}
