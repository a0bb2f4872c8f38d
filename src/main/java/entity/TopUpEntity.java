/*
 * Top-up records in the Room table "topup", with every column except the id stored as text.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "topup")
public class TopUpEntity {

	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, cellPhone, amount, productName, purchaseKind;
}
