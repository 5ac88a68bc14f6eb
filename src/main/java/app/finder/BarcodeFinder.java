/*
 * Locates the start and stop guard patterns of a barcode in a BitMatrix and returns them as corner
 * points. findFinderPatterns scans down the image, calling scanPattern once with the start pattern
 * and once with the stop pattern, and maps each four-point result into an eight-slot array.
 * scanPattern tests every fifth row with findGuardPattern until one matches, walks up to the
 * topmost matching row, then follows the pattern downward. findGuardPattern measures run lengths
 * along one row and scores them with patternVariance.
 */
package app.finder;

import app.geometry.PatternPoint;

import com.google.zxing.ResultPoint;

import app.matrix.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 条码查找
 */
public final class BarcodeFinder {

    /**
     * Start points 0..3 go to slots 0, 4, 1, 5 and stop points go to 6, 2, 7, 3. Slots 0..3 are
     * therefore the outer top-left, bottom-left, top-right and bottom-right corners, and slots
     * 4..7 are the inner edges.
     */
    public static final int[] firstIndices = { 0, 4, 1, 5 };
    public static final int[] secondIndices = { 6, 2, 7, 3 };
    /**
     * Relative widths of alternating bars and spaces, starting with a bar. The start pattern spans
     * 17 units and the stop pattern 18.
     */
    public static final int[] startPattern = { 8, 1, 1, 1, 1, 1, 1, 3 };
    public static final int[] stopPattern = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

    /**
     * Unit width is total pixels divided by pattern units, and the score is the summed absolute
     * deviation divided by total pixels. Example: counters {16,2,2,2,2,2,2,6} against startPattern
     * gives 34/17 = 2 pixels per unit, zero deviation and a score of 0. Infinity means there are
     * fewer pixels than units or some run is off by more than maxIndividualVariance units.
     */
    public static float patternVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
        int length = counters.length;
        int total = 0;
        int patternSize = 0;
        for (int i = 0; i < length; i++) {
            total += counters[i];
            patternSize += pattern[i];
        }
        if (total < patternSize) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = ((float) total) / patternSize;
        maxIndividualVariance *= unitBarWidth;
        float totalVariance = 0.0f;
        for (int i = 0; i < length; i++) {
            int counter = counters[i];
            float v = pattern[i] * unitBarWidth;
            if (counter > v) {
                v = counter - v;
            } else {
                v -= counter;
            }
            if (v > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += v;
        }
        return totalVariance / total;
    }

