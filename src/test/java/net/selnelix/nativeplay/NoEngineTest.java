package net.selnelix.nativeplay;

import org.junit.Test;

// Runs outside Robolectric, so no engine library is loaded.
public class NoEngineTest {
    @Test public void eventsWithoutTheLibraryAreDropped() {
        TdActivity.send(TdActivity.COMMIT, "A");
    }
}
