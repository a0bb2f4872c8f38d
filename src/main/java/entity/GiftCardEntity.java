/*
 * Gift-card purchase records in the Room table "giftcard"; every column except the id is text.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "giftcard")
public class GiftCardEntity {

	/**
	 * An id left at 0 lets Room assign the next key on insert.
	 */
	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, pin, serial, unitAmount, operatorName, count, name, purchaseKind;
}
