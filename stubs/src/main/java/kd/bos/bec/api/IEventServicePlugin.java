// Stand-in for the host platform: a plug-in the event center calls for a subscribed business event.
package kd.bos.bec.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }

    default Object compensateEvent(KDBizEvent evt) {
        return null;
    }

    default Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return new HashMap<>();
    }

    default Map<String, String> buildBillUrl(KDBizEvent evt) {
        return new HashMap<>();
    }
}
