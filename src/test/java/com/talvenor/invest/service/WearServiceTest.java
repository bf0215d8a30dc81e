/*
 * Robolectric tests of how WearService answers an "/itemlist" message from a watch. The helpers
 * write portfolios, assets, a purchase dated one day back and a quote into the shared
 * Program.database. Each test then starts the service, hands it a message event and reads back the
 * data item it put under "/itemlist". The asserts fix what that item holds: a send time, one entry
 * per asset with formatted price, change and value, and one entry per portfolio with its total and
 * the ids of its assets. A portfolio worth nothing is left out, and an asset held in two
 * portfolios is sent only once.
 */
package com.talvenor.invest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.db.InvestDatabase;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Timed;
import app.util.InvestUtils;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.talvenor.invest.ui.Program;
import format.NumberFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

	/**
	 * This is the application's shared database, so every row the helpers insert is what the
	 * service later reads.
	 */
	private final InvestDatabase db = Program.database;

	private int portfolio(String name) {
		Profile profile = new Profile();
		profile.name = name;
		db.insertPortfolio(profile);
		return profile.id;
	}

	/** An asset bought yesterday for prevPrice, priced today at price; no purchase when quantity is 0. */
	private int asset(String name, double quantity, double price, double prevPrice, int... portfolios) {
		// The asset row is inserted first so that asset.id exists for the portfolio links and the
		// purchase below.
		Record asset = new Record();
		asset.symbol = name;
		asset.name = name;
		db.insertAsset(asset);
		for (int portfolioId : portfolios)
			db.linkAssetToPortfolio(asset.id, portfolioId);
		// With quantity 0 neither a purchase nor a quote is written, so the asset is held but
		// worth nothing, as Gamma is in Idle.
		if (quantity != 0) {
			Plan buy = new Plan();
			buy.assetId = asset.id;
			// 86400000 ms is one day, so the purchase falls on the day before the quote.
			buy.date = new Date(System.currentTimeMillis() - 86400000L);
			buy.quantity = quantity;
			buy.price = prevPrice;
			// Cost is quantity times yesterday's price: for Alpha, 10 × 50 = 500.
			buy.value = quantity * prevPrice;
			db.insertTransaction(buy);
			Timed quote = new Timed();
			quote.assetId = asset.id;
			quote.date = new Date();
			quote.price = price;
			quote.previousPrice = prevPrice;
			db.saveQuote(quote);
		}
		// Recalculation runs after both rows are written, and also for an asset with no purchase.
		InvestUtils.recalculate(asset.id);
		return asset.id;
	}

	@Test
	public void answersItemListWithPortfoliosAndTheirAssetsOnce() {
		int growth = portfolio("Growth");
		int idle = portfolio("Idle");
		int income = portfolio("Income");
		// Alpha has 10 units bought at 50 and priced at 60, so its value is 600 and its change is
		// (60 − 50) / 50 = +20%.
		int alpha = asset("Alpha", 10, 60, 50, growth);
		// Beta is priced at what it cost, 4 × 100 = 400, and is linked to both Growth and Income.
		int beta = asset("Beta", 4, 100, 100, growth, income);
		asset("Gamma", 0, 0, 0, idle);

		WearService service = Robolectric.setupService(WearService.class);
		service.onMessageReceived(new MessageEvent() {
			public String getPath() { return "/itemlist"; }
			public String getSourceNodeId() { return "watch-1"; }
		});

		DataMap sent = Wearable.getDataClient(service).getDataItem("/itemlist").dataMap;
		assertTrue(sent.getLong("time") > 0);
		ArrayList<DataMap> items = sent.getDataMapArrayList("items");
		// Idle is worth nothing and left out; Beta, held twice, is sent once.
		assertEquals(4, items.size());

		DataMap a = items.get(0);
		assertEquals(alpha, a.getInt("id"));
		assertEquals("Alpha", a.getString("name"));
		assertEquals(NumberFormatter.formatAmount(60, 0, null), a.getString("price"));
		assertEquals("+20%", a.getString("change"));
		assertEquals(NumberFormatter.formatAmount(600, 0, null), a.getString("value"));
		// Beta's price did not move, so its entry carries no change string at all.
		assertNull(items.get(1).getString("change"));

		DataMap g = items.get(2);
		assertEquals("Growth", g.getString("name"));
		// A type of −1 marks a portfolio entry rather than an asset.
		assertEquals(-1, g.getInt("type"));
		// Growth totals Alpha and Beta: 600 + 400 = 1000.
		assertEquals(NumberFormatter.formatAmount(1000, 0, null), g.getString("value"));
		assertEquals(Arrays.asList(alpha, beta), g.getIntegerArrayList("items"));
		assertEquals("Income", items.get(3).getString("name"));
		assertEquals(Arrays.asList(beta), items.get(3).getIntegerArrayList("items"));
	}

	@Test
	public void assetWhoseIdIsThatOfAnEarlierPortfolioIsSent() {
		int first = portfolio("First");
		int second = portfolio("Second");
		int one = asset("One", 1, 10, 10, second);
		asset("Two", 1, 10, 10, first);
		// Portfolio and asset ids are counted separately, so One's id equals First's; the test
		// checks that this clash does not drop One from the list.
		assertEquals(first, one);

		WearService service = Robolectric.setupService(WearService.class);
		service.onMessageReceived(new MessageEvent() {
			public String getPath() { return "/itemlist"; }
			public String getSourceNodeId() { return "watch-1"; }
		});

		ArrayList<DataMap> items = Wearable.getDataClient(service).getDataItem("/itemlist").dataMap.getDataMapArrayList("items");
		assertEquals(4, items.size());
		// The third entry is the asset One, and the fourth, Second, lists only One.
		assertEquals("One", items.get(2).getString("name"));
		assertEquals(Arrays.asList(one), items.get(3).getIntegerArrayList("items"));
	}
}
