/*
 * PIN purchase records in the Room table "pin"; the count and amount columns are strings, not
 * numbers.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "pin")
public class PinEntity {

	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, pin, serial, unitAmount, count, productName, purchaseKind;
}
