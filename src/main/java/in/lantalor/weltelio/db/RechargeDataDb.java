/*
 * Records recharges in the recharge_data table and reads back the most frequent ones of a type.
 * Each saved recharge is one row. Its recharge_meta text joins type, account number, amount,
 * operator symbol and circle name with colons. Identical recharges therefore give identical text,
 * which loadRecharges groups and counts. open() must run before any query, because the database
 * field is only set there. close() closes the helper's connection.
 */
package in.lantalor.weltelio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.lantalor.weltelio.views.utilities.Operator;
import in.lantalor.weltelio.views.utilities.OperatorCircle;

import java.util.ArrayList;
import java.util.List;

public class RechargeDataDb {

	private WeltelioDatabaseHelper helper;

	Context context;

	SQLiteDatabase database;

	/**
	 * Public constructor
	 */
	public RechargeDataDb(Context context) {
		this.helper = new WeltelioDatabaseHelper(context);
		this.context = context;
	}

	/**
	 * Open database connection
	 */
	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * Close database connection
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Count stored recharges
	 * 
	 * @return number of stored rows
	 */
	public long countRechargeData() {
		// Counts every row in recharge_data across all types, one row per saved recharge,
		// including repeats.
		Cursor cursor = database.query("recharge_data",
				new String[] {"recharge_meta",
						"recharge_type"}, null, null, null, null,
				null);
		return (cursor.getCount());
	}

	/**
	 * Save recharge
	 * 
	 * @param paymentDetails the recharge to save
	 */
	public void saveRecharge(PaymentDetails paymentDetails) {
		ContentValues values = new ContentValues();
		// A missing operator or circle is written as an empty field, so the meta text always has
		// five colon-separated parts. A null type, account or amount would be concatenated as the
		// text null.
		String operator = (paymentDetails.getOperator() == null) ? ""
				: paymentDetails.getOperator().getSymbol();
		String circle = (paymentDetails.getCircle() == null) ? ""
				: paymentDetails.getCircle().getName();
		// Example: type mobile, account 12345, params amount 50, operator symbol OP and no circle
		// give mobile:12345:50:OP: here.
		String data = paymentDetails.getRechargeType() + ":" + paymentDetails.getAccountNumber() + ":"
				+ paymentDetails.getAmount() + ":" + operator + ":" + circle;
		values.put("recharge_meta", data);
		values.put("recharge_type", paymentDetails.getRechargeType());
		long id = database.insert("recharge_data", null, values);
		System.out.println("ID = " + id);
	}

	/**
	 * Load recharges
	 * 
	 * @return the most frequent recharges of the given type, at most count of them
	 */
	public List<PaymentDetails> loadRecharges(int count, String type) {
		String[] columns = new String[] {"recharge_meta", "count(recharge_meta)"};
		// Rows of the given type are grouped by identical meta text and ordered by how often each
		// text occurs, highest first. At most count groups are returned. The count column serves
		// only for ordering and is never read.
		Cursor cursor = database.query("recharge_data", columns,
				"recharge_type = ?", new String[] {String.valueOf(type)}, columns[0],
				null, columns[1] + " DESC", String.valueOf(count));
		List<PaymentDetails> paymentDetails = new ArrayList<PaymentDetails>();
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String data = cursor.getString(0);
			// The -1 limit keeps trailing empty fields, so mobile:12345:50:OP: splits into five
			// parts with an empty circle. An account or amount containing a colon yields more than
			// five parts, and the row is skipped.
			String meta[] = data.split(":", -1);
			// Type, Account, Amount, Operator, Circle
			if (meta.length == 5) {
				PaymentDetails payment = new PaymentDetails();
				payment.setAccountNumber(meta[1]);
				payment.setAmount(meta[2]);
				Operator operator = new Operator();
				operator.setSymbol(meta[3]);
				payment.setOperator(operator);
				OperatorCircle circle = new OperatorCircle();
				circle.setName(meta[4]);
				payment.setCircle(circle);
				paymentDetails.add(payment);
			}
			cursor.moveToNext();
		}
		return (paymentDetails);
	}

}
