/*
 * Checks how resource files are loaded and read: a file id loads a whole file into the static
 * resourceData, an item id picks a byte range from it, and ints, strings and raw bytes are read
 * from a position or stream ResourceScreen holds statically, so tests share that state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ResourceRulesTest {
    /**
     * A new MainScreen for each test method, but resourceData, loadedId, readPos and
     * resourceStream are static and carry over between tests.
     */
    final MainScreen screen = new MainScreen(0);

    @Test
    public void aFileIdGivesTheFileAndItsLengthAndIsLoadedOnceUnlessForced() {
        screen.loadResourceFile(56036, 0);
        byte[] data = ResourceScreen.resourceData;
        assertEquals(4, ResourceScreen.loadedId);
        assertEquals(3502, data.length);
        // The same id without force keeps the same array; force 1 reads the file again into a new
        // one.
        screen.loadResourceFile(56036, 0);
        assertSame(data, ResourceScreen.resourceData);
        screen.loadResourceFile(56036, 1);
        assertNotSame(data, ResourceScreen.resourceData);
        screen.loadResourceFile(244881, 0);
        assertEquals(1, ResourceScreen.loadedId);
        assertEquals(15305, ResourceScreen.resourceData.length);
    }

    @Test
    public void anItemIdGivesItsOffsetInWordsAndItsLength() {
        screen.loadResourceFile(56036, 0);
        byte[] hit = screen.readChunk(2424865);
        // The item's 37 bytes run from 66 up to 103, and readPos is left just after them.
        assertArrayEquals(Arrays.copyOfRange(ResourceScreen.resourceData, 66, 103), hit);
        assertEquals(103, ResourceScreen.readPos);
        assertEquals(65, screen.readChunk(4259840).length);
    }

    @Test
    public void intsAreBigEndianAndStringsAreCountedUtf() {
        screen.loadResourceFile(244881, 0);
        int[] config = screen.readIntArray(3015597);
        // The data file's defaults: -1 to -4 and 48 are the key codes the tests use for up, down,
        // left, right and zero.
        assertArrayEquals(new int[] {-1, -2, -3, -4, 48, 0, 1, 0, 0, 1, 1}, config);
        String[] labels = screen.readStringArray(15794183);
        assertEquals(24, labels.length);
        assertEquals("New game", labels[0]);
        assertEquals("Continue", labels[17]);
        assertEquals("Exit", labels[23]);
    }

    @Test
    public void theIntsCountLeavesOutTheTwoHeaderBytesAndThePadding() {
        // Two header bytes, the big-endian int 0, 0, 1, 0 = 256, then two bytes of padding: eight
        // bytes but one int.
        ResourceScreen.resourceData = new byte[] {0, 32, 0, 0, 1, 0, 0, 0};
        assertArrayEquals(new int[] {256}, screen.readIntArray(8 << 16));
        screen.closeResource();
    }

    @Test
    public void aStreamThatGivesAByteAtATimeIsReadWhole() {
        screen.closeResource();
        // Every read returns at most one byte, so readBytes must keep reading until all three are
        // in.
        ResourceScreen.resourceStream = new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3})) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
        assertArrayEquals(new byte[] {1, 2, 3}, screen.readBytes(3));
        screen.closeResource();
    }
}
