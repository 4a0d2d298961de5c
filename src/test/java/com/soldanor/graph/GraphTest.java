/*
 * Tests write small timecode data files into a temporary folder, pass them through Graph.getChart
 * and inspect the JFreeChart it builds: titles, axis symbols, series values, how ticks are spaced
 * when labels would crowd, and how a missing or malformed file is reported. Each file's first line
 * is a frame rate, and later lines hold a timecode and a value split by the given delimiter.
 */
package com.soldanor.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests Graph.getChart as a caller uses it, on data files written to a temporary folder.
 */
class GraphTest {

    /**
     * JUnit gives each test its own empty folder, which write depends on.
     */
    @TempDir
    Path dir;

    private String write(String name, String text) throws Exception {
        // Files.writeString returns the path it wrote, so the result can go straight in as the
        // file argument.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    private static JFreeChart chart(String file, String delimiter) {
        // The cast holds only while getChart returns a ChartPanel; "T", "S" and "PBR" are the
        // titles and range label the first test checks.
        return ((ChartPanel) Graph.getChart(file, delimiter, "T", "S", "X", "PBR", Color.white)).getChart();
    }

    @Test
    void chartShowsTheFileRowsAgainstTimecode() throws Exception {
        // The frame rate 25 shows up in the axis label "Timecode at 25 FPS", and each timecode
        // becomes a symbol padded with two spaces on each side.
        String file = write("a.txt", "25\n00:00:00:00,10\n00:00:00:01,20\n00:00:00:02,15\n");
        JFreeChart chart = chart(file, ",");
        XYPlot plot = (XYPlot) chart.getPlot();
        assertEquals("T", chart.getTitle().getText());
        assertEquals("S", ((TextTitle) chart.getSubtitle(0)).getText());
        assertEquals("PBR", plot.getRangeAxis().getLabel());
        assertEquals(Color.white, chart.getBackgroundPaint());
        SymbolAxis axis = (SymbolAxis) plot.getDomainAxis();
        assertEquals("Timecode at 25 FPS", axis.getLabel());
        assertArrayEquals(new String[] {"  00:00:00:00  ", "  00:00:00:01  ", "  00:00:00:02  "}, axis.getSymbols());
        XYSeries series = ((XYSeriesCollection) plot.getDataset()).getSeries(0);
        assertEquals("PBR", series.getKey());
        for (int i = 0; i < 3; i++) {
            // X is the row index 0, 1, 2, not a value taken from the timecode.
            assertEquals(i, series.getX(i).intValue());
            assertEquals(new int[] {10, 20, 15}[i], series.getY(i).intValue());
        }

        // The row without a value and the blank lines are dropped, so only two of the three
        // timecodes become symbols.
        String other = write("b.txt", "30\n01:00:00:00;5\n01:00:00:01\n\n01:00:00:02;7\n\n");
        axis = (SymbolAxis) ((XYPlot) chart(other, ";").getPlot()).getDomainAxis();
        assertArrayEquals(new String[] {"  01:00:00:00  ", "  01:00:00:02  "}, axis.getSymbols());
    }

    @Test
    void timecodeAxisLeavesOutOverlappingLabels() throws Exception {
        StringBuilder text = new StringBuilder("25\n");
        for (int i = 0; i < 1500; i++) {
            // Rows 0 to 1499 yield timecodes 00:00:00:00 to 00:00:59:24, far more labels than 800
            // pixels can hold.
            text.append(String.format("00:00:%02d:%02d,%d%n", i / 25, i % 25, i));
        }
        SymbolAxis axis = (SymbolAxis) ((XYPlot) chart(write("long.txt", text.toString()), ",").getPlot()).getDomainAxis();
        Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        Rectangle2D area = new Rectangle2D.Double(0, 0, 800, 400);
        // The first tick is expected at the lowest whole index inside the axis range.
        double lowest = Math.ceil(axis.getLowerBound());

        List<?> ticks = axis.refreshTicks(g2, new AxisState(), area, RectangleEdge.BOTTOM);

        // With this area and font the axis settles on one label per three symbols.
        assertEquals(3.0, axis.getTickUnit().getSize());
        assertEquals(lowest, ((NumberTick) ticks.get(0)).getValue(), 1e-9);
        assertTrue(ticks.size() > 1);
        for (int i = 1; i < ticks.size(); i++) {
            NumberTick previous = (NumberTick) ticks.get(i - 1);
            NumberTick tick = (NumberTick) ticks.get(i);
            assertEquals(0.0, (tick.getValue() - lowest) % 3, 1e-9);
            double gap = axis.valueToJava2D(tick.getValue(), area, RectangleEdge.BOTTOM)
                    - axis.valueToJava2D(previous.getValue(), area, RectangleEdge.BOTTOM);
            double widths = TextUtilities.getTextBounds(previous.getText(), g2, g2.getFontMetrics()).getWidth()
                    + TextUtilities.getTextBounds(tick.getText(), g2, g2.getFontMetrics()).getWidth();
            // Labels are centred on their ticks, so a centre-to-centre gap of at least half the
            // summed widths means neighbours don't overlap.
            assertTrue(gap >= widths / 2, "labels " + (i - 1) + " and " + i + " overlap");
        }
    }

    @Test
    void unreadableFilesAreLoggedOrThrown() throws Exception {
        // Records go to the logger named "Graph"; the handler is removed in finally so other
        // tests' logging is untouched.
        Logger logger = Logger.getLogger("Graph");
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            // A missing file doesn't throw: it logs one SEVERE record holding the
            // FileNotFoundException and yields a chart with no series.
            JFreeChart chart = chart(dir.resolve("missing.txt").toString(), ",");
            assertEquals(1, records.size());
            assertEquals(Level.SEVERE, records.get(0).getLevel());
            assertInstanceOf(FileNotFoundException.class, records.get(0).getThrown());
            assertEquals(0, ((XYPlot) chart.getPlot()).getDataset().getSeriesCount());
        } finally {
            logger.removeHandler(handler);
        }

        // A value that isn't a number isn't logged; the NumberFormatException reaches the caller.
        String bad = write("bad.txt", "25\n00:00:00:00,ten\n");
        assertThrows(NumberFormatException.class, () -> chart(bad, ","));
    }

}
