/*
 * Room table "internet_package" with one package purchase per row; the amount and every other
 * column except the id are text.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "internet_package")
public class InternetPackageEntity {

	@PrimaryKey(autoGenerate = true)
	public int id;
	public String status, date, tranId, name, packageName, packageId, amount, purchaseKind;
}
