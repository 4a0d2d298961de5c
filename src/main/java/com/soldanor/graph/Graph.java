package com.soldanor.graph;

import com.soldanor.logging.Log;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * Builds a PBR-versus-timecode line chart from a delimited data file.
 */
public class Graph {


    // hold the frame rate and timecode loaded from pbr_vs_tc file, both of those get written to buffered image on to graph
    static ArrayList<String> TC_series = new ArrayList<String>();
    static String frameRate;

    /**
     * Creates a panel holding the chart.
     *
     * @return A panel.
     */
    public static JPanel getChart(
                String theFile,
                String TextDelimiter,
                String title,
                String subtitle,
                String xAxisLabel,
                String yAxisLabel,
                Color graphBgColor
                ) {

        // Argument order matters here: getDataset runs before createChart, and it fills TC_series
        // and frameRate, which createChart reads to build the timecode axis.
        JFreeChart chart = createChart(getDataset(theFile, TextDelimiter), title, subtitle, xAxisLabel, yAxisLabel, graphBgColor);
        return new ChartPanel(chart);

    }

    /**
     * Returns the dataset. Parses the file that gets passed in: the first line
     * holds the frame rate, each following line is timecode and PBR.
     *
     * @return The dataset.
     */
    private static XYDataset getDataset(String theFile, String TextDelimiter) {

        XYSeriesCollection dataset = new XYSeriesCollection();
        // set the label basically legend
        final XYSeries series1 = new XYSeries("PBR");
        BufferedReader reader = null;
        try {
            // Cleared on every load so that labels from an earlier file do not shift the index
            // match with the new series, and before the open so that they and the frame rate do
            // not show on the axis of a file that can't be opened.
            TC_series.clear();
            frameRate = null;
            reader = new BufferedReader( new FileReader( theFile ) );

            String line = null;
            int rowIndex = 0;
            // If the file is empty, this is null, no rows are read, and the axis label reads "null
            // FPS".
            frameRate = reader.readLine(); // first line holds the frame rate
            while ( ( line = reader.readLine() ) != null ) {
                StringTokenizer st = new StringTokenizer(line, TextDelimiter);
                // a line with fewer than two tokens, including a blank line, is skipped
                if (st.countTokens() < 2) continue;
                String timeCode = st.nextToken();
                String pbr = st.nextToken();
                // The x value is the running row index, so x = i lines up with TC_series entry i
                // on the symbol axis. A PBR token that is not an integer throws
                // NumberFormatException, which is not caught here.
                series1.add( rowIndex++, Integer.parseInt(pbr));
                pbr = null;
                // create the description column
                TC_series.add("  " + timeCode + "  ");
            }
            // The series is only added once the whole file has been read. On an I/O failure the
            // dataset is returned empty.
            dataset.addSeries(series1);

        } catch( FileNotFoundException fnf ) {
            Log.error("Graph", fnf.getMessage(), fnf);
        } catch( IOException ioe ) {
            Log.error("Graph", ioe.getMessage(), ioe);
        } finally {
            try { if( reader != null  ) { reader.close();  reader = null; } }
            catch( IOException ioe ) {
                Log.error("Graph", ioe.getMessage(), ioe);
            }

        }
        return dataset;

    }

    /**
     * Creates a chart.
     *
     * @param dataset  the data for the chart.
     *
     * @return A chart.
     */
    private static JFreeChart createChart(XYDataset dataset, String title, String subtitle, String xAxisLabel, String yAxisLabel, Color graphBgColor) {

        // create the chart...
        JFreeChart chart = ChartFactory.createXYLineChart(
                title,      // chart title
                xAxisLabel,       // x axis label
                yAxisLabel,       // y axis label
                dataset,        // data
                PlotOrientation.VERTICAL,
                false,         // include legend
                true,          // tooltips
                false          // urls
        );

        chart.addSubtitle(new TextTitle(subtitle));
        chart.setBackgroundPaint(graphBgColor);

        // get a reference to the plot for further customisation...
        XYPlot plot = (XYPlot) chart.getPlot();

        plot.setBackgroundPaint(graphBgColor);

        // size of the border around the plot area
        RectangleInsets plotInsets = new RectangleInsets(5.0, 5.0, 5.0, 20.0);
        plot.setAxisOffset(plotInsets);

        // grid line color
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinePaint(Color.black);

        // note String[] var_name = ArrayList.toArray(new String[ArrayList.size()]) :)
        String[] tc_ser = TC_series.toArray(new String[TC_series.size()]);
        plot.setDomainAxis(new DTSSymbolAxis("Timecode at " + frameRate + " FPS", tc_ser));

        return chart;

    }

    /**
     * DTSSymbolAxis overrides refreshTicksHorizontal.
     */
    static class DTSSymbolAxis extends SymbolAxis {

        private String[] base;

        public DTSSymbolAxis(String label, String[] sv) {

            super(label, sv);
            this.base = sv;
            setAutoTickUnitSelection(true, true);
            setAutoRangeStickyZero(false);

        }

        /**
         * Calculates the positions of the tick labels for the axis, storing the
         * results in the tick label list (ready for drawing).
         *
         * @param g2  the graphics device.
         * @param dataArea  the area in which the plot should be drawn.
         * @param edge  the location of the axis.
         */
        protected List refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {

            List ticks = new java.util.ArrayList();
            g2.setFont(getTickLabelFont());

            NumberTickUnit tu = getTickUnit();
            double size = tu.getSize();
            int count = calculateVisibleTickCount();
            double lowestTickValue = calculateLowestVisibleTickValue();

            double previousDrawnTickLabelPos = 0.0;
            double previousDrawnTickLabelLength = 0.0;

            double newLen = 0;
            // tick spacing grows by one for every 501 visible ticks
            size = (count / 501) + 1;

            tu = new NumberTickUnit(size);
            // Firing no change event avoids a redraw while drawing is in progress, and the last
            // false keeps auto tick selection on.
            setTickUnit(tu, false, false);
            // The count and the lowest tick are recomputed because the spacing has just changed.
            count = calculateVisibleTickCount();
            lowestTickValue = calculateLowestVisibleTickValue();

            for (int i = 0; i < count; i++) {

                double currentTickValue = (lowestTickValue + size * i);

                double tickLabelPos = valueToJava2D(currentTickValue, dataArea, edge);

                String tickLabel;
                NumberFormat formatter = getNumberFormatOverride();
                if (formatter != null) {
                    tickLabel = formatter.format(currentTickValue);
                } else {
                    tickLabel = valueToString(currentTickValue);
                }

                // work out the label width
                FontMetrics fm = g2.getFontMetrics();
                Rectangle2D bounds = TextUtilities.getTextBounds(tickLabel, g2, fm);
                newLen = bounds.getWidth();

                boolean dontShow = false;
                // The first tick is always shown.
                if (i > 0) {
                    // skip the label if it would overlap the previously drawn one
                    if (Math.abs(tickLabelPos - previousDrawnTickLabelPos) < ((previousDrawnTickLabelLength) + newLen) / 2) {
                        dontShow = true;
                    }
                }
                // Only labels that are drawn move the reference point, so each label is compared
                // with the last drawn one rather than the last computed one.
                if (!dontShow) previousDrawnTickLabelPos = tickLabelPos;
                if (!dontShow) previousDrawnTickLabelLength = newLen;
                // new tick for display if didnt overlap and stuff
                NumberTick tick = new NumberTick(currentTickValue, tickLabel, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, 0.0);

                // add if no overlap
                if (!dontShow) { ticks.add(tick); }

            }

            return ticks;

        }

    }

}
