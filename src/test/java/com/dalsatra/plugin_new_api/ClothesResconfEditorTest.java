/*
 * Runs both clothes builds on real worker threads, then pumps the Robolectric main looper until
 * the apply step has called back. JUnit makes a new instance for each test, so the chunk fixtures
 * and the call counter start fresh even though tests change them.
 */
package com.dalsatra.plugin_new_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClothesResconfEditorTest {
    private final int[] calls = new int[1];
    private final ClothesResconfEditor.BuildCallback cb = () -> calls[0]++;

    /** Runs the main looper until the workers have posted the apply step and it called back. */
    private void awaitCallbacks(int expected) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The looper is idled each round, because
        // the posted apply step runs only then.
        for (int i = 0; i < 500 && calls[0] < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, calls[0]);
    }

    private final AssetChunk a = new AssetChunk(new byte[] {1}, new byte[] {'A'}, "a", 0);
    private final AssetChunk b = new AssetChunk(new byte[] {2, 2}, new byte[] {'B'}, "b", 2);
    private final AssetChunk c = new AssetChunk(new byte[] {3}, new byte[] {'C'}, "c", 5);
    /**
     * Chunks are written marker first, then data. The offsets 0, 2 and 5 match where each chunk
     * starts: 'A' plus 1 byte, then 'B' plus 2 bytes.
     */
    private final ChunkTable chunks = new ChunkTable(new byte[0], new ArrayList<>(Arrays.asList(a, b, c)));

    @Test
    public void assetsTakeTheOriginalDataOfTheirPairIncludingShiftedProfiles() throws InterruptedException {
        // b's data is changed before the build, yet a and c receive 2, 2. So pairs take the data
        // chunks were created with, not their current data.
        b.setData(new byte[] {9});
        Map<Integer, List<Integer>> profileShift = new HashMap<>();
        profileShift.put(0, Arrays.asList(1));
        new ClothesResconfEditor(chunks, null).buildClothesData(
            Arrays.asList("a", "c"), Arrays.asList("b", "b"), profileShift, 2, cb);
        awaitCallbacks(1);

        assertArrayEquals(new byte[] {'A', 2, 2, 'B', 9, 'C', 2, 2}, chunks.toBytes());
        assertSame(c, chunks.findByName("c"));
        assertNull(chunks.findByName("d"));

        chunks.chunks.remove(0);
        chunks.restoreChunks();
        assertEquals(Arrays.asList(a, b, c), chunks.chunks);
        // After a chunk is removed, restoreChunks brings back the full list. padWith appends the
        // given count of '$' bytes.
        assertArrayEquals(new byte[] {1, '$', '$'}, chunks.padWith(new byte[] {1}, 2));
    }

    @Test
    public void pairWithoutAMatchedAssetIsSkipped() throws InterruptedException {
        new ClothesResconfEditor(chunks, null).buildClothesData(
            Arrays.asList("a", "c"), Arrays.asList("b", "d"), new HashMap<>(), 2, cb);
        awaitCallbacks(1);

        assertArrayEquals(new byte[] {'A', 2, 2, 'B', 2, 2, 'C', 3}, chunks.toBytes());
    }

    @Test
    public void resourcePayloadsAreSwappedByNameAndRestoredFromTheSavedState() throws InterruptedException {
        ResourceEntry x = new ResourceEntry("x", new byte[] {1}, new byte[] {'p'}, 0);
        ResourceEntry y = new ResourceEntry("y", new byte[] {2}, new byte[] {'q', 'q'}, 2);
        // Only x has a header. Each entry is written as header, payload, then its other bytes, so
        // the table reads H, p, 1, q, q, 2 before the swap.
        x.header = new byte[] {'H'};
        ResourceTable entries = new ResourceTable(new byte[0], Arrays.asList(x, y));
        ClothesResconfEditor editor = new ClothesResconfEditor(null, entries);
        List<String> names1 = Collections.singletonList("x");
        List<String> names2 = Collections.singletonList("y");

        editor.buildClothesEntries(names1, names2, new HashMap<>(), 2, cb);
        awaitCallbacks(1);
        assertArrayEquals(new byte[] {'H', 'q', 'q', 1, 'p', 2}, entries.toBytes());
        assertSame(y, entries.findEntry("y"));
        assertNull(entries.findEntry("z"));

        // The swapped state is saved, and a second build with one task swaps back. restoreEntries
        // then returns to the saved state.
        entries.saveEntries();
        editor.buildClothesEntries(names1, names2, new HashMap<>(), 1, cb);
        awaitCallbacks(2);
        assertArrayEquals(new byte[] {'H', 'p', 1, 'q', 'q', 2}, entries.toBytes());

        entries.restoreEntries();
        assertArrayEquals(new byte[] {'H', 'q', 'q', 1, 'p', 2}, entries.toBytes());
    }
}
