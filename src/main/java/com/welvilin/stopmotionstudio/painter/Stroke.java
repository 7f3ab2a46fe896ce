/*
 * One drawn stroke: a colour, a width and a flat list of points grouped in threes, each triple
 * being the start, end and control point of one quadratic segment. toPath turns the triples back
 * into a path, and translate shifts every point. toData and the map constructor convert to and
 * from property maps, with points relative to a given canvas size.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.SizeD;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class Stroke {
	/**
	 * The list size is expected to be a multiple of three; toPath skips one or two leftover
	 * points.
	 */
	private List<RelativePosition> points = new ArrayList<RelativePosition>();
	int color;
	float width;
	
	Stroke() {		
	}

	void addPoint(RelativePosition point) {
		this.points.add(point);
	}	
	
	public PropertyMap toData(SizeD size) {
		PropertyMap map = new PropertyMap();
		DataArray pointArray = new DataArray(this.points.size()); 
		for (int i = 0; i < this.points.size(); i++) {
			pointArray.setItem(i, this.points.get(i).toRelativePoint(size));
		}
		
		map.putValue("points", pointArray);
		map.putValue("color", ColorUtils.toColorMap(this.color));
		map.putFloat("width", width);
		
		return map;
	}

	public void translate(RelativePosition relativePosition) {
		List<RelativePosition> newPoints = new ArrayList<RelativePosition>();
		for (RelativePosition point : this.points) {
			newPoints.add(new RelativePosition(point.posX + relativePosition.posX, point.posY + relativePosition.posY));
		}
		// A new list of new points replaces the old one, rather than the points being edited in
		// place.
		this.points = newPoints;		
	}

	public Path toPath() {
		Path path = new Path();
		// points are stored in triples: start, end, control
		for (int i = 0; i < this.points.size(); ) {			
			int op = i + 3; 
			// Stops at an incomplete triple; for example, with 7 points only two segments are
			// drawn.
			if (op > this.points.size()) break;
			RelativePosition startPoint = this.points.get(i);
			RelativePosition endPoint = this.points.get(i + 1);
			RelativePosition crl = this.points.get(i + 2);
			
			path.moveTo(startPoint.posX, startPoint.posY);
			path.quadTo(crl.posX, crl.posY, endPoint.posX, endPoint.posY);
			i = op;
		}
		return path;
	}

	Stroke(PropertyMap map, SizeD size) {
		super();
		DataArray pointArray = (DataArray)map.getValue("points");		
		
		for (int i = 0;i < pointArray.count(); i++) {
			DataArray element = (DataArray)pointArray.getItem(i);
			RelativePosition point = new RelativePosition(element, size);
			this.points.add(point);
		}
		this.color = ColorUtils.toArgb((PropertyMap)map.getValue("color"));
		// The width is stored as drawn, not relative to the canvas size.
		this.width = ((DataFloat)map.getValue("width")).floatValue();
	}
}
