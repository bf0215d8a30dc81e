package app.model;

/**
 * Percentages of a fund's holdings, stored in the asset's composition column as the comma list
 * "stocks,bonds,currencies,real estate,cash".
 */
public final class FundComposition {
	public int stocks;
	public int bonds;
	public int currencies;
	public int realEstate;
	public int cash;

	public final int getStocks() { return stocks; }
	public final int getBonds() { return bonds; }
	public final int getCash() { return cash; }
	public final int getCurrencies() { return currencies; }
	public final int getRealEstate() { return realEstate; }

	/** What the five shares leave to other holdings. */
	public final int getOther() { return 100 - stocks - bonds - currencies - realEstate - cash; }

	/** Missing or unreadable entries count as 0. */
	public static FundComposition parse(String text) {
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
		composition.stocks = values[0];
		composition.bonds = values[1];
		composition.currencies = values[2];
		composition.realEstate = values[3];
		composition.cash = values[4];
		return composition;
	}

	@Override
	public String toString() {
		return stocks + "," + bonds + "," + currencies + "," + realEstate + "," + cash;
	}
}
