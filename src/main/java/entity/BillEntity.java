/*
 * Bill purchase records in the Room table "bill": ids, type, amount and status, all stored as
 * text.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "bill")
public class BillEntity {

	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, billId, billType, paymentId, billAmount, purchaseKind;
}