    public static int[] findGuardPattern(BitMatrix matrix, int col, int row, int width, boolean whiteFirst, int[] pattern, int[] counters) {
        // Clears the caller's counters, which must have pattern.length slots.
        Arrays.fill(counters, 0, counters.length, 0);
        int patternStart = col;
        int pixelDrift = 0;
        int x;
        // Steps left across at most 3 set pixels so that a start inside the first bar moves back
        // toward its edge. Column 0 never moves.
        while (matrix.get(patternStart, row) && patternStart > 0) {
            if (pixelDrift++ == 3) {
                break;
            }
            patternStart--;
        }
        int counterPosition = 0;
        boolean isWhite = whiteFirst;
        int patternLength = pattern.length;
        // A pixel joins the current run while its value differs from isWhite. With whiteFirst
        // false, the first run counted is therefore of set pixels.
        for (x = patternStart; x < width; x++) {
            if (matrix.get(x, row) != isWhite) {
                counters[counterPosition]++;
            } else {
                // When a full window of runs fails to match, the first two runs are dropped and
                // the window slides right while keeping the remaining counts.
                if (counterPosition == patternLength - 1) {
                    if (patternVariance(counters, pattern, 0.8f) < 0.42f) {
                        return new int[] { patternStart, x };
                    }
                    patternStart += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    --counterPosition;
                } else {
                    ++counterPosition;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        // A pattern that ends exactly at the right edge is still accepted, with x - 1 as its last
        // column.
        return counterPosition == patternLength - 1 && patternVariance(counters, pattern, 0.8f) < 0.42f ? new int[] { patternStart, x - 1 } : null;
    }

    /**
     * Without tryHarder it stops after the first barcode. With tryHarder it keeps scanning from
     * the previous hit. It also stops when a pass finds neither outer corner, either on the first
     * pass or right after a pass that also found nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<ResultPoint[]> findFinderPatterns(boolean tryHarder, BitMatrix image) {
        int row = 0;
        int column = 0;
        boolean previousFound = false;
        List<PatternPoint[]> patterns = new ArrayList<PatternPoint[]>();
        while (row < image.height) {
            int height = image.height;
            int width = image.width;
            PatternPoint[] patternPoint = new PatternPoint[8];
            // 前导定位符
            PatternPoint[] leadingPoint = scanPattern(image, height, width, row, column, startPattern);
            for (int index = 0; index < firstIndices.length; ++index) {
                int i = firstIndices[index];
                patternPoint[i] = leadingPoint[index];
            }
            int trailingRow = row;
            // The stop-pattern search starts at the start pattern's top-right point, so it looks
            // only to the right of it and from its top row downward.
            if (patternPoint[4] != null) {
                column = (int) patternPoint[4].x;
                trailingRow = (int) patternPoint[4].y;
            }
            PatternPoint[] trailingPoint = scanPattern(image, height, width, trailingRow, column, stopPattern);
            for (int index = 0; index < secondIndices.length; ++index) {
                int i = secondIndices[index];
                patternPoint[i] = trailingPoint[index];
            }
            if (patternPoint[0] == null && patternPoint[3] == null) {
                // 如果两端都未获取到 跳过这一行的扫描
                if (!previousFound) {
                    break;
                }
                // The next pass starts 5 rows below the lowest bottom corner of any barcode found
                // so far, from column 0.
                column = 0;
                for (PatternPoint[] found : patterns) {
                    if (found[1] != null) {
                        row = (int) Math.max(row, found[1].y);
                    }
                    if (found[3] != null) {
                        row = Math.max(row, (int) found[3].y);
                    }
                }
                row += 5;
                previousFound = false;
            } else {
                patterns.add(patternPoint);
                if (!tryHarder) {
                    break;
                }
                // The next pass resumes at the stop pattern's top-right corner, or at the start
                // pattern's if no stop was found. patternPoint[4] is non-null there because
                // scanPattern sets all four points or none.
                if (patternPoint[2] != null) {
                    column = (int) patternPoint[2].x;
                    row = (int) patternPoint[2].y;
                } else {
                    column = (int) patternPoint[4].x;
                    row = (int) patternPoint[4].y;
                }
                previousFound = true;
            }
        }
        return (List<ResultPoint[]>) (List) patterns;
    }

    /**
     * Returns top-left, top-right, bottom-left and bottom-right points, or four nulls when no
     * match is found from row downward or the match spans fewer than 10 rows.
     */
    public static PatternPoint[] scanPattern(BitMatrix image, int height, int width, int row, int column, int[] pattern) {
        PatternPoint[] points = new PatternPoint[4];
        int[] counters = new int[pattern.length];
        boolean found = false;
        while (row < height) {
            int[] loc = findGuardPattern(image, column, row, width, false, pattern, counters);
            if (loc != null) {
                // 向前查找, 直到该行不再匹配
                while (row > 0) {
                    int[] previous = findGuardPattern(image, column, --row, width, false, pattern, counters);
                    if (previous == null) {
                        row++;
                        break;
                    }
                    loc = previous;
                }
                points[0] = new PatternPoint(loc[0], row);
                points[1] = new PatternPoint(loc[1], row);
                // 说明顶部有定位符
                found = true;
                break;
            }
            // 每隔 5 行扫描一次
            row += 5;
        }
        // 跳过上面找到的定位符当前行
        int stopRow = row + 1;
        if (found) {
            int[] lastGuardPattern = new int[]{(int) points[0].x, (int) points[1].x};
            int skipped = 0;
            for (; stopRow < height; stopRow++) {
                int[] newGuardPattern = findGuardPattern(image, lastGuardPattern[0], stopRow, width, false, pattern, counters);
                // A row continues the pattern only when both ends lie within 5 pixels of the last
                // match, which becomes the new reference, so gradual drift is followed.
                if (newGuardPattern != null && Math.abs(lastGuardPattern[0] - newGuardPattern[0]) < 5 && Math.abs(lastGuardPattern[1] - newGuardPattern[1]) < 5) {
                    skipped = 0;
                    lastGuardPattern = newGuardPattern;
                } else {
                    // 连续超过 25 行不匹配则停止
                    if (skipped > 25) {
                        break;
                    }
                    ++skipped;
                }
            }
            // 回退到最后一次匹配的行
            stopRow -= skipped + 1;
            points[2] = new PatternPoint(lastGuardPattern[0], stopRow);
            points[3] = new PatternPoint(lastGuardPattern[1], stopRow);
        }
        if (stopRow - row < 10) {
            // 高度不足 10 行视为无效
            Arrays.fill(points, null);
        }
        return points;
    }
}
