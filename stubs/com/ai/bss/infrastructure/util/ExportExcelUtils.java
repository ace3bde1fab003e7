package com.ai.bss.infrastructure.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the infrastructure module's ExportExcelUtils (outside code): writes the export as
 * a CSV file, the title line first, then at most maxRows rows. Cells come joined by "~@~".
 */
public class ExportExcelUtils {

    private static final String CELL_SPLIT = "~@~";

    public static boolean exportFile(String fileName, String title, List<String> dataList, int maxRows, String filePath) {
        List<String> lines = new ArrayList<>();
        lines.add(toCsvLine(title));
        for (int i = 0; i < dataList.size() && i < maxRows; i++) {
            lines.add(toCsvLine(dataList.get(i)));
        }
        try {
            Path path = Paths.get(filePath).toAbsolutePath();
            Files.createDirectories(path.getParent());
            Files.write(path, lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String toCsvLine(String joined) {
        // a row ends with the separator after its last cell
        if (joined.endsWith(CELL_SPLIT)) {
            joined = joined.substring(0, joined.length() - CELL_SPLIT.length());
        }
        StringBuilder line = new StringBuilder();
        for (String cell : joined.split(CELL_SPLIT, -1)) {
            if (line.length() > 0) {
                line.append(',');
            }
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n")) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }
            line.append(cell);
        }
        return line.toString();
    }
}
