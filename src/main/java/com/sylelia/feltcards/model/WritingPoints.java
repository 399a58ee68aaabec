/*
 * Keeps a block of writing points as a byte array in its own table row, loaded by id.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "writing_points")
public class WritingPoints extends Model {

	@Column(name = "points")
	public byte[] points;

	public WritingPoints() {
		super();
	}
	
	public static WritingPoints load(Long id) {
		// A null id returns null without querying.
		if (id == null) return null;
		return Model.load(WritingPoints.class, id);
	}

	public WritingPoints copy() {
		WritingPoints copy = new WritingPoints();
		// The copy shares the same array, so changing its bytes changes both.
		copy.points = points;
		return copy;
	}
}
