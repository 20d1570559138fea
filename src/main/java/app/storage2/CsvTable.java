/*
 * Loads a comma-separated text file through StorageFile into an in-memory list of string arrays.
 * It lets a caller replace one cell in the first row whose key column matches, then writes every
 * row back. Text goes through ByteUtils' cp1252 helpers in both directions, and save always
 * rewrites the whole file.
 */
package app.storage2;

import android.content.Context;

import com.dalsatra.plugin_new_api.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class CsvTable {
    private StorageFile file;
    private List<String[]> rows = new ArrayList<>();
    public CsvTable(String uri, Context context) {

        file = new StorageFile(uri, context);
        if(!file.exists3())
            return;

        String data = ByteUtils.cp1252ToString(file.readBytes());
        data = data.replace("\r\n", "\n");
        // Blank lines are dropped, and limit -1 keeps trailing empty fields, so the line "a,,b,"
        // gives the cells a, "", b, "" and save writes it back unchanged.
        for(String line : data.split("\n")) {

            if(line.isEmpty())
                continue;

            rows.add(line.split(",", -1));
        }
    }

    /**
     * Does nothing when no row matches or the row is too short, for example target_index 3 on a
     * row of 3 cells.
     */
    public void setCell(String column, int column_index, int target_index, String value) {

        int index = this.findRow(column, column_index);
        if(index == -1)
            return;

        String[] row = rows.get(index);
        if(row.length <= target_index)
            return;

        row[target_index] = value;
    }

    public int findRow(String column, int column_index) {

        int i = 0;
        for(String[] row : rows) {

            if(row.length > column_index && row[column_index].equals(column))
                return i;

            i++;
        }

        return -1;
    }

    public void save() {

        // A missing or empty file leaves rows empty, so in that case save writes nothing at all.
        if(rows.size() == 0)
            return;

        StringBuilder new_file = new StringBuilder();
        StringBuilder new_row;

        for(String[] row : rows) {

            new_row = new StringBuilder();

            for(int i = 0; i < row.length; i++) {

                if(i != row.length - 1)
                    new_row.append(row[i] + ",");
                else
                    new_row.append(row[i]);
            }

            new_file.append(new_row.toString() + "\n");
        }

        byte[] bytes = ByteUtils.stringToCp1252(new_file.toString());
        file.writeBytes(bytes);
    }
}
