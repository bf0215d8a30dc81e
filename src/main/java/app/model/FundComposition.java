package app.model;

/**
 * Percentages of a fund's holdings, stored in the asset's composition column as the comma list
 * "stocks,bonds,currencies,real estate,cash".
 */
public final class FundComposition {
	public int a; // stocks
	public int b; // bonds
	public int c; // currencies
	public int d; // real estate
	public int e; // cash

	public final int f() { return a; }
	public final int a() { return b; }
	public final int b() { return e; }
	public final int c() { return c; }
	public final int e() { return d; }

	/** What the five shares leave to other holdings. */
	public final int d() { return 100 - a - b - c - d - e; }

	/** Missing or unreadable entries count as 0. */
	public static FundComposition g(String text) {
		FundComposition composition = new FundComposition();
		if (text == null)
			return composition;
		int[] values = new int[5];
		String[] parts = text.split(",");
		for (int i = 0; i < parts.length && i < values.length; i++) {
			try {
				values[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException ignored) {
			}
		}
		composition.a = values[0];
		composition.b = values[1];
		composition.c = values[2];
		composition.d = values[3];
		composition.e = values[4];
		return composition;
	}

	@Override
	public String toString() {
		return a + "," + b + "," + c + "," + d + "," + e;
	}
}
