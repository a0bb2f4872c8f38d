/*
 * News items in the Room table "news"; isRead is text, not a boolean.
 */
package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "news")
public class NewsEntity {

	@PrimaryKey(autoGenerate = true)
	public int id;
	public String title, content, date, isRead;
}
