/*
 * Exercises CsvTable on a file written through StorageFile in cp1252, so the é in Café stays one
 * byte. The setup text mixes CRLF and LF endings, an empty line and a one-cell row. The expected
 * saved bytes show that save writes LF only, drops the empty line and keeps the short row.
 */
package app.storage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dalsatra.plugin_new_api.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsvTableTest {
    private Context context;
    private StorageFile file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new StorageFile("com.example.game", context).makeDirectories();
        file = new StorageFile("com.example.game/items.csv", context);
        // Rewritten before each test, so every case starts from the same table.
        file.writeBytes(ByteUtils.stringToCp1252("id,name,price\r\n1,Café,10\n\n2,Hat,5\r\n3\n"));
    }

    @Test
    public void changedCellIsSavedAndReadBack() {
        CsvTable table = new CsvTable("com.example.game/items.csv", context);
        // Row 0 is the header. Hat is row 2, which shows that the blank line is not counted as a
        // row.
        assertEquals(2, table.findRow("Hat", 1));
        assertEquals(-1, table.findRow("Boots", 1));

        // Changes column 2 of the row whose column 1 is Hat. The file is untouched until save.
        table.setCell("Hat", 1, 2, "7");
        table.save();

        assertArrayEquals(ByteUtils.stringToCp1252("id,name,price\n1,Café,10\n2,Hat,7\n3\n"), file.readBytes());
        assertEquals(2, new CsvTable("com.example.game/items.csv", context).findRow("7", 2));
    }

    @Test
    public void setCellOnMissingOrShortRowChangesNothing() {
        CsvTable table = new CsvTable("com.example.game/items.csv", context);
        table.setCell("Boots", 1, 2, "7");
        // Row 3 has a single cell, so setting column 1 is ignored rather than widening the row.
        table.setCell("3", 0, 1, "Scarf");
        table.save();

        assertArrayEquals(ByteUtils.stringToCp1252("id,name,price\n1,Café,10\n2,Hat,5\n3\n"), file.readBytes());
    }

    @Test
    public void trailingEmptyCellsAreKept() {
        // Trailing commas give empty cells that are kept, so column 2 exists and can be set.
        file.writeBytes(ByteUtils.stringToCp1252("id,name,price\n1,,\n"));
        CsvTable table = new CsvTable("com.example.game/items.csv", context);
        table.setCell("1", 0, 2, "9");
        table.save();

        assertArrayEquals(ByteUtils.stringToCp1252("id,name,price\n1,,9\n"), file.readBytes());
    }

    @Test
    public void tableOnMissingFileHasNoRowsAndSavesNothing() {
        CsvTable table = new CsvTable("com.example.game/none.csv", context);
        assertEquals(-1, table.findRow("id", 0));
        // Saving a table read from a missing file does not create the file.
        table.save();
        assertFalse(new StorageFile("com.example.game/none.csv", context).exists3());
    }
}
