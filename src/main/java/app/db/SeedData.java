/*
 * Fills the database with one sample profile plus its records, monthly history, quotes, alerts and
 * transactions, then stores a feed list in preferences. The branch is chosen once, from the
 * country of the device's primary locale. A Portuguese set is written for the three-letter code
 * "BRA", and an English set is written otherwise. Both branches follow the same order. The profile
 * is inserted first and its id is kept. Twelve history rows follow, then a first record whose id
 * funds later purchases. Each further record is inserted, linked to the profile, quoted and given
 * its transactions. All writes go through the shared static Program.database, and the feed setting
 * goes to Program.prefs.
 */
package app.db;

import app.util.InvestUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.model.Alert;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Timed;

import com.talvenor.invest.ui.Program;

import java.util.Date;

/**
 * Sample portfolios and market records.
 */

public final class SeedData {

    /** Saves the transaction and returns a new one for the next entry. */
    private static Plan savePlan(Plan plan) {
        // The caller's object stays as it was after the insert. The caller writes its next entry
        // into the Plan returned here, so any field it does not set again starts from a new Plan's
        // values rather than carrying over from this entry.
        Program.database.insertTransaction(plan);
        return new Plan();
    }

    /** Inserts sample data, in Portuguese for users in Brazil and in English otherwise */
    public static void loadSamplePortfolios(final Context context) {
        // getLocales exists only from API 24, so older devices read the single locale field of the
        // configuration instead. getISO3Country gives a three-letter country code, and only an
        // exact match with "BRA" takes this branch. Any other country, Portugal ("PRT") included,
        // takes the English branch.
        if ("BRA".equals((Build.VERSION.SDK_INT >= 24
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale).getISO3Country())) {

            // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
            // month 11 here is the twelfth month of that year. The English branch sets the same
            // target value, rate and deposits.
            Profile p = new Profile();
            p.name = "Carteira Exemplo";
            p.targetValue = 1000000;
            p.targetDate = new Date(2021 - 1900, 11, 31);
            p.targetRate = 10;
            p.deposits = 10000;
            Program.database.insertPortfolio(p);
            // p.id is read only after insertPortfolio returns, and w is then passed to every monthly
            // value, profile link and record basePortId below.
            int w = p.id;

            // The month arguments run 3 to 12 and then 1 and 2 with the year moved on by one, so
            // the twelve calls form one unbroken monthly run. The value argument rises from 160000
            // to 550000 across the run.
            Program.database.savePortHistory(w, 3, 2019, 160000, 0.120f);
            Program.database.savePortHistory(w, 4, 2019, 180000, 0.130f);
            Program.database.savePortHistory(w, 5, 2019, 210000, 0.140f);
            Program.database.savePortHistory(w, 6, 2019, 250000, 0.140f);
            Program.database.savePortHistory(w, 7, 2019, 290000, 0.170f);
            Program.database.savePortHistory(w, 8, 2019, 300000, 0.180f);
            Program.database.savePortHistory(w, 9, 2019, 320000, 0.160f);
            Program.database.savePortHistory(w, 10, 2019, 340000, 0.170f);
            Program.database.savePortHistory(w, 11, 2019, 370000, 0.160f);
            Program.database.savePortHistory(w, 12, 2019, 400000, 0.190f);
            Program.database.savePortHistory(w, 1, 2020, 530000, 0.2f);
            Program.database.savePortHistory(w, 2, 2020, 550000, 0.210f);

            // This record has no symbol and updateMode 0, unlike the quoted stock records that
            // follow.
            Record r1 = new Record();
            r1.name = "Conta Corrente";
            r1.type = 3;
            r1.risk = 1;
            r1.institution = "Banco ABC";
            r1.tags = "RF";
            r1.updateMode = 0;
            // The record is inserted before r1.id is read, because the profile link, every
            // plan's assetId and every purchase's accountId below use that value.
            Program.database.insertAsset(r1);
            Program.database.linkAssetToPortfolio(r1.id, w);
            // Each entry in this chain has assetId set to r1.id, and the record it points to has
            // already been inserted and linked above.
            Plan plan2 = new Plan();
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 5, 2);
            plan2.value = 11500;
            // The result of this call replaces plan2, and each following entry sets its fields
            // again before the next call. The last entry in the chain goes straight to insertTransaction
            // instead.
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 6, 2);
            plan2.value = 9000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 7, 2);
            plan2.value = 13000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 8, 2);
            plan2.value = 12000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 9, 2);
            plan2.value = 10000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            // This type 5 entry, with value 15, sits inside the same chain one day after the type
            // 6 entry before it. It is written to the same record.
            plan2.type = 5;
            plan2.date = new Date(2019 - 1900, 9, 3);
            plan2.value = 15;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 10, 2);
            plan2.value = 11000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 11, 2);
            plan2.value = 12000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            // Date months are lenient, so month index 12 rolls over to the first month of the
            // following year. Together with the next entry's month index 1, this keeps the chain
            // one month apart.
            plan2.date = new Date(2019 - 1900, 12, 3);
            plan2.value = 10000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            // This is the last entry in the chain, so it is inserted directly. No further Plan is
            // needed.
            plan2.date = new Date(2020 - 1900, 1, 3);
            plan2.value = 11000;
            Program.database.insertTransaction(plan2);

            // The record must be inserted before r2.id is read by the link, the quote, the alert
            // and the purchase below. basePortId and weight are set only on the three stock
            // records of this branch.
            Record r2 = new Record();
            r2.name = "Petrobrás";
            r2.symbol = "PETR4.SA";
            r2.type = 0;
            r2.risk = 4;
            r2.sector = 1;
            r2.institution = "Corretora ABC";
            r2.tags = "Ações,RV";
            r2.weight = 8;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            // Every quote in both branches uses the same Date arguments. Here the price rises from
            // previousPrice 20 to 28.29.
            Timed timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 20;
            timed.price = 28.29;
            Program.database.saveQuote(timed);
            // The alert gets only assetId, param, condition and value. action stays at a new
            // Alert's value here, unlike the next alert.
            Alert alert = new Alert();
            alert.assetId = r2.id;
            alert.param = 0;
            alert.condition = 3;
            alert.value = 25;
            Program.database.insertAlert(alert);
            // value is quantity times price: 100 × 27.0 = 2700. Purchases in this branch take
            // r1.id as accountId.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2020 - 1900, 0, 2);
            plan2.quantity = 100;
            plan2.price = 27.0;
            plan2.value = 2700;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // The variable is reused, but a new Record is built, so no field set on the previous
            // record carries into this one.
            r2 = new Record();
            r2.name = "Itaúsa";
            r2.symbol = "ITSA4.SA";
            r2.type = 0;
            r2.risk = 4;
            r2.sector = 6;
            r2.institution = "Corretora ABC";
            r2.tags = "Ações,RV";
            r2.weight = 10;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 10;
            timed.price = 11.48;
            Program.database.saveQuote(timed);
            // 600 × 11.0 = 6600.0. savePlan then hands back a fresh Plan for the type 1 entry.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 6, 2);
            plan2.quantity = 600;
            plan2.price = 11.0;
            plan2.value = 6600.0;
            plan2.accountId = r1.id;
            plan2 = savePlan(plan2);
            // This entry is 100 × 12.0 = 1200. accountId is not set here, so it keeps whatever a
            // new Plan starts with.
            plan2.assetId = r2.id;
            plan2.type = 1;
            plan2.date = new Date(2019 - 1900, 7, 2);
            plan2.quantity = 100;
            plan2.price = 12.0;
            plan2.value = 1200;
            Program.database.insertTransaction(plan2);
            // Unlike the first alert, this one also sets action to 1.
            alert = new Alert();
            alert.assetId = r2.id;
            alert.param = 0;
            alert.condition = 3;
            alert.value = 11;
            alert.action = 1;
            Program.database.insertAlert(alert);

            r2 = new Record();
            r2.name = "Engie";
            r2.symbol = "EGIE3.SA";
            r2.type = 0;
            r2.risk = 4;
            r2.institution = "Corretora ABC";
            r2.sector = 5;
            r2.tags = "Ações,RV";
            r2.weight = 8;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 40;
            timed.price = 43.00;
            Program.database.saveQuote(timed);
            // 500 × 40.0 = 20000.0, inserted directly because no second entry follows for this
            // record.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 11, 15);
            plan2.quantity = 500;
            plan2.price = 40.0;
            plan2.value = 20000.0;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // The five composition values add up to 100 (30 + 50 + 10 + 0 + 10). This record has
            // no symbol and uses updateMode 0.
            r2 = new Record();
            r2.name = "ABC FIM";
            r2.type = 1;
            r2.institution = "Corretora ABC";
            r2.risk = 3;
            r2.updateMode = 0;
            r2.composition = "30,50,10,0,10";
            r2.tags = "Multi,RV";
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 100;
            timed.price = 105.00;
            Program.database.saveQuote(timed);
            // 300 × 100.0 = 30000.0. The type 4 entry that follows carries only a value of 500 and
            // sets accountId again, because it starts on a fresh Plan.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 9, 1);
            plan2.quantity = 300;
            plan2.price = 100.0;
            plan2.value = 30000.0;
            plan2.accountId = r1.id;
            plan2 = savePlan(plan2);
            plan2.assetId = r2.id;
            plan2.type = 4;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.value = 500;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // The composition again has five values summing to 100, here all in the last position.
            r2 = new Record();
            r2.symbol = "HGLG11.SA";
            r2.name = "HGLG11";
            r2.type = 1;
            r2.institution = "Corretora ABC";
            r2.risk = 3;
            r2.updateMode = 1;
            r2.composition = "0,0,0,0,100";
            r2.tags = "FII,RV";
            r2.sector = 9;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 155;
            timed.price = 156.00;
            Program.database.saveQuote(timed);
            // 100 × 150.0 = 15000.0, followed by a type 4 entry of value 120 against the same
            // account.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 9, 1);
            plan2.quantity = 100;
            plan2.price = 150.0;
            plan2.value = 15000.0;
            plan2.accountId = r1.id;
            plan2 = savePlan(plan2);
            plan2.assetId = r2.id;
            plan2.type = 4;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.value = 120;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // This is the only record in either branch with updateMode 2. It is also the only one
            // given priceUrl, priceExpr and dailyUpdate = true. priceExpr is stored as literal
            // text with {any} and {price} markers.
            r2 = new Record();
            r2.name = "Tesouro IPCA+ 2035";
            r2.type = 2;
            r2.expiration = new Date(2035 - 1900, 0, 12);
            r2.liquidOnExpiration = false;
            r2.institution = "Corretora ABC";
            r2.risk = 1;
            r2.tags = "TD,IPCA,RF";
            r2.updateMode = 2;
            r2.priceUrl = "http://www.tesouro.fazenda.gov.br/tesouro-direto-precos-e-taxas-dos-titulos";
            r2.priceExpr = "resgatar{any}Tesouro IPCA+ 2035{any}R${price}<";
            r2.dailyUpdate = true;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 1500;
            timed.price = 1565.86;
            Program.database.saveQuote(timed);
            // 10 × 1300 = 13000.0.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.quantity = 10;
            plan2.price = 1300;
            plan2.value = 13000.0;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // This record sets rate and faceValue, which the other type 2 record in this branch
            // does not. Its expiration uses month index 3, the fourth month.
            r2 = new Record();
            r2.name = "CDB ABC 100426";
            r2.type = 2;
            r2.expiration = new Date(2026 - 1900, 3, 10);
            r2.liquidOnExpiration = true;
            r2.institution = "Banco ABC";
            r2.risk = 2;
            r2.rate = 10;
            r2.faceValue = 1000.00;
            r2.tags = "CDB,Pre,RF";
            r2.updateMode = 0;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 1000.00;
            timed.price = 1100.86;
            Program.database.saveQuote(timed);
            // 10 × 1000.00 = 10000, which equals quantity times the record's faceValue.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.quantity = 10;
            plan2.price = 1000.00;
            plan2.value = 10000;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // This type 5 record gets a symbol, a link and a quote, but no transactions or alert.
            r2 = new Record();
            r2.name = "USD";
            r2.symbol = "USD";
            r2.type = 5;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 3.70;
            timed.price = 3.86;
            Program.database.saveQuote(timed);

            // This type 4 record is quoted and linked but has no transactions. Two Timed objects
            // with identical fields are built and saved.
            r2 = new Record();
            r2.name = "IBovespa";
            r2.symbol = "BVSP";
            r2.type = 4;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 95000;
            timed.price = 96000.0;
            Program.database.saveQuote(timed);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 95000;
            timed.price = 96000.0;
            Program.database.saveQuote(timed);

            // Type 99 with no symbol and updateMode 0. It still gets a quote, but no transactions.
            r2 = new Record();
            r2.name = "Ouro";
            r2.type = 99;
            r2.institution = "Corretora ABC";
            r2.updateMode = 0;
            r2.tags = "Commodity";
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 159;
            timed.price = 160.0;
            Program.database.saveQuote(timed);

            // This runs only after every insert of this branch has been written.
            InvestUtils.reloadData();
            // putString replaces any stored "rssFeeds" value with one comma-separated string of
            // three feed addresses. apply updates the in-memory preferences at once and writes to
            // disk in the background.
            SharedPreferences.Editor editor = Program.prefs.edit();
            editor.putString("rssFeeds", "https://www.infomoney.com.br/feed/," +
                    "https://moneytimes.com.br/feed/," +
                    "https://feed43.com/fatos-relevantes.xml");
            editor.apply();
        } else {

            // This branch builds a profile with the same targets and deposits as the Portuguese
            // one, under an English name.
            Profile p = new Profile();
            p.name = "Demo Portfolio";
            p.targetValue = 1000000;
            p.targetDate = new Date(2021 - 1900, 11, 31);
            p.targetRate = 10;
            p.deposits = 10000;
            Program.database.insertPortfolio(p);
            // w is read only after insertPortfolio returns. It keys every monthly value, profile link
            // and record basePortId below.
            int w = p.id;

            // These twelve history rows match the other branch's values call for call.
            Program.database.savePortHistory(w, 3, 2019, 160000, 0.120f);
            Program.database.savePortHistory(w, 4, 2019, 180000, 0.130f);
            Program.database.savePortHistory(w, 5, 2019, 210000, 0.140f);
            Program.database.savePortHistory(w, 6, 2019, 250000, 0.140f);
            Program.database.savePortHistory(w, 7, 2019, 290000, 0.170f);
            Program.database.savePortHistory(w, 8, 2019, 300000, 0.180f);
            Program.database.savePortHistory(w, 9, 2019, 320000, 0.160f);
            Program.database.savePortHistory(w, 10, 2019, 340000, 0.170f);
            Program.database.savePortHistory(w, 11, 2019, 370000, 0.160f);
            Program.database.savePortHistory(w, 12, 2019, 400000, 0.190f);
            Program.database.savePortHistory(w, 1, 2020, 530000, 0.2f);
            Program.database.savePortHistory(w, 2, 2020, 550000, 0.210f);

            // Inserted first for the same reason as in the other branch: later purchases take
            // r1.id as their accountId.
            Record r1 = new Record();
            r1.name = "Cash";
            r1.type = 3;
            r1.risk = 1;
            r1.institution = "Bank ABC";
            r1.updateMode = 0;
            Program.database.insertAsset(r1);
            Program.database.linkAssetToPortfolio(r1.id, w);
            // This chain repeats the other branch's types, values and dates exactly, against this
            // branch's first record.
            Plan plan2 = new Plan();
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 5, 2);
            plan2.value = 11500;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 6, 2);
            plan2.value = 9000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 7, 2);
            plan2.value = 13000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 8, 2);
            plan2.value = 12000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 9, 2);
            plan2.value = 10000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 5;
            plan2.date = new Date(2019 - 1900, 9, 3);
            plan2.value = 15;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 10, 2);
            plan2.value = 11000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 11, 2);
            plan2.value = 12000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2019 - 1900, 12, 3);
            plan2.value = 10000;
            plan2 = savePlan(plan2);
            plan2.assetId = r1.id;
            plan2.type = 6;
            plan2.date = new Date(2020 - 1900, 1, 3);
            plan2.value = 11000;
            Program.database.insertTransaction(plan2);

            // The record must be inserted before its id is read by the link, quote, alert and
            // purchase. Only the three stock records here set weight and basePortId.
            Record r2 = new Record();
            r2.name = "Google";
            r2.symbol = "GOOG";
            r2.type = 0;
            r2.risk = 4;
            r2.sector = 10;
            r2.institution = "Broker 1";
            r2.tags = "LCAP,USA";
            r2.weight = 10;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            // The quote rises from previousPrice 525 to 559.
            Timed timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 525;
            timed.price = 559;
            Program.database.saveQuote(timed);
            Alert alert = new Alert();
            alert.assetId = r2.id;
            alert.param = 0;
            alert.condition = 3;
            alert.value = 500;
            Program.database.insertAlert(alert);
            // 50 × 510 = 25500, paid from r1.id.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2020 - 1900, 0, 2);
            plan2.quantity = 50;
            plan2.price = 510;
            plan2.value = 25500;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);
            // A new Record is built, so fields from the previous stock record do not carry over.
            r2 = new Record();
            r2.name = "Microsoft";
            r2.symbol = "MSFT";
            r2.type = 0;
            r2.risk = 4;
            r2.sector = 10;
            r2.institution = "Broker 1";
            r2.tags = "LCAP,USA";
            r2.weight = 8;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 40;
            timed.price = 42.50;
            Program.database.saveQuote(timed);
            // This is a purchase of 100 × 40.0 = 4000.0, then a type 1 entry of 100 × 42.0 = 4200
            // on the fresh Plan, with no accountId set.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 6, 2);
            plan2.quantity = 100;
            plan2.price = 40.0;
            plan2.value = 4000.0;
            plan2.accountId = r1.id;
            plan2 = savePlan(plan2);
            plan2.assetId = r2.id;
            plan2.type = 1;
            plan2.date = new Date(2019 - 1900, 7, 2);
            plan2.quantity = 100;
            plan2.price = 42.0;
            plan2.value = 4200;
            Program.database.insertTransaction(plan2);
            // This is the only alert in either branch that sets adjust, here to "10%". It is also
            // given action 3.
            alert = new Alert();
            alert.assetId = r2.id;
            alert.param = 0;
            alert.condition = 3;
            alert.value = 40;
            alert.action = 3;
            alert.adjust = "10%";
            Program.database.insertAlert(alert);
            // This record's quote is the only one in either branch where price (16.09) is below
            // previousPrice (17.09).
            r2 = new Record();
            r2.name = "Bank of America";
            r2.symbol = "BAC";
            r2.type = 0;
            r2.risk = 4;
            r2.institution = "Broker 1";
            r2.sector = 6;
            r2.tags = "LCAP,USA";
            r2.weight = 7;
            r2.basePortId = w;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 17.09;
            timed.price = 16.09;
            Program.database.saveQuote(timed);
            // 200 × 15.0 = 3000.0.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 11, 15);
            plan2.quantity = 200;
            plan2.price = 15.0;
            plan2.value = 3000.0;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // The composition here has four values summing to 100 (20 + 30 + 50 + 0), one fewer
            // than the other branch's type 1 records.
            r2 = new Record();
            r2.name = "ABC Fund";
            r2.type = 1;
            r2.institution = "Broker 2";
            r2.risk = 3;
            r2.updateMode = 0;
            r2.composition = "20,30,50,0";
            r2.tags = "ASIA";
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 100;
            timed.price = 105.00;
            Program.database.saveQuote(timed);

            // 500 × 100.0 = 50000.0, then a type 4 entry of value 500 charged to r1.id.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 9, 1);
            plan2.quantity = 500;
            plan2.price = 100.0;
            plan2.value = 50000.0;
            plan2.accountId = r1.id;
            plan2 = savePlan(plan2);
            plan2.assetId = r2.id;
            plan2.type = 4;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.value = 500;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // This type 2 record sets no rate or faceValue. Its expiration uses month index 0, the
            // first month.
            r2 = new Record();
            r2.name = "GOV 20200112";
            r2.type = 2;
            r2.expiration = new Date(2022 - 1900, 0, 12);
            r2.liquidOnExpiration = true;
            r2.institution = "Broker 2";
            r2.risk = 2;
            r2.tags = "LATAM";
            r2.updateMode = 0;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 1000;
            timed.price = 1009.0;
            Program.database.saveQuote(timed);
            // 20 × 1000 = 20000.0.
            plan2 = new Plan();
            plan2.assetId = r2.id;
            plan2.type = 0;
            plan2.date = new Date(2019 - 1900, 10, 1);
            plan2.quantity = 20;
            plan2.price = 1000;
            plan2.value = 20000.0;
            plan2.accountId = r1.id;
            Program.database.insertTransaction(plan2);

            // This type 5 record is quoted and linked only, with no transactions.
            r2 = new Record();
            r2.name = "Euro";
            r2.symbol = "EUR";
            r2.type = 5;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 1.083;
            timed.price = 1.084;
            Program.database.saveQuote(timed);

            // This type 4 record gets one quote and no transactions.
            r2 = new Record();
            r2.name = "NASDAQ Industrial";
            r2.symbol = "IXID";
            r2.type = 4;
            r2.updateMode = 1;
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 3950;
            timed.price = 3971.0;
            Program.database.saveQuote(timed);

            // Type 99 with updateMode 0, quoted but without transactions.
            r2 = new Record();
            r2.name = "Gold";
            r2.type = 99;
            r2.institution = "Broker 2";
            r2.updateMode = 0;
            r2.tags = "Commodity";
            Program.database.insertAsset(r2);
            Program.database.linkAssetToPortfolio(r2.id, w);
            timed = new Timed();
            timed.assetId = r2.id;
            timed.date = new Date(2020 - 1900, 2, 18);
            timed.previousPrice = 10000;
            timed.price = 11000.0;
            Program.database.saveQuote(timed);

            // Called once, after all of this branch's writes.
            InvestUtils.reloadData();
            // This overwrites "rssFeeds" with one comma-separated string of two feed addresses.
            // The other branch stores three.
            SharedPreferences.Editor editor = Program.prefs.edit();
            editor.putString("rssFeeds", "http://www.wsj.com/xml/rss/3_7031.xml," +
                    "http://rss.cnn.com/rss/money_markets.rss");
            editor.apply();
        }
    }
}
