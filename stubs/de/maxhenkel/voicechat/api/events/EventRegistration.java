// Stand-in for the voice chat API's EventRegistration (the voice chat API is not served here):
// listeners by event type; the voice server dispatches through post.
package de.maxhenkel.voicechat.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventRegistration {
    private final List<Object[]> listeners = new ArrayList<>();

    public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
        listeners.add(new Object[]{type, listener});
    }

    @SuppressWarnings("unchecked")
    public void post(Event event) {
        for (Object[] l : listeners) {
            if (((Class<?>) l[0]).isInstance(event)) ((Consumer<Event>) l[1]).accept(event);
        }
    }
}
