/*
 * Shows a dial gauge, only partly in view, in a window with a slider under it that drives the
 * needle. The frame listens to the slider, and each change writes the slider position into the
 * dataset that the dial plot reads, so the chart redraws to match. The dataset field is the state
 * that the slider handler and the chart share.
 */
package com.rj.common.swing.widgets;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class DailDemo extends JFrame
                          implements ChangeListener {
    
    JSlider slider;
    
    /**
     * Starts at 50, the value a JSlider from 0 to 100 begins at ((0 + 100) / 2), so the needle and
     * the slider agree before the first move.
     */
    DefaultValueDataset dataset = new DefaultValueDataset(50.0);
    
    public DailDemo(String title) {
        super(title);
        JPanel content = new JPanel(new BorderLayout());
        
        content.add(createDemoPanel());
        
        slider = new JSlider(0, 100);
        slider.setMajorTickSpacing(10);
        slider.setPaintLabels(true);
        slider.addChangeListener(this);
        content.add(slider, BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(content);
    }
    
    private ChartPanel createDemoPanel() {
        DialPlot plot = new DialPlot();
        // The view is a fraction of the dial's frame, starting at x 0.21 with width 0.58 and at
        // the top with height 0.3, so only the upper band of the dial is drawn.
        plot.setView(0.21, 0.0, 0.58, 0.3);
        plot.setDataset(dataset);
        StandardDialFrame dialFrame = new StandardDialFrame();
        dialFrame.setRadius(0.6);
        dialFrame.setForegroundPaint(Color.darkGray);
        dialFrame.setStroke(new BasicStroke(3.0f));
        plot.setDialFrame(dialFrame);
        GradientPaint gp = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(240, 240, 240));
        DialBackground db = new DialBackground(gp);
        // Both gradient points sit at the origin. The vertical transformer moves them to the top
        // and bottom of the background shape, which shades it from white down to light grey.
        db.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
        plot.addLayer(db);
        // Bounds 0 to 100 match the slider range, so a slider value maps straight onto the scale,
        // which runs clockwise from 115 to 65 degrees across the upper arc in view.
        // The major tick increment set below overrides the one given here.
        StandardDialScale scale = new StandardDialScale(0     , 100, 115, -50, 10, 1);
        scale.setTickRadius(0.88);
        scale.setTickLabelOffset(0.07);
        // With an increment of 25, labels fall at 0, 25, 50, 75 and 100. The minor tick count of 1
        // puts one minor tick midway between each pair.
        scale.setMajorTickIncrement(25.0);
        scale.setTickLabelPaint(Color.BLUE);
        plot.addScale(0, scale);
        DialPointer needle = new DialPointer.Pin();
        needle.setRadius(0.82);
        plot.addLayer(needle);
        JFreeChart chart = new JFreeChart(plot);
        chart.setTitle("Dial Demo 3");
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(400, 250));
        return chartPanel;
    }
    
    @Override
    public void stateChanged(ChangeEvent event) {
        // Runs on every slider change, including during a drag. Setting the dataset value notifies
        // the plot, which repaints the needle.
        dataset.setValue(new Integer(slider.getValue()));
    }
    
    public static void main(String[] args) {
        
        DailDemo demo = new DailDemo("JFreeChart - Demo Dial 3");
        demo.pack();
        demo.setVisible(true);
        
    }
    
}
