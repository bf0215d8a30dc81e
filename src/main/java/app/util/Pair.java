/*
 * Holds two mutable public values; the two-argument constructor takes Doubles only.
 */
package app.util;

public final class Pair<T1, T2> {

	public T1 first;
	public T2 second;

	public Pair() {
	}
	
	public Pair(Double first, Double second) {
		this.first = (T1) first;
		this.second = (T2) second;
	}
}
