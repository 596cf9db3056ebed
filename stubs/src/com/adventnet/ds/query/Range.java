// Stand-in for the host's row range: the first row (from 0) and how many rows to read.
package com.adventnet.ds.query;

public class Range {

	private int start;
	private int count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}
}
