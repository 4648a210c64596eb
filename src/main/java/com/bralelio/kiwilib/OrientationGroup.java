/*
 * Collects motions that share one orientation; the constructor records the orientation and adds
 * the first motion, and further ones are appended to motions.
 */
package com.bralelio.kiwilib;

import java.util.ArrayList;
import java.util.List;

class OrientationGroup {
	public OrientationGroup(float x, float y, float z, Motion motion) {
		orientationX = x;
		orientationY = y;
		orientationZ = z;
		motions.add(motion);
	}

	// store motions with this orientation
	List<Motion> motions = new ArrayList<Motion>();

	// orientation
	float orientationX, orientationY, orientationZ;

	@Override
	public String toString() {
		return orientationX + ", " + orientationY + ", " + orientationZ;
	}
}
