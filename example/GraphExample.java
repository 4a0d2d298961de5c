import com.soldanor.graph.Graph;

import java.awt.Color;

import javax.swing.JFrame;

/**
 * Shows the chart of a data file in a window: java GraphExample.java <data file> <delimiter>
 */
public class GraphExample {

    public static void main(String[] args) {

        String path = args[0];
        JFrame frame = new JFrame("Graph");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(Graph.getChart(path, args[1], "PBR versus timecode", path, "Timecode", "PBR", Color.white));
        frame.pack();
        frame.setVisible(true);

    }

}
