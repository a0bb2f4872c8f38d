/*
 * Room table "antivirus" with one purchase record per row; every column except the id is text.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "antivirus")
public class AntivirusEntity {

	/**
	 * Room assigns the key on insert while id is still 0.
	 */
	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, pin, serial, unitAmount, count, pinProductKind, name, purchaseKind;
}
